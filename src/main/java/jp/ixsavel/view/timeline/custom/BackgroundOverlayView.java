/*
 * Draws a dark translucent layer over the whole view and cuts a clear rectangular window out of
 * it, so content behind the view shows only inside that window. Each onDraw first calls init,
 * which rebuilds the window rectangle from the current size and allocates a view-sized offscreen
 * bitmap. onDraw then paints the layer into that bitmap, erases the window, and copies the bitmap
 * onto the screen canvas.
 */
package jp.ixsavel.view.timeline.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import jp.ixsavel.R;

/**
 * View to show the opacity layer over the background
 */

public class BackgroundOverlayView extends View {
    private Paint mPaint = new Paint();
    private Paint mBitmapPaint = new Paint();
    private Paint mTransparentPaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private RectF mRect;

    /**
     * CLEAR sets destination pixels to fully transparent whatever the paint colour is, so drawing
     * with mTransparentPaint erases rather than paints.
     */
    final PorterDuffXfermode mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public BackgroundOverlayView(Context context) {
        super(context);
    }

    public BackgroundOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Window insets come from dimension resources: 45dp left and right, 80dp top, 33dp bottom;
     * e.g. width 1080 with dp45 = 135px gives left 135 and right 945.
     */
    public void init() {
        float dp45 = getResources().getDimensionPixelSize(R.dimen.dp45);
        float dp80 = getResources().getDimensionPixelSize(R.dimen.dp80);
        float right = getWidth() - getResources().getDimensionPixelSize(R.dimen.dp45);
        float bottom = getHeight() - getResources().getDimensionPixelSize(R.dimen.dp33);
        mRect = new RectF(dp45, dp80, right, bottom);

        // Needs a laid-out view, since Bitmap.createBitmap rejects a zero width or height.
        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.black_alpha_40));
        mTransparentPaint = new Paint();
        mTransparentPaint.setColor(Color.TRANSPARENT);

        mTransparentPaint.setXfermode(mPorterDuffXfermode);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        init();
        if (mRect != null && mPaint != null) {
            // The order matters: fill first, then clear; clearing before the fill would let the
            // fill cover the window again.
            mCanvas.drawRect(0, 0, mCanvas.getWidth(), mCanvas.getHeight(), mPaint);
            mCanvas.drawRect(mRect, mTransparentPaint);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
    }
}
