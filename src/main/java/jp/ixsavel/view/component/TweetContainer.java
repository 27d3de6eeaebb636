/*
 * A LinearLayout that takes every touch gesture for itself, so none of its child views ever
 * receives touch events.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TweetContainer extends LinearLayout {

    public TweetContainer(Context context) {
        super(context);
    }

    public TweetContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TweetContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true for every event, ACTION_DOWN included, sends the whole gesture to this
        // container's own onTouchEvent instead of to any child.
        return true;
    }
}
