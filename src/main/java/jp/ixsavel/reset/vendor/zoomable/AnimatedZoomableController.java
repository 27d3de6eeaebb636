package jp.ixsavel.reset.vendor.zoomable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

/**
 * ピンチとドラッグで画像を拡大・移動する変換を管理する
 * The transform is applied on top of where the drawee draws the image. Image points are given
 * relative to the image: (0,0) is its top left corner and (1,1) its bottom right one. The scale
 * stays between 1 and the max scale factor; a zoomed image cannot be moved past the view's edges,
 * and an image smaller than the view stays centred.
 */
public class AnimatedZoomableController {

    public static final int LIMIT_NONE = 0;
    public static final int LIMIT_TRANSLATION_X = 1;
    public static final int LIMIT_TRANSLATION_Y = 2;
    public static final int LIMIT_SCALE = 4;
    public static final int LIMIT_ALL = LIMIT_TRANSLATION_X | LIMIT_TRANSLATION_Y | LIMIT_SCALE;

    /**
     * 変換が変わった時に呼ばれる
     */
    public interface Listener {
        void onTransformChanged(Matrix transform);
    }

    private static final float MIN_SCALE_FACTOR = 1.0f;

    private Listener mListener;
    private float mMaxScaleFactor = 2.0f;
    private final RectF mImageBounds = new RectF();
    private final RectF mViewBounds = new RectF();
    private final Matrix mActiveTransform = new Matrix();
    private final float[] mValues = new float[9];
    private ValueAnimator mAnimator;

    // ジェスチャー
    private final Matrix mGestureStartTransform = new Matrix();
    private int mGesturePointerCount = 0;
    private float mGestureStartX;
    private float mGestureStartY;
    private float mGestureStartSpan;

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * @param maxScaleFactor 最大の拡大率
     */
    public void setMaxScaleFactor(float maxScaleFactor) {
        mMaxScaleFactor = maxScaleFactor;
    }

    /**
     * @param imageBounds 拡大前に画像が描かれる範囲(View内の座標)
     */
    public void setImageBounds(RectF imageBounds) {
        mImageBounds.set(imageBounds);
    }

    public void setViewBounds(RectF viewBounds) {
        mViewBounds.set(viewBounds);
    }

    /**
     * 拡大・移動を元に戻す
     */
    public void reset() {
        cancelAnimation();
        mActiveTransform.reset();
        notifyTransformChanged();
    }

    public Matrix getTransform() {
        return mActiveTransform;
    }

