/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.tweetui), which no Maven registry
 * serves. Tweet lookups answer from the tweets in TwitterStandIn, on the main thread: ids not
 * found are left out of a list lookup, and a single lookup of an unknown id fails.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.TwitterStandIn;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public final class TweetUtils {

    private TweetUtils() {
    }

    public static void loadTweet(final long tweetId, final Callback<Tweet> cb) {
        final Tweet tweet = find(TwitterStandIn.getTweets(), tweetId);
        TwitterStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (tweet == null) {
                    cb.failure(new TwitterException("No status found with that ID: " + tweetId));
                } else {
                    cb.success(new Result<>(tweet, null));
                }
            }
        });
    }

    public static void loadTweets(List<Long> tweetIds, final Callback<List<Tweet>> cb) {
        List<Tweet> known = TwitterStandIn.getTweets();
        final List<Tweet> found = new ArrayList<>();
        for (Long id : tweetIds) {
            Tweet tweet = find(known, id);
            if (tweet != null) {
                found.add(tweet);
            }
        }
        TwitterStandIn.post(new Runnable() {
            @Override
            public void run() {
                cb.success(new Result<>(found, null));
            }
        });
    }

    private static Tweet find(List<Tweet> tweets, long id) {
        for (Tweet tweet : tweets) {
            if (tweet.id == id) {
                return tweet;
            }
        }
        return null;
    }
}
