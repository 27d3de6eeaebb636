/*
 * A RelativeLayout that moves itself sideways with a ViewDragHelper whose only capturable view is
 * this layout. slideView toggles between the resting position and an offset of mLeft,
 * computeScroll keeps the settle animation running, and dispatchDraw re-lays the view at the
 * chosen position once the helper is idle. While slid, every touch is intercepted and fed to the
 * helper through onTouchEvent, which always consumes the event.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import jp.ixsavel.utils.LogUtil;

public class DrawerLayout extends RelativeLayout {
    private View mView;
    private ViewDragHelper mDragHelper;

    private int mLeft;
    private int mTop;
    private boolean isSlided = false;

    public DrawerLayout(Context context) {
        super(context);
        this.mView = this;
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragCallBack());
    }

    /**
     * Both constructors create the drag helper.
     */
    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mView = this;
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragCallBack());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.min();
        // 处理触摸事件
        mDragHelper.processTouchEvent(event);
        LogUtil.mout();
        return true;
    }
    // 拦截式触摸事件
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        LogUtil.min();
        // While slid, children never see touches; otherwise an up or cancel ends any drag in
        // progress and the helper decides whether to intercept.
        if(isSlided){
            return true;
        }else {
            int action = MotionEventCompat.getActionMasked(ev);
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                mDragHelper.cancel();
                return false;
            }
            LogUtil.mout();
            return mDragHelper.shouldInterceptTouchEvent(ev);
        }

    }


    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void slideView(){
        // mLeft is recomputed from the current width on each call: a width of 1080 gives 0 - 1080
        // + 148 = -932.
        mLeft = 0 - getWidth() + 148;
        mTop = 0;
        // The flag is flipped first, so the target is mLeft when the layout is now slid and 0 when
        // it returns.
        isSlided = !isSlided;
        if(mDragHelper.smoothSlideViewTo(mView, isSlided() ? mLeft : 0, mTop)){
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        boolean idle = mDragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE;
        if(idle && isSlided) {
            // Once settled, relayout on each draw holds the view at the slid or the resting position.
            layout(mLeft, mTop, mLeft + getWidth(), mTop + +getHeight());
        }else if(idle){
            layout(0, 0, getWidth(), getHeight());
        }
        super.dispatchDraw(canvas);
    }

    class DragCallBack extends ViewDragHelper.Callback {


        @Override
        public boolean tryCaptureView(View view, int i) {
            LogUtil.mins();
            return view == mView;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The captured view is this layout, so the upper bound getWidth() - child.getWidth()
            // is 0; with no left padding a drag stays pinned at 0.
            int finalLeft = Math.max(left, getPaddingLeft());
            finalLeft = Math.min(finalLeft, (getWidth() - child.getWidth()));
            return finalLeft;
        }
    }

    public boolean isSlided() {
        return isSlided;
    }
}
