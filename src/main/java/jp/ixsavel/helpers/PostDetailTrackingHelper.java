/*
 * Logs which sections of a post detail list have been seen, sending each of the post, clap, retalk
 * and comment module logs at most once per helper. On every scroll, the first and last visible
 * positions are tested against the adapter's section checks. sendAllLogs tests every position at
 * once, and isRecyclerViewScrollable lets a caller tell whether items remain beyond the fully
 * visible ones. The constructor casts the list's layout manager and adapter, so the RecyclerView
 * must already have a LinearLayoutManager and a PostDetailAdapter.
 */
package jp.ixsavel.helpers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import jp.ixsavel.adapter.PostDetailAdapter;
import jp.ixsavel.manager.LogTrackingManager;

public class PostDetailTrackingHelper {
    private final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLinearLayoutManager;
    private final PostDetailAdapter mPostDetailAdapter;
    private final Context mContext;
    /**
     * No method resets these flags, so each section log fires once for the lifetime of the helper.
     */
    private boolean mSentPostSectionModule = false, mSentClapSectionModule = false, mSentRetalkSectionModule = false, mSentPostCommentSectionModule = false, mSentAllModules = false;

    public static PostDetailTrackingHelper createHelper(RecyclerView recyclerView) {
        if (recyclerView == null) {
            throw new NullPointerException("RecyclerView should not be null.");
        }
        return new PostDetailTrackingHelper(recyclerView);
    }

    PostDetailTrackingHelper(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mContext = mRecyclerView.getContext();
        mLinearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mPostDetailAdapter = (PostDetailAdapter) recyclerView.getAdapter();
        init();
    }

    public void init() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the two edge positions are tested; items between them are not checked on
                // this event.
                int lastVisibleItemPosition = mLinearLayoutManager.findLastVisibleItemPosition();
                int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                sendLog(lastVisibleItemPosition);
                sendLog(firstVisibleItemPosition);
            }
        });
    }

    public boolean isRecyclerViewScrollable() {
        // Example: with 10 items and position 7 the last fully visible one, 7 < 9 gives true; at
        // position 9 it gives false.
        return mLinearLayoutManager.findLastCompletelyVisibleItemPosition() < mPostDetailAdapter.getItemCount() - 1;
    }


    public void sendAllLogs() {
        // A second call does nothing, and the per-section flags also prevent duplicates with the
        // scroll-driven logging.
        if (mSentAllModules) {
            return;
        }
        for (int i = 0; i < mPostDetailAdapter.getItemCount(); i++) {
            sendLog(i);
        }
        mSentAllModules = true;
    }

    /**
     * The four checks are independent, so one position can trigger several logs if the adapter
     * places it in more than one section.
     */
    private void sendLog(int position) {
        if (!mSentPostSectionModule && mPostDetailAdapter.isPostSection(position)) {
            mSentPostSectionModule = true;
            sendTrackingPostModule();
        }
        if (!mSentClapSectionModule && mPostDetailAdapter.isClapSection(position)) {
            mSentClapSectionModule = true;
            sendTrackingClapModule();
        }
        if (!mSentRetalkSectionModule && mPostDetailAdapter.isRetalkSection(position)) {
            mSentRetalkSectionModule = true;
            sendTrackingRetalkModule();
        }
        if (!mSentPostCommentSectionModule && mPostDetailAdapter.isPostCommentSection(position)) {
            mSentPostCommentSectionModule = true;
            sendTrackingPostCommentModule();
        }
    }

    /**
     * All four send methods use the same screen and path names and differ only in the module name.
     */
    public void sendTrackingPostModule() {
        LogTrackingManager.getManager(mContext).logTrackingModule(mContext, "talk", "talk/post", "post");
    }

    public void sendTrackingClapModule() {
        LogTrackingManager.getManager(mContext).logTrackingModule(mContext, "talk", "talk/post", "clap");
    }

    public void sendTrackingRetalkModule() {
        LogTrackingManager.getManager(mContext).logTrackingModule(mContext, "talk", "talk/post", "retalk");
    }

    public void sendTrackingPostCommentModule() {
        LogTrackingManager.getManager(mContext).logTrackingModule(mContext, "talk", "talk/post", "comment");
    }
}
