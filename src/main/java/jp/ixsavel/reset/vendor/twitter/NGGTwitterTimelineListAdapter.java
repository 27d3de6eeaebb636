package jp.ixsavel.reset.vendor.twitter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CompactTweetView;
import com.twitter.sdk.android.tweetui.Timeline;
import com.twitter.sdk.android.tweetui.TimelineResult;

import java.util.ArrayList;
import java.util.List;

/**
 * タイムラインのツイートを並べるListView用Adapter
 * The first page is loaded when the adapter is made. refresh replaces the list with the newest
 * page; showing the last row loads the next older page, which is appended. One request runs at a
 * time.
 */
public class NGGTwitterTimelineListAdapter extends BaseAdapter {

    protected final Context mContext;
    protected final Timeline<Tweet> mTimeline;
    private final List<Tweet> mTweets = new ArrayList<>();
    /** 表示中で最も古いツイートのID。さらに古いページの起点 */
    private Long mMinPosition;
    private boolean mLoading = false;

    /**
     * @param context
     * @param timeline ツイートの取得元
     * @param styleResId ツイート表示のスタイル(0なら既定。この表示では使わない)
     */
    public NGGTwitterTimelineListAdapter(Context context, Timeline<Tweet> timeline, int styleResId) {
        mContext = context;
        mTimeline = timeline;
        refresh(null);
    }

    /**
     * 最新のページを読み込み直す
     * @param callback 結果を受け取るコールバック(null可)
     */
    public void refresh(final Callback<TimelineResult<Tweet>> callback) {
        mLoading = true;
        mTimeline.next(null, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                mLoading = false;
                mTweets.clear();
                mMinPosition = null;
                addPage(result.data);
                if (callback != null) {
                    callback.success(result);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                mLoading = false;
                if (callback != null) {
                    callback.failure(exception);
                }
            }
        });
    }

    /**
     * 古いページを読み込んで末尾に足す
     */
    private void previous() {
        if (mLoading || mMinPosition == null) {
            return;
        }
        mLoading = true;
        mTimeline.previous(mMinPosition, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                mLoading = false;
                addPage(result.data);
            }

            @Override
            public void failure(TwitterException exception) {
                mLoading = false;
            }
        });
    }

    private void addPage(TimelineResult<Tweet> page) {
        if (page != null && page.items != null && !page.items.isEmpty()) {
            mTweets.addAll(page.items);
            if (page.timelineCursor != null && page.timelineCursor.minPosition != null) {
                mMinPosition = page.timelineCursor.minPosition;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTweets.size();
    }

    @Override
    public Object getItem(int position) {
        return mTweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mTweets.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tweet tweet = mTweets.get(position);
        if (position == mTweets.size() - 1) {
            previous();
        }
        if (convertView instanceof CompactTweetView) {
            ((CompactTweetView) convertView).setTweet(tweet);
            return convertView;
        }
        return new CompactTweetView(mContext, tweet);
    }
}
