/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.core.services), which no Maven
 * registry serves. The home timeline answers from the tweets in TwitterStandIn, newest first:
 * ids above sinceId and up to maxId, at most count (20 when not given). The other API options
 * select nothing here.
 */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.TwitterStandIn;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StatusesService {

    private static final int DEFAULT_COUNT = 20;

    public void homeTimeline(Integer count, Long sinceId, Long maxId, Boolean trimUser,
                             Boolean excludeReplies, Boolean contributeDetails, Boolean includeEntities,
                             final Callback<List<Tweet>> cb) {
        List<Tweet> tweets = new ArrayList<>();
        for (Tweet tweet : TwitterStandIn.getTweets()) {
            if ((sinceId == null || tweet.id > sinceId) && (maxId == null || tweet.id <= maxId)) {
                tweets.add(tweet);
            }
        }
        Collections.sort(tweets, new Comparator<Tweet>() {
            @Override
            public int compare(Tweet a, Tweet b) {
                return Long.compare(b.id, a.id);
            }
        });
        int limit = count != null ? count : DEFAULT_COUNT;
        final List<Tweet> page = new ArrayList<>(tweets.subList(0, Math.min(limit, tweets.size())));
        TwitterStandIn.post(new Runnable() {
            @Override
            public void run() {
                cb.success(new Result<>(page, null));
            }
        });
    }
}
