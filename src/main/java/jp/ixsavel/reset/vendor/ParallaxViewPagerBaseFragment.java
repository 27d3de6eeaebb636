package jp.ixsavel.reset.vendor;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * パララックスヘッダー付きViewPagerを持つFragment
 * Subclasses set the header sizes and page count in initValues, build mAdapter and attach it to
 * mViewPager in setupAdapter, and move mHeader in scrollHeader. The page in view drives the
 * header with its scroll amount.
 */
public abstract class ParallaxViewPagerBaseFragment extends Fragment implements ScrollTabHolderFragment.ScrollTabHolder {

    protected View mHeader;
    protected ViewPager mViewPager;
    protected ParallaxFragmentPagerAdapter mAdapter;
    /** ヘッダーの高さ */
    protected int mHeaderHeight;
    /** ヘッダーの最小の高さ */
    protected int mMinHeaderHeight;
    /** ヘッダーの移動量の下限(負の値) */
    protected int mMinHeaderTranslation;
    /** ページ数 */
    protected int mNumFragments;

    protected abstract void initValues();

    protected abstract void setupAdapter();

    /**
     * @param scrollY 表示中ページのリスト先頭からのスクロール量
     */
    protected abstract void scrollHeader(int scrollY);

    protected ParallaxViewPagerChangeListener getViewPagerChangeListener() {
        return new ParallaxViewPagerChangeListener(mViewPager, mAdapter, mHeader);
    }

    @Override
    public void onRecyclerViewScroll(RecyclerView view, int dx, int dy, int scrollY, int pagePosition) {
        // Pages kept alive off screen also scroll (adjustScroll); only the page in view moves the
        // header.
        if (mViewPager != null && mViewPager.getCurrentItem() == pagePosition) {
            scrollHeader(scrollY);
        }
    }
}
