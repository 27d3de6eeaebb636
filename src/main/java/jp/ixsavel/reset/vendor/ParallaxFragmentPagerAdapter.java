package jp.ixsavel.reset.vendor;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.view.ViewGroup;

/**
 * パララックスヘッダー付きViewPagerのAdapter
 * Keeps the pages that can follow the header by position, for ParallaxViewPagerChangeListener.
 */
public abstract class ParallaxFragmentPagerAdapter extends FragmentPagerAdapter {

    private final SparseArrayCompat<ScrollTabHolderFragment> mScrollTabHolders = new SparseArrayCompat<>();
    private final int mNumFragments;

    public ParallaxFragmentPagerAdapter(FragmentManager fm, int numFragments) {
        super(fm);
        mNumFragments = numFragments;
    }

    public SparseArrayCompat<ScrollTabHolderFragment> getScrollTabHolders() {
        return mScrollTabHolders;
    }

    @Override
    public int getCount() {
        return mNumFragments;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object object = super.instantiateItem(container, position);
        if (object instanceof ScrollTabHolderFragment) {
            mScrollTabHolders.put(position, (ScrollTabHolderFragment) object);
        }
        return object;
    }
}
