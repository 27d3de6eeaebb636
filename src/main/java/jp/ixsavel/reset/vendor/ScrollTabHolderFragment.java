package jp.ixsavel.reset.vendor;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

/**
 * パララックスヘッダー付きViewPagerの1ページ
 * A page reports its scrolling to the holder (the fragment that owns the header), and the holder
 * tells it through adjustScroll how far the header is pushed up when the page comes into view.
 */
public abstract class ScrollTabHolderFragment extends Fragment {

    /**
     * ヘッダーを持つ側
     */
    public interface ScrollTabHolder {
        /**
         * @param view スクロールしたリスト
         * @param dx 横のスクロール量
         * @param dy 縦のスクロール量
         * @param scrollY リスト先頭からのスクロール量
         * @param pagePosition ページ位置
         */
        void onRecyclerViewScroll(RecyclerView view, int dx, int dy, int scrollY, int pagePosition);
    }

    protected ScrollTabHolder mScrollTabHolder;

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mScrollTabHolder = scrollTabHolder;
    }

    /**
     * ヘッダーの表示位置にページのスクロールを合わせる
     * @param scrollHeight ヘッダーの見えている高さ
     * @param headerHeight ヘッダーの高さ
     */
    public abstract void adjustScroll(int scrollHeight, int headerHeight);
}
