/*
 * Drops a click that comes within 600 ms of uptime after the previous click, whether that previous
 * click was delivered or not.
 */
package jp.ixsavel.view.listener;

import android.os.SystemClock;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {

    private final static long MIN_CLICK_INTERVAL = 600L;

    private long mLastClickTime;

    private long getCurrentTime() {
        return SystemClock.uptimeMillis();
    }

    @Override
    public final void onClick(View v) {
        long currentClickTime = getCurrentTime();
        long elapsedTime = currentClickTime - mLastClickTime;
        // Every click is recorded, so steady taps at 10000, 10500 and 11000 deliver only the
        // first; a tap at 11700 passes again.
        mLastClickTime = currentClickTime;
        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            return;
        }
        onSingleClick(v);
    }
    public abstract void onSingleClick(View v);

}
