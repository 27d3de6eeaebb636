/*
 * A ViewPager that pages vertically. It installs VerticalTransformer and mirrors touch
 * coordinates, so vertical swipes reach the horizontal paging logic as horizontal ones. Its
 * private scroller is replaced through reflection, so every page animation runs for a fixed time
 * with acceleration. No touch is intercepted until setPageable(true) is called.
 */
package jp.ixsavel.view.timeline.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class VerticalViewPager extends ViewPager {

    private boolean mIsPageable;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new VerticalTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
        changeAnimDuration();
    }

    private void changeAnimDuration() {

            try {
                Field scroller;
                // Replaces ViewPager's private mScroller. If the field is missing or inaccessible,
                // the stack trace is printed and the default scroller stays in place.
                scroller = ViewPager.class.getDeclaredField("mScroller");
                scroller.setAccessible(true);
                Interpolator interpolator = new AccelerateInterpolator();
                ReflectedScroller reflectedScroller = new ReflectedScroller(getContext(), interpolator);
                scroller.set(this, reflectedScroller);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
    }

    private class ReflectedScroller extends Scroller {

        private static final int mDuration = 400;

        public ReflectedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int x, int y, int dx, int dy, int duration) {
            super.startScroll(x, y, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int x, int y, int dx, int dy) {
            super.startScroll(x, y, dx, dy, mDuration);
        }
    }

    private MotionEvent swapTouchEvent(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // Changes the event in place and swaps the axes scaled to the view's size, so applying it
        // twice restores the event: in a 200x400 view, (20, 100) becomes (50, 40) and then (20,
        // 100) again.
        event.setLocation((event.getY() / height) * width, (event.getX() / width) * height);
        return event;
    }

    public void setPageable(boolean isPageable) {
        mIsPageable = isPageable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted;

        try {
            // While not pageable, the pager intercepts nothing, and every gesture is left to the
            // children.
            if (!mIsPageable) {
                return false;
            }

            intercepted = super.onInterceptTouchEvent(swapTouchEvent(event));
            // Swaps the event back so the children receive the original coordinates.
            swapTouchEvent(event);
            return intercepted;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapTouchEvent(event));
    }

    public interface Callback {
        void setPageable(boolean isBottom);

        void onPaging();
    }
}
