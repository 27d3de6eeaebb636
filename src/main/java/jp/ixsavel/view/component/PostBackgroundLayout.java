package jp.ixsavel.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import jp.ixsavel.R;

/**
 * RelativeLayout that paints its own white rounded background, with a 12dp corner radius, behind
 * its children. Unless the owner flag is set, it also paints a small square with a 2dp radius over
 * the top-left corner, filling that large curve so the corner looks almost square. onLayout sizes
 * both shapes, and onDraw paints them before the children are drawn.
 */
public class PostBackgroundLayout extends RelativeLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBoundLeftTop = new RectF();
    private final RectF mRoundRect = new RectF();
    private final float mRadius;
    private final float mRadiusLeftTop;
    /**
     * Read only in onDraw; changeCorner does not request a redraw, so a change shows on the next
     * draw.
     */
    private boolean mIsOwner = false;

    public PostBackgroundLayout(Context context) {
        this(context, null);
    }

    public PostBackgroundLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostBackgroundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mRadius =
                context.getResources().getDimensionPixelOffset(R.dimen.dp12);
        mRadiusLeftTop =
                context.getResources().getDimensionPixelOffset(R.dimen.dp2);

        // Needed for onDraw to be called
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A square as large as the big radius, so it exactly covers the top-left curve.
        mBoundLeftTop.set(0, 0, mRadius, mRadius);
        // Local coordinates: at l=10 and r=310 the rectangle runs from 0 to 300.
        mRoundRect.set(0, 0, r - l, b - t);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(mRoundRect, mRadius, mRadius, mPaint);

        // Owners keep all four corners fully rounded.
        if (mIsOwner) return;
        canvas.drawRoundRect(mBoundLeftTop, mRadiusLeftTop, mRadiusLeftTop, mPaint);
    }

    public void changeCorner(boolean isOwner) {
        mIsOwner = isOwner;
    }

}
