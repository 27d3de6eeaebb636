/*
 * Darkens the whole view with a translucent colour and cuts a clear square out of its centre, for
 * example as a frame for scanning. The square's side is the qr_width_256 dimension. Its position
 * is recomputed from the view's current size on every draw.
 */
package jp.ixsavel.view.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import jp.ixsavel.R;

public class RectOverlayView extends View {

    final PorterDuffXfermode mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private RectF mRect;
    private RectF mRectRound;
    Paint mPaint;

    public RectOverlayView(Context context) {
        super(context);
    }

    public RectOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public RectOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Centres the square by integer division before converting to float. For example, width 1081
     * and side 768 give (1081 - 768) / 2 = 156, so left is 156 and right is 924.
     */
    public void init() {
        final float left = (getWidth() - getResources().getDimensionPixelSize(R.dimen.qr_width_256)) / 2;
        final float top = (getHeight() - getResources().getDimensionPixelSize(R.dimen.qr_width_256)) / 2;
        final float right = left + getResources().getDimensionPixelSize(R.dimen.qr_width_256);
        final float bottom = top + getResources().getDimensionPixelSize(R.dimen.qr_width_256);
        mRect = new RectF(left, top, right, bottom);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // This rectangle is centred horizontally, and its bottom edge sits dp24 above the view's
        // bottom.
        final float leftRound = (getWidth() - getResources().getDimensionPixelSize(R.dimen.qr_button_width_164)) / 2;
        final float topRound = getHeight() - getResources().getDimensionPixelSize(R.dimen.qr_button_height_40) - getResources().getDimensionPixelSize(R.dimen.dp24);
        final float rightRound = leftRound + getResources().getDimensionPixelSize(R.dimen.qr_button_width_164);
        final float bottomRound = topRound + getResources().getDimensionPixelSize(R.dimen.qr_button_height_40);
        mRectRound = new RectF(leftRound, topRound, rightRound, bottomRound);

        // onDrawを呼び出す
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rectangles are rebuilt here so they match the size the view has when it is drawn.
        // init also makes a new Paint, so the CLEAR mode set below does not carry over to the next
        // fill.
        init();
        if (mRect == null || mPaint == null) {
            return;
        }
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.black_alpha_80));
        mPaint.setStyle(Paint.Style.FILL);
        // Fills the whole canvas with the translucent colour before the hole is cut.
        canvas.drawPaint(mPaint);
        // CLEAR erases the pixels under the next shape, which leaves a transparent window.
        mPaint.setXfermode(mPorterDuffXfermode);
        // Both corner radii are zero, so the hole has sharp corners.
        canvas.drawRoundRect(mRect, 0.0f, 0.0f, mPaint);
    }
}
