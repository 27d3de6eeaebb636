/*
 * Supplies a ViewPager with one TimeLineFragment page per talk, or with a single page for one talk
 * id once addTalkId has been called. getItem puts the page's talk, the post to open at and the
 * following talk into the fragment's arguments. When registered as the pager's page-change
 * listener, it also records the selected page for getCurrentPosition.
 */
package jp.ixsavel.view.timeline.viewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.view.fragment.talk.TimeLineFragment;

public class TalkPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener{

    private List<NGGTalk> mTalkList = new ArrayList<>();
    private int mCurrentPosition = 0;
    private boolean mSinglePage = false;
    private String mTalkId;

    public TalkPagerAdapter(FragmentManager fm){
        super(fm);
    }

    public void addTalks(List<NGGTalk> talks){
        mTalkList.addAll(talks);
    }

    public void addTalkId(String talkId){
        // Single-page mode ignores mTalkList contents, and getCount returns a single page.
        mSinglePage = true;
        mTalkId = talkId;
    }

    public int getCurrentPosition(){
        return mCurrentPosition;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new TimeLineFragment();
        Bundle bundle = new Bundle();
        // In list mode, a position equal to the list size returns null instead of a fragment.
        if (!mSinglePage && position == mTalkList.size()) {
            return null;
        }
        if(mSinglePage){
            bundle.putString("talkId", mTalkId);
            bundle.putBoolean("start_talk_watch", true);
        } else {
            NGGTalk currentTalk = mTalkList.get(position);
            bundle.putParcelable("talk", currentTalk);
            if (currentTalk != null && currentTalk.getLastPostId() != null) {
                // Opens at the last read post unless it is missing or newer than the last post.
                // For example, last read 40 and last 50 gives 40, while last read 60 and last 50
                // gives 50.
                if (currentTalk.getLastReadPostId() != null && currentTalk.getLastReadPostId() <= currentTalk.getLastPostId()) {
                    bundle.putInt("postId", currentTalk.getLastReadPostId().intValue());
                } else {
                    bundle.putInt("postId", currentTalk.getLastPostId().intValue());
                }
            }
        }
        if(!mSinglePage){
            int nextPosition = position + 1;
            // The last talk in the list gets no nextTalk argument.
            if(nextPosition < mTalkList.size()) {
                bundle.putParcelable("nextTalk", mTalkList.get(nextPosition));
            }
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return mSinglePage ? 1 : mTalkList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTalkList.get(position).getName();
    }

    @Override
    public void onPageSelected(int position) {
        // This is the only update, so getCurrentPosition stays 0 until a page is selected.
        mCurrentPosition = position;
    }

    @Override
    public void onPageScrolled(int position, float posiyionOffset, int positionOffsetPixels){

    }

    @Override
    public void onPageScrollStateChanged(int state){

    }
}
