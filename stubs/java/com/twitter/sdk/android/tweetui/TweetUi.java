/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.tweetui), which no Maven registry
 * serves: the tweet UI kit's instance.
 */
package com.twitter.sdk.android.tweetui;

public class TweetUi {

    private static final TweetUi INSTANCE = new TweetUi();

    private TweetUi() {
    }

    public static TweetUi getInstance() {
        return INSTANCE;
    }
}
