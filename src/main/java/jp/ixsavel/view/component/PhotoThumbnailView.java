/*
 * Fresco image view measured square and optionally overlaid with an "RT" badge: a translucent
 * white rounded square in the bottom-left corner with grey centred text. Sizes are dp constants
 * scaled by the display density. setRtViewEnabled toggles the badge and requests a redraw.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;

public class PhotoThumbnailView extends SimpleDraweeView {
    private static final String RT_TEXT = "RT";
    private static final float DELTA = 2.0f;
    private static final float FONT_SIZE = 12f;
    private static final float CORNER_SIZE = 2f;
    private static final float RECT_SIZE = 26f;
    /**
     * Alpha 204 of 255 leaves the badge about 80% opaque.
     */
    private static final int ROUND_COLOR = Color.argb(204, 255, 255, 255);


    /**
     * Set before the constructor body runs, so init can already scale sizes with it.
     */
    private final float DENSITY = getResources().getDisplayMetrics().density;

    private Paint mRoundColorPaint;
    private TextPaint mRtTextPaint;

    private boolean mIsRtViewEnabled = false;

    public PhotoThumbnailView(Context context) {
        this(context, null);
    }

    public PhotoThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Needed for onDraw to be called
        setWillNotDraw(false);

        init();
    }

    /**
     * Rebuilds both paints on each call; the constructor calls it once.
     */
    public void init() {
        mRoundColorPaint = new Paint();
        mRoundColorPaint.setColor(ROUND_COLOR);

        final float textSize = FONT_SIZE * DENSITY;
        mRtTextPaint = new TextPaint();
        mRtTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.base_gray));
        mRtTextPaint.setTextSize(textSize);
        mRtTextPaint.setAntiAlias(true);
        mRtTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec stands in for the height spec, so the height always follows the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }


    @Override
    protected void onDraw(@NonNull final Canvas canvas) {
        super.onDraw(canvas);

        if (mIsRtViewEnabled) {
            drawRtView(canvas);
        }
    }

    /**
     * Draws the "RT" badge in the bottom-left corner.
     *
     * @param canvas the canvas to draw on
     */
    private void drawRtView(final Canvas canvas) {
        // At density 2 the badge is 52px square, so the text centre sits 26px from the left and
        // bottom edges.
        final float viewPadding = (RECT_SIZE * DENSITY) / 2;
        // ascent is negative, so this is the offset from the baseline to the text's vertical
        // middle; subtracting it below moves the baseline down until the text is vertically
        // centred.
        float textCenterY = (mRtTextPaint.descent() + mRtTextPaint.ascent()) / 2f;

        float cornerSize = CORNER_SIZE * DENSITY;
        // The left edge starts at -DELTA, unscaled pixels, which pushes the left rounded corners
        // just past the view edge.
        canvas.drawRoundRect(new RectF(-DELTA, getHeight() - (RECT_SIZE * DENSITY), RECT_SIZE * DENSITY, getHeight()), cornerSize, cornerSize, mRoundColorPaint);
        canvas.drawText(RT_TEXT, viewPadding, getHeight() - viewPadding - textCenterY, mRtTextPaint);
    }


    public void setRtViewEnabled(boolean enabled) {
        mIsRtViewEnabled = enabled;
        invalidate();
    }
}