    public float getScaleFactor() {
        mActiveTransform.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * @return true while the image is shown larger than its unzoomed size
     */
    public boolean isZoomed() {
        return getScaleFactor() > MIN_SCALE_FACTOR + 0.001f;
    }

    /**
     * Viewの座標を画像内の相対座標にする
     * @param viewPoint Viewの座標
     * @return the point relative to the image, (0,0) top left to (1,1) bottom right
     */
    public PointF mapViewToImage(PointF viewPoint) {
        float[] points = new float[]{viewPoint.x, viewPoint.y};
        Matrix inverse = new Matrix();
        mActiveTransform.invert(inverse);
        inverse.mapPoints(points);
        float width = mImageBounds.width();
        float height = mImageBounds.height();
        return new PointF(
                width > 0 ? (points[0] - mImageBounds.left) / width : 0f,
                height > 0 ? (points[1] - mImageBounds.top) / height : 0f);
    }

    /**
     * 画像内の点をViewの点に合わせて拡大する
     * @param scale 拡大率
     * @param imagePoint 画像内の相対座標
     * @param viewPoint その点を持ってくるViewの座標
     * @param limitFlags 制限(LIMIT_*の組み合わせ)
     * @param durationMs アニメーション時間(ms)。0ならすぐ反映
     * @param onAnimationComplete 終了時に実行する処理
     */
    public void zoomToPoint(float scale, PointF imagePoint, PointF viewPoint, int limitFlags, long durationMs,
                            @Nullable final Runnable onAnimationComplete) {
        float imageX = mImageBounds.left + imagePoint.x * mImageBounds.width();
        float imageY = mImageBounds.top + imagePoint.y * mImageBounds.height();
        Matrix target = new Matrix();
        target.setScale(scale, scale, imageX, imageY);
        target.postTranslate(viewPoint.x - imageX, viewPoint.y - imageY);
        limit(target, viewPoint.x, viewPoint.y, limitFlags);

        cancelAnimation();
        if (durationMs <= 0) {
            mActiveTransform.set(target);
            notifyTransformChanged();
            if (onAnimationComplete != null) {
                onAnimationComplete.run();
            }
            return;
        }

        final float[] start = new float[9];
        final float[] end = new float[9];
        final float[] current = new float[9];
        mActiveTransform.getValues(start);
        target.getValues(end);
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(durationMs);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                for (int i = 0; i < 9; i++) {
                    current[i] = start[i] + (end[i] - start[i]) * fraction;
                }
                mActiveTransform.setValues(current);
                notifyTransformChanged();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animation) {
                    mAnimator = null;
                }
                if (!mCancelled && onAnimationComplete != null) {
                    onAnimationComplete.run();
                }
            }
        });
        mAnimator.start();
    }

    /**
     * タッチイベントを処理する
     * One finger moves the image; two or more also scale it around their centre.
     * @return always true, the gesture is taken
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                cancelAnimation();
                // The gesture starts again from the fingers that stay down.
                startGesture(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mGesturePointerCount > 0) {
                    updateGesture(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mGesturePointerCount = 0;
                break;
            default:
                break;
        }
        return true;
    }

    private void startGesture(MotionEvent event, int skipIndex) {
        mGestureStartTransform.set(mActiveTransform);
        float[] centre = new float[3];
        mGesturePointerCount = measure(event, skipIndex, centre);
        mGestureStartX = centre[0];
        mGestureStartY = centre[1];
        mGestureStartSpan = centre[2];
    }

    private void updateGesture(MotionEvent event) {
        float[] centre = new float[3];
        int count = measure(event, -1, centre);
        if (count != mGesturePointerCount) {
            startGesture(event, -1);
            return;
        }
        Matrix transform = new Matrix(mGestureStartTransform);
        if (count > 1 && mGestureStartSpan > 0) {
            float factor = centre[2] / mGestureStartSpan;
            transform.postScale(factor, factor, mGestureStartX, mGestureStartY);
        }
        transform.postTranslate(centre[0] - mGestureStartX, centre[1] - mGestureStartY);
        limit(transform, centre[0], centre[1], LIMIT_ALL);
        mActiveTransform.set(transform);
        notifyTransformChanged();
    }

    /**
     * Puts the fingers' centre and their mean distance from it into out[0..2].
     * @return the number of fingers counted
     */
    private int measure(MotionEvent event, int skipIndex, float[] out) {
        int count = 0;
        float sumX = 0;
        float sumY = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        if (count == 0) {
            out[0] = out[1] = out[2] = 0;
            return 0;
        }
        float x = sumX / count;
        float y = sumY / count;
        float span = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            span += (float) Math.hypot(event.getX(i) - x, event.getY(i) - y);
        }
        out[0] = x;
        out[1] = y;
        out[2] = span / count;
        return count;
    }

    private void limit(Matrix transform, float pivotX, float pivotY, int limitFlags) {
        if ((limitFlags & LIMIT_SCALE) != 0) {
            transform.getValues(mValues);
            float scale = mValues[Matrix.MSCALE_X];
            float limited = Math.max(MIN_SCALE_FACTOR, Math.min(mMaxScaleFactor, scale));
            if (limited != scale && scale > 0) {
                transform.postScale(limited / scale, limited / scale, pivotX, pivotY);
            }
        }
        // Until the image and the view have a size there is nothing to keep in view.
        if (mImageBounds.isEmpty() || mViewBounds.isEmpty()) {
            return;
        }
        RectF image = new RectF(mImageBounds);
        transform.mapRect(image);
        float dx = 0;
        float dy = 0;
        if ((limitFlags & LIMIT_TRANSLATION_X) != 0) {
            dx = limitOffset(image.left, image.right, mViewBounds.left, mViewBounds.right);
        }
        if ((limitFlags & LIMIT_TRANSLATION_Y) != 0) {
            dy = limitOffset(image.top, image.bottom, mViewBounds.top, mViewBounds.bottom);
        }
        transform.postTranslate(dx, dy);
    }

    /**
     * An image narrower than the view is centred; a wider one may not leave a gap at either edge.
     */
    private static float limitOffset(float imageStart, float imageEnd, float viewStart, float viewEnd) {
        float imageSize = imageEnd - imageStart;
        float viewSize = viewEnd - viewStart;
        if (imageSize < viewSize) {
            return (viewStart + viewEnd) / 2 - (imageStart + imageEnd) / 2;
        }
        if (imageStart > viewStart) {
            return viewStart - imageStart;
        }
        if (imageEnd < viewEnd) {
            return viewEnd - imageEnd;
        }
        return 0;
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    private void notifyTransformChanged() {
        if (mListener != null) {
            mListener.onTransformChanged(mActiveTransform);
        }
    }
}
