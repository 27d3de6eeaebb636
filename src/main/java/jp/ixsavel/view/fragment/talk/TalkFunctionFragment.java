/*
 * Hosts a swipeable pager over a talk's comment page, its menu page and, when the talk grants
 * watcher rights, a watcher page, all built from the talk and referrer passed in the newInstance
 * arguments. Page scroll and selection events are rebroadcast on the Otto bus, and each selection
 * also tells the menu page to reload its talk. setComment, setTalkMenu and setWatcher let callers
 * switch pages once the view exists.
 */
package jp.ixsavel.view.fragment.talk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.reset.model.event.ViewPagerScrolledEvent;
import jp.ixsavel.reset.model.event.ViewPagerSelectedEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;

public class TalkFunctionFragment extends Fragment {

    private static final String TALK = "TalkFunctionFragment.talk";

    private static final String REFERRER = "TalkFunctionFragment.referrer";

    /**
     * Page indices, used both by getItem and by the set* methods.
     */
    public static final int COMMENT = 0;
    public static final int TALK_MENU = 1;
    public static final int WATCHER = 2;

    private NGGTalk mTalk;

    private String mReferrer;

    /**
     * Page count read by the adapter; it stays 0 when there is no talk argument, which leaves the
     * pager empty.
     */
    private int mCount;

    private ViewPager mViewPager;

    private TalkFunctionPagerAdapter mPagerAdapter;

    private TalkMenuFragment mTalkMenuFragment;

    /**
     * Last selected page; only onPageSelected updates it, so it stays 0 until the user or a set*
     * call changes pages.
     */
    private int mPosition;

    public static TalkFunctionFragment newInstance(NGGTalk talk, String referrer) {
        Bundle args = new Bundle();
        args.putParcelable(TALK, talk);
        args.putString(REFERRER, referrer);

        TalkFunctionFragment fragment = new TalkFunctionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public int getCurrentPosition() {
        return mPosition;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talk_function, container, false);

        mTalk = getArguments().getParcelable(TALK);
        mReferrer = getArguments().getString(REFERRER, "");
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mPagerAdapter = new TalkFunctionPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // pager onPageScrolled event post
                BusProvider.getInstance().post(new ViewPagerScrolledEvent(position, positionOffset, positionOffsetPixels));
            }

            @Override
            public void onPageSelected(int position) {
                // pager onPageSelected event post
                BusProvider.getInstance().post(new ViewPagerSelectedEvent(position));
                mPosition = position;

                // Runs on every selection, not only when the menu page is chosen.
                refreshTalkMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (mTalk != null) {
            // A talk with watcher rights gets 3 pages, otherwise 2; with 2 pages, ViewPager clamps
            // setWatcher to the last page, so the menu is shown.
            mCount = mTalk.hasWatherRight(getContext()) ? 3 : 2;
        }
        // Called after mCount is set because the adapter was attached while the count was still 0.
        mPagerAdapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onDestroyView() {
        mPagerAdapter.notifyDataSetChanged();
        super.onDestroyView();
    }

    private class TalkFunctionPagerAdapter extends FragmentPagerAdapter {

        TalkFunctionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case COMMENT:
                    return CommentFragment.newInstance(mTalk, mReferrer);
                case TALK_MENU:
                    // Keeps a reference to the menu page for refreshTalkMenu. FragmentPagerAdapter
                    // may reuse an existing fragment without calling getItem, so instantiateItem
                    // also records it.
                    mTalkMenuFragment = (TalkMenuFragment) TalkMenuFragment.newInstance(mTalk);
                    return mTalkMenuFragment;
                case WATCHER:
                    return TalkWatcherFragment.newInstance(mTalk);
            }
            // Fallback for positions outside the three constants, which getCount never exposes.
            return TalkWatcherFragment.newInstance(mTalk);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == TALK_MENU && item instanceof TalkMenuFragment) {
                mTalkMenuFragment = (TalkMenuFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes each notifyDataSetChanged re-instantiate all
            // pages instead of keeping them in place.
            return POSITION_NONE;
        }
    }

    public void setComment() {
        // Null until onCreateView, so calls made before then are ignored.
        if (mViewPager == null) {
            return;
        }
        mViewPager.setCurrentItem(COMMENT);
    }

    public void setTalkMenu() {
        if (mViewPager == null) {
            return;
        }
        mViewPager.setCurrentItem(TALK_MENU);
    }

    public void setWatcher() {
        if (mViewPager == null) {
            return;
        }
        mViewPager.setCurrentItem(WATCHER);
    }

    public void refreshTalkMenu() {
        // Skipped unless the menu page is resumed; after its first start, the menu page refreshes
        // itself again in its own onResume.
        if (mTalkMenuFragment != null && mTalkMenuFragment.isResumed() && mTalk != null) {
            mTalkMenuFragment.refresh(mTalk.getTalkId());
        }
    }
}
