/*
 * Triggers paging for the hashtag feed. As the list scrolls, it checks whether the last fully
 * visible row is both the adapter's final row and a loading row, and if so passes the response's
 * next-page delimiter to the subclass through onLoadPrev. The layout manager is cached on the
 * first scroll state change, so onScrolled does nothing until then.
 */
package jp.ixsavel.view.hashtag;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import jp.ixsavel.data.model.post.TalkPostType;

public abstract class HashTagFeedScrollListener extends RecyclerView.OnScrollListener {
    private HashTagFeedAdapter mAdapter;
    private LinearLayoutManager mManager;

    public HashTagFeedScrollListener(HashTagFeedAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        if (mManager == null) {
            mManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Without a response there is no nextPaging for the call below to read.
        if (mAdapter == null || mAdapter.getResponse() == null) {
            return;
        }
        // Stays null until onScrollStateChanged has run once.
        if (mManager == null) {
            return;
        }

        int lastViewPosition = mManager.findLastCompletelyVisibleItemPosition();
        int lastViewType = recyclerView.getAdapter().getItemViewType(lastViewPosition);

        // 下まで到達 かつ lastViewがローディング
        if (lastViewPosition + 1 == mAdapter.getItemCount() && TalkPostType.of(lastViewType) == TalkPostType.LOADING) {
            onLoadPrev(mAdapter.getResponse().nextPaging.delimiterId);
        }
    }

    /**
     * prevトークを読み込むメソッド
     */
    abstract void onLoadPrev(Long delimiterId);
}
