package jp.ixsavel.manager;

import android.support.annotation.Nullable;
import android.util.LruCache;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

/**
 * ツイートをメモリに保持するマネージャー
 * (Twitterタブで見たツイート、投稿に埋め込まれたツイート)
 * The prefs copy of the home timeline is kept by TwitterTimelineUtil.
 */
public class TweetCacheManager {

    /** 保持するツイート数の上限。超えると古く使われたものから捨てる */
    private static final int MAX_TWEETS = 500;

    private static final TweetCacheManager sInstance = new TweetCacheManager();

    private final LruCache<Long, Tweet> mTweets = new LruCache<>(MAX_TWEETS);

    private TweetCacheManager() {
    }

    public static TweetCacheManager getInstance() {
        return sInstance;
    }

    public boolean hasTweet(long tweetId) {
        return mTweets.get(tweetId) != null;
    }

    @Nullable
    public Tweet getTweet(long tweetId) {
        return mTweets.get(tweetId);
    }

    /**
     * A tweet with the same id replaces the cached one.
     */
    public void addTweet(@Nullable Tweet tweet) {
        if (tweet == null) {
            return;
        }
        mTweets.put(tweet.getId(), tweet);
    }

    public void addTweets(@Nullable List<Tweet> tweets) {
        if (tweets == null) {
            return;
        }
        for (Tweet tweet : tweets) {
            addTweet(tweet);
        }
    }
}
