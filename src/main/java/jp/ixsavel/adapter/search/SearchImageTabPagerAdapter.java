/*
 * Supplies a two-page tab pager whose pages are both SearchImageRefineFragment instances, told
 * apart only by the tab index stored in their arguments, with page titles taken from string
 * resources.
 */
package jp.ixsavel.adapter.search;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.view.fragment.SearchImageRefineFragment;

/**
 * 画像一覧と画像投稿をTabで切り替えます.
 */
public class SearchImageTabPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();

    private Resources mResources;

    public SearchImageTabPagerAdapter(FragmentManager fm, Resources resources) {
        super(fm);
        mResources = resources;
        // The fragments are built here from getCount, so the list always holds exactly getCount
        // entries and getItem can index it directly; a count of 2 gives tabs 0 and 1.
        int count = getCount();
        for (int i = 0; i < count; i++) {
            Fragment fragment = SearchImageRefineFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt("SearchImageRefineFragment.tab", i);
            fragment.setArguments(args);
            fragments.add(fragment);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 gets the post title, so position 1 maps to the post tab.
        if (position == 0) {
            return mResources.getString(R.string.label_search_refine_image_list_title);
        } else {
            return mResources.getString(R.string.label_search_refine_image_post_title);
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
