package jp.ixsavel.view.component;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * 角丸で画像を描画するDrawable
 * The bitmap is stretched to the bounds and clipped to a rounded rectangle.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint;
    private final BitmapShader mShader;
    private final Matrix mShaderMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private float mCornerRadius = 0;

    public RoundedDrawable(@NonNull Bitmap bitmap) {
        mBitmap = bitmap;
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mPaint.setShader(mShader);
    }

    /**
     * @param radius 角丸の半径(px)
     */
    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds);
        mShaderMatrix.setScale(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
        mShaderMatrix.postTranslate(mRect.left, mRect.top);
        mShader.setLocalMatrix(mShaderMatrix);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
