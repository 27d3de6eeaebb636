/*
 * A ListView that keeps the three standard constructors and changes one thing, the visibility of
 * its scroll offset.
 */
package jp.ixsavel.reset.vendor.twitter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NGGTwitterListView extends ListView {

    public NGGTwitterListView(Context context) {
        super(context);
    }

    public NGGTwitterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NGGTwitterListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overriding as public lets code outside the view read the vertical scroll offset, which View
     * declares protected.
     */
    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
}
