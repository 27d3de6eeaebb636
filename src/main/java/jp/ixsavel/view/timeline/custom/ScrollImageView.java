package jp.ixsavel.view.timeline.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;

/**
 * ドラッグとピンチで画像を動かし、拡大縮小できるImageView
 * (部屋背景画像のトリミング)
 * The scroll insets mark the crop frame inside the view: the image can be zoomed between
 * minimumZoomScale and maximumZoomScale and moved, but it always covers the frame.
 * getClippedBitmap returns the part of the image inside the frame.
 */
public class ScrollImageView extends AppCompatImageView {

    /** 最小の拡大率。getZoomScaleCropInInsetsで枠を覆う倍率が分かる */
    public float minimumZoomScale = 1.0f;
    /** 最大の拡大率 */
    public float maximumZoomScale = 5.0f;

    /** 枠(スクロール領域)の上下左右の余白(px) */
    private final RectF mInsets = new RectF();

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private float mLastX;
    private float mLastY;
    private int mActivePointerCount = 0;
    private ValueAnimator mAnimator;

    public ScrollImageView(Context context) {
        this(context, null);
    }

    public ScrollImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float newScale = Math.max(minimumZoomScale, Math.min(maximumZoomScale, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * 枠の余白を設定する
     * The values are the crop frame's margins within this view, in the same pixels as the frame's
     * layout margins.
     */
    public void setScrollInsetsDP(int left, int top, int right, int bottom) {
        mInsets.set(left, top, right, bottom);
    }

    /**
     * @return the smallest scale at which the image covers the frame, or 1 before a drawable and a
     * size are known
     */
    public float getZoomScaleCropInInsets() {
        Drawable drawable = getDrawable();
        RectF frame = getFrame();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || frame.width() <= 0 || frame.height() <= 0) {
            return 1.0f;
        }
        return Math.max(frame.width() / drawable.getIntrinsicWidth(), frame.height() / drawable.getIntrinsicHeight());
    }

    /**
     * 画像の位置と拡大率を設定する
     * @param x 画像左端のX座標(px)
     * @param y 画像上端のY座標(px)
     * @param scale 拡大率
     * @param duration アニメーション時間(秒)。0以下ならすぐ反映
     */
    public void setMatrixAnimation(final float x, final float y, final float scale, double duration) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (duration <= 0) {
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(x, y);
            applyMatrix();
            return;
        }
        mMatrix.getValues(mValues);
        final float startX = mValues[Matrix.MTRANS_X];
        final float startY = mValues[Matrix.MTRANS_Y];
        final float startScale = mValues[Matrix.MSCALE_X];
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration((long) (duration * 1000));
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                float s = startScale + (scale - startScale) * f;
                mMatrix.setScale(s, s);
                mMatrix.postTranslate(startX + (x - startX) * f, startY + (y - startY) * f);
                applyMatrix();
            }
        });
        mAnimator.start();
    }

    /**
     * 枠内の画像を切り出す
     * @param maxSize 切り出した画像の長辺の最大サイズ(px)。0なら元画像の解像度のまま
     * @return the cropped bitmap, or null without an image
     */
    @Nullable
    public Bitmap getClippedBitmap(int maxSize) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        RectF frame = getFrame();
        Matrix inverse = new Matrix();
        if (!mMatrix.invert(inverse)) {
            return null;
        }
        // The frame in image pixels, kept inside the image.
        inverse.mapRect(frame);
        int left = Math.max(0, Math.round(frame.left));
        int top = Math.max(0, Math.round(frame.top));
        int right = Math.min(source.getWidth(), Math.round(frame.right));
        int bottom = Math.min(source.getHeight(), Math.round(frame.bottom));
        if (right <= left || bottom <= top) {
            return null;
        }
        Bitmap clipped = Bitmap.createBitmap(source, left, top, right - left, bottom - top);
        int longSide = Math.max(clipped.getWidth(), clipped.getHeight());
        if (maxSize > 0 && longSide > maxSize) {
            float scale = (float) maxSize / longSide;
            clipped = Bitmap.createScaledBitmap(clipped,
                    Math.max(1, Math.round(clipped.getWidth() * scale)),
                    Math.max(1, Math.round(clipped.getHeight() * scale)), true);
        }
        return clipped;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mScaleDetector.onTouchEvent(event);

        // Dragging follows the centre of the touching fingers.
        int count = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        if (count != mActivePointerCount) {
            mActivePointerCount = count;
            mLastX = x;
            mLastY = y;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                mMatrix.postTranslate(x - mLastX, y - mLastY);
                applyMatrix();
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivePointerCount = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted finger still counts in this event, so the next move starts afresh.
                mActivePointerCount = 0;
                break;
            default:
                break;
        }
        return true;
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /** 枠の矩形(このView内の座標) */
    private RectF getFrame() {
        return new RectF(mInsets.left, mInsets.top, getWidth() - mInsets.right, getHeight() - mInsets.bottom);
    }

    /**
     * Keeps the image over the whole frame, then shows the matrix.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mMatrix.mapRect(image);
            RectF frame = getFrame();
            float dx = 0;
            float dy = 0;
            if (image.width() >= frame.width()) {
                if (image.left > frame.left) {
                    dx = frame.left - image.left;
                } else if (image.right < frame.right) {
                    dx = frame.right - image.right;
                }
            }
            if (image.height() >= frame.height()) {
                if (image.top > frame.top) {
                    dy = frame.top - image.top;
                } else if (image.bottom < frame.bottom) {
                    dy = frame.bottom - image.bottom;
                }
            }
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }
}
