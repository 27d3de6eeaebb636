/*
 * Centers a left compound drawable together with the text as one block by shifting the canvas
 * before TextView draws; without a left drawable it draws as a plain TextView.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class DrawableCenterTextView extends TextView {

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = this.getCompoundDrawables();
        if (drawables.length > 0) {
            Drawable drawableLeft = drawables[0];
            if (drawableLeft != null) {
                // Measures the whole text as a single line with the view's own paint.
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                float drawableWidth;
                drawableWidth = drawableLeft.getIntrinsicWidth();
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                // The shift is half the free width: width 300, text 100, drawable 24 and padding 8
                // give a block of 132 and a shift of 84.
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }

}
