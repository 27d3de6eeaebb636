package jp.ixsavel.reset.vendor;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * パララックスヘッダー付きViewPagerのページ切替リスナー
 * While a neighbouring page slides in, and when a page is selected, that page's list is put
 * where the header currently stands.
 */
public class ParallaxViewPagerChangeListener implements ViewPager.OnPageChangeListener {

    protected final ViewPager mViewPager;
    protected final ParallaxFragmentPagerAdapter mAdapter;
    protected final View mHeader;

    public ParallaxViewPagerChangeListener(ViewPager viewPager, ParallaxFragmentPagerAdapter adapter, View header) {
        mViewPager = viewPager;
        mAdapter = adapter;
        mHeader = header;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffsetPixels <= 0) {
            return;
        }
        // The page coming into view is the one left of the current page or the one right of it.
        int incoming = position < mViewPager.getCurrentItem() ? position : position + 1;
        adjustScroll(incoming);
    }

    @Override
    public void onPageSelected(int position) {
        adjustScroll(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void adjustScroll(int position) {
        ScrollTabHolderFragment holder = mAdapter.getScrollTabHolders().get(position);
        if (holder == null) {
            return;
        }
        holder.adjustScroll((int) (mHeader.getHeight() + mHeader.getTranslationY()), mHeader.getHeight());
    }
}
