/*
 * Reports the on-screen keyboard opening or closing by watching layout passes of the activity's
 * decor view. After each global layout, the bottom of the visible window frame is compared with
 * the display height. Any gap is passed on as the keyboard height, and no gap is reported as
 * closed. The check runs on every layout, so the same state can be reported repeatedly.
 */
package jp.ixsavel.helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Easy use to listen to when the on screen keyboard is toggled
 *
 */
public class RichKeyboardHelper {
    private final OnKeyboardToggleListener mOnKeyboardToggleListener;
    private final View mDecorView;

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mDecorView.getWindowVisibleDisplayFrame(r);

            Resources resources = mDecorView.getContext().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Example: on a 1920-pixel-tall display with the visible frame ending at 1200, the
            // reported keyboard height is 720.
            int heightDiff = metrics.heightPixels - r.bottom;

            // KEYBOARD IS ON!
            if (heightDiff != 0) {
                // The listener may be null; layouts are still observed, but nothing is reported.
                if (mOnKeyboardToggleListener != null) {
                    mOnKeyboardToggleListener.onKeyboardShown(heightDiff);
                }
            } else {
                if (mOnKeyboardToggleListener != null) {
                    mOnKeyboardToggleListener.onKeyboardClosed();
                }
            }
        }
    };

    public RichKeyboardHelper(Activity activity, OnKeyboardToggleListener onKeyboardToggleListener) {
        mDecorView = activity.getWindow().getDecorView();
        mOnKeyboardToggleListener = onKeyboardToggleListener;
        // The listener is registered on construction; enable re-registers it without adding a
        // second copy.
        mDecorView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    public void enable() {
        mDecorView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        mDecorView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    public void disable() {
        // The listener stays on the decor view's observer until this is called.
        mDecorView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    public interface OnKeyboardToggleListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardClosed();
    }
}
