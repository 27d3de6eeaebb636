/*
 * Drops item clicks that arrive within 3000 ms of the last accepted one and passes the rest to
 * onItemClickWithBlock; unlike the click variant, onItemClick can be overridden, which skips the
 * check.
 */
package jp.ixsavel.view.listener;

import android.view.View;
import android.widget.AdapterView;

/**
 * OnItemClickListenerWithBlock
 *
 */
public abstract class OnItemClickListenerWithBlock implements AdapterView.OnItemClickListener {

    public static final int BLOCK_TIME_MILLIS = 3000;
    private long mLastClick = 0;

    private synchronized boolean shouldBlock() {
        // Synchronized, so two concurrent checks on one listener cannot both pass; only accepted
        // clicks restart the window.
        if (mLastClick + BLOCK_TIME_MILLIS < System.currentTimeMillis()) {
            mLastClick = System.currentTimeMillis();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!shouldBlock()) {
            onItemClickWithBlock(parent, view, position, id);
        }
    }

    public abstract void onItemClickWithBlock(AdapterView<?> parent, View view, int position, long id);

}
