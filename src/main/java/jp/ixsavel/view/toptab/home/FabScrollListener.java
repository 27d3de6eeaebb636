/*
 * Turns RecyclerView scrolling into show and hide requests for a floating action button, summing
 * scroll only in the direction that would change its state and handing the change to the callback.
 */
package jp.ixsavel.view.toptab.home;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;

public class FabScrollListener extends RecyclerView.OnScrollListener {

    public static final float FAB_ANIMATE_DISTANCE = 25f;

    private int scrollDistance;
    private FloatingActionButton mFab;
    private Callback mCallback;

    public FabScrollListener(Callback callback, FloatingActionButton fab) {
        mFab = fab;
        mCallback = callback;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The check runs before this event's dy is added: while shown, a dy of 10 per event gives
        // 30 after three events, and only the fourth event fires onHidden.
        if (mFab.isShown() && scrollDistance > FAB_ANIMATE_DISTANCE) {
            //hide!
            mCallback.onHidden();
            scrollDistance = 0;
        } else if (!mFab.isShown() && scrollDistance < -FAB_ANIMATE_DISTANCE) {
            //show!
            mCallback.onShown();
            scrollDistance = 0;
        }
        if (((mFab.isShown() && dy > 0) || (!mFab.isShown() && dy < 0))) {
            scrollDistance += dy;
        }
    }

    public interface Callback {
        void onShown();
        void onHidden();
    }
}
