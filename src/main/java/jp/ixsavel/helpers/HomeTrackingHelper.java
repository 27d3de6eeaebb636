/*
 * Sends home screen tracking: a view log on request, and two module logs driven by scrolling of
 * the home list. Each module log is sent at most once until setDataRefresh clears its flag. The
 * constructor registers the scroll listener and casts the list's layout manager and adapter, so
 * the RecyclerView must already have a LinearLayoutManager and a HomeAdapter.
 */
package jp.ixsavel.helpers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import jp.ixsavel.adapter.HomeAdapter;
import jp.ixsavel.manager.LogTrackingManager;

public class HomeTrackingHelper {
    private final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLinearLayoutManager;
    private final HomeAdapter mHomeAdapter;
    private final Context mContext;
    /**
     * These once-only flags guard the two module logs and are cleared by setDataRefresh.
     */
    private boolean mSentMyTalkModule = false, mSentRecentTalkModule = false;

    public static HomeTrackingHelper createHelper(RecyclerView recyclerView) {
        if (recyclerView == null) {
            throw new NullPointerException("RecyclerView should not be null.");
        }
        return new HomeTrackingHelper(recyclerView);
    }

    HomeTrackingHelper(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mContext = mRecyclerView.getContext();
        mLinearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mHomeAdapter = (HomeAdapter) recyclerView.getAdapter();
        init();
    }

    public void setDataRefresh() {
        mSentMyTalkModule = false;
        mSentRecentTalkModule = false;
    }

    /**
     * Called by the constructor; a further call adds a second listener, but the shared flags still
     * limit each log to once.
     */
    public void init() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The first scroll event of any size logs the my-talk module.
                if (!mSentMyTalkModule) {
                    mSentMyTalkModule = true;
                    sendTrackingMyTalkModule();
                }
                if (!mSentRecentTalkModule) {
                    int lastVisibleItemPosition = mLinearLayoutManager.findLastVisibleItemPosition();
                    // The recent-talk log fires once the last visible position passes the my-talk
                    // list size, or at any position above 0 when that list is null. Example: with
                    // 5 my-talk items, position 6 logs and position 5 does not.
                    if (lastVisibleItemPosition > 0 && (mHomeAdapter.getMyTalkList() == null || lastVisibleItemPosition > mHomeAdapter.getMyTalkList().size())) {
                        mSentRecentTalkModule = true;
                        sendTrackingRecentTalkModule();
                    }
                }
            }
        });
    }

    public void sendTrackingView() {
        LogTrackingManager.getManager(mContext).logTrackingView(mContext, "home", "home");
    }

    public void sendTrackingMyTalkModule() {
        LogTrackingManager.getManager(mContext).logTrackingModule(mContext, "home", "home", "feed");
    }

    public void sendTrackingRecentTalkModule() {
        LogTrackingManager.getManager(mContext).logTrackingModule(mContext, "home", "home", "recent_view_talk");
    }
}
