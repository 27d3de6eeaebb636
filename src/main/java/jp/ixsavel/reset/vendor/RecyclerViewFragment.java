package jp.ixsavel.reset.vendor;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerViewを持つパララックスヘッダー付きViewPagerのページ
 * Subclasses set mRecyclerView and mPosition, call setRecyclerViewOnScrollListener once the list
 * has its layout manager, and scroll the list in setScrollOnLayoutManager.
 */
public abstract class RecyclerViewFragment extends ScrollTabHolderFragment {

    /** ページ位置 */
    protected int mPosition;
    protected RecyclerView mRecyclerView;
    /** リスト先頭からのスクロール量(px) */
    protected int mScrollY;

    /**
     * リストを先頭から指定量スクロールした位置にする
     * @param scrollY リスト先頭からのスクロール量(px)
     */
    protected abstract void setScrollOnLayoutManager(int scrollY);

    /**
     * リストがスクロールされた
     */
    protected void onRecyclerViewScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    protected void setRecyclerViewOnScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mScrollY += dy;
                onRecyclerViewScrolled(recyclerView, dx, dy);
                if (mScrollTabHolder != null) {
                    mScrollTabHolder.onRecyclerViewScroll(recyclerView, dx, dy, mScrollY, mPosition);
                }
            }
        });
    }

    /**
     * The list is put where the header's shift says: a header pushed up by 78 px puts the list
     * 78 px down from its top.
     */
    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        if (mRecyclerView == null) {
            return;
        }
        mScrollY = headerHeight - scrollHeight;
        setScrollOnLayoutManager(mScrollY);
    }
}
