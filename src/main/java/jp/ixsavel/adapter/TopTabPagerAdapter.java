package jp.ixsavel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.utils.TwitterUtil;
import jp.ixsavel.view.fragment.TwitterTimelineFragment;

/**
 * トップ画面のタブ(ホーム、公開タブ、Twitter、デバッグ)のAdapter
 * Pages are shown in the order they were added, each with its title. The Twitter tab's title is
 * the linked account's name, read again on every notifyDataSetChanged, since linking changes it;
 * its page is then built again, so that it shows the timeline of the account just linked.
 */
public class TopTabPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public TopTabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * タブを追加する
     * @param fragment 表示するFragment
     * @param title タブのタイトル
     */
    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (mFragments.get(position) instanceof TwitterTimelineFragment && IxsavelApplication.gAppContext != null) {
            return TwitterUtil.getTwitterUserName(IxsavelApplication.gAppContext);
        }
        return mTitles.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return object instanceof TwitterTimelineFragment ? POSITION_NONE : POSITION_UNCHANGED;
    }
}
