/*
 * FrameLayout that steals every touch from its children unless it is attached to a window and not
 * in paging mode. Attach and detach callbacks toggle one flag, and callers toggle the other
 * through setPaging.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import jp.ixsavel.utils.LogUtil;

public class InterceptTouchLayout extends FrameLayout {
    /**
     * False until onAttachedToWindow, so a detached layout intercepts everything.
     */
    private boolean mAcceptTouchEvent;
    private boolean mIsPaging = false;

    public InterceptTouchLayout(Context context) {
        super(context);
    }

    public InterceptTouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Children get touches only when attached and not paging. Attached while paging, for
            // example, yields true and the layout takes the gesture.
            return !(mAcceptTouchEvent && !mIsPaging);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            LogUtil.me(e);
            return true;
        }

    }

    public void setPaging(boolean paging) {
        mIsPaging = paging;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAcceptTouchEvent = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAcceptTouchEvent = false;
    }
}
