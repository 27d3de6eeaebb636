package jp.ixsavel.reset.vendor.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * ピンチで拡大できるDraweeView
 * The image is drawn through the zoomable controller's transform. A new image starts unzoomed.
 * While the image is zoomed the parent (the pager) may not take the touch, so a drag moves the
 * image instead of turning the page.
 */
public class ZoomableDraweeView extends SimpleDraweeView {

    private final AnimatedZoomableController mZoomableController = new AnimatedZoomableController();
    private final RectF mImageBounds = new RectF();
    private final RectF mViewBounds = new RectF();
    private GestureDetector mTapGestureDetector;

    private final ControllerListener<Object> mControllerListener = new BaseControllerListener<Object>() {
        @Override
        public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
            updateZoomableControllerBounds();
        }

        @Override
        public void onRelease(String id) {
            mZoomableController.reset();
        }
    };

    public ZoomableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public ZoomableDraweeView(Context context) {
        super(context);
        init();
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mZoomableController.setListener(new AnimatedZoomableController.Listener() {
            @Override
            public void onTransformChanged(Matrix transform) {
                invalidate();
            }
        });
        // An image named in the layout is set by the super constructor, before the fields exist.
        DraweeController controller = getController();
        if (controller instanceof AbstractDraweeController) {
            ((AbstractDraweeController) controller).addControllerListener(mControllerListener);
        }
    }

    public AnimatedZoomableController getZoomableController() {
        return mZoomableController;
    }

    /**
     * タップを受け取るリスナーを設定する
     * Taps and double taps it takes are not passed on to the zoom.
     */
    public void setTapListener(GestureDetector.SimpleOnGestureListener tapListener) {
        mTapGestureDetector = new GestureDetector(getContext(), tapListener);
    }

    @Override
    public void setController(DraweeController controller) {
        if (mZoomableController == null) {
            // Called from the super constructor; init() attaches the listener.
            super.setController(controller);
            return;
        }
        DraweeController oldController = getController();
        if (oldController instanceof AbstractDraweeController) {
            ((AbstractDraweeController) oldController).removeControllerListener(mControllerListener);
        }
        mZoomableController.reset();
        if (controller instanceof AbstractDraweeController) {
            ((AbstractDraweeController) controller).addControllerListener(mControllerListener);
        }
        super.setController(controller);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(mZoomableController.getTransform());
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTapGestureDetector != null && mTapGestureDetector.onTouchEvent(event)) {
            return true;
        }
        mZoomableController.onTouchEvent(event);
        ViewParent parent = getParent();
        if (parent != null && mZoomableController.isZoomed()) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateZoomableControllerBounds();
    }

    private void updateZoomableControllerBounds() {
        if (hasHierarchy()) {
            getHierarchy().getActualImageBounds(mImageBounds);
        }
        mViewBounds.set(0, 0, getWidth(), getHeight());
        mZoomableController.setImageBounds(mImageBounds);
        mZoomableController.setViewBounds(mViewBounds);
    }
}
