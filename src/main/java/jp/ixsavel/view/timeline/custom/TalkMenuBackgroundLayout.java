/*
 * Draws a white background the size of this LinearLayout beneath its children, with rounded
 * corners chosen by three flags. onLayout sizes a full rectangle and top and bottom strips, each
 * one radius tall. onDraw rounds the whole shape and then squares off one end by painting a strip
 * over it. The setters do not request a redraw, so a changed flag shows at the next draw.
 */
package jp.ixsavel.view.timeline.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import jp.ixsavel.R;

public class TalkMenuBackgroundLayout extends LinearLayout {
    private final Paint mPaint;
    private final RectF mRectTop;
    private final RectF mRectBottom;
    private final RectF mRoundRect;
    private boolean mTopCorner;
    private boolean mBottomCorner;
    private boolean mAllCorner;
    private final float mRadius;

    public TalkMenuBackgroundLayout(Context context) {
        this(context, null);
    }

    public TalkMenuBackgroundLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TalkMenuBackgroundLayout(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRectTop = new RectF();
        mRectBottom = new RectF();
        mRoundRect = new RectF();

        mTopCorner = false;
        mBottomCorner = false;
        mAllCorner = false;

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);

        // Used as both the corner radius and the height of the squaring strips.
        mRadius = context.getResources().getDimensionPixelOffset(R.dimen.dp4);

        // Without this, a LinearLayout that has no background skips onDraw, and the shape would
        // never be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // In local coordinates, a 200x60 layout with radius 8 gives a top strip spanning y 0..8
        // and a bottom strip spanning y 52..60.
        mRectTop.set(0, 0, right - left, mRadius);
        mRectBottom.set(0, bottom - top - mRadius, right - left, bottom - top);
        mRoundRect.set(0, 0, right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The flags are checked in order top, bottom, all, so the first one set wins. Painting the
        // bottom strip over the round rect leaves only the top corners rounded.
        if (mTopCorner) {
            canvas.drawRoundRect(mRoundRect, mRadius, mRadius, mPaint);
            canvas.drawRect(mRectBottom, mPaint);
        } else if (mBottomCorner) {
            canvas.drawRoundRect(mRoundRect, mRadius, mRadius, mPaint);
            canvas.drawRect(mRectTop, mPaint);
        } else if (mAllCorner) {
            canvas.drawRoundRect(mRoundRect, mRadius, mRadius, mPaint);
        } else {
            // With no flag set, the background is a plain rectangle.
            canvas.drawRect(mRoundRect, mPaint);
        }
    }

    /**
     * Takes effect only at the next draw, since nothing here invalidates the view.
     */
    public void topCorner(boolean isCorner) {
        mTopCorner = isCorner;
    }

    public void bottomCorner(boolean isCorner) {
        mBottomCorner = isCorner;
    }

    public void allCorner(boolean isCorner) {
        mAllCorner = isCorner;
    }
}
