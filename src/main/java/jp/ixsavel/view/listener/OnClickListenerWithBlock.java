/*
 * Debounces clicks: onClick forwards to onClick2 only when more than 500 ms of wall-clock time
 * have passed since the last forwarded click.
 */
package jp.ixsavel.view.listener;

import android.view.View;

/**
 * OnClickListenerWithBlock
 *
 */
public abstract class OnClickListenerWithBlock implements View.OnClickListener {

    public static final int BLOCK_TIME_MILLIS = 500;
    private long mLastClick = 0;

    @Override
    public final void onClick(View v) {
        if (!shouldBlock()) {
            onClick2(v);
        }
    }

    private synchronized boolean shouldBlock() {
        // Blocked clicks leave mLastClick unchanged: after a click accepted at 1000, a click at
        // 1500 is dropped and one at 1501 passes.
        if (mLastClick + BLOCK_TIME_MILLIS < System.currentTimeMillis()) {
            mLastClick = System.currentTimeMillis();
            return false;
        } else {
            return true;
        }
    }

    public abstract void onClick2(View v);
}
