/*
 * Part of the stand-in for Twitter Kit (Fabric-era), which no Maven registry serves; the real kit
 * has no such class. It holds what the Twitter service would: the account a sign-in returns and
 * the tweets that lookups and the home timeline answer from. Tests fill it; it starts empty, so a
 * sign-in fails and no tweet is found until data is given.
 */
package com.twitter.sdk.android;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TwitterStandIn {

    private static TwitterSession signInAccount;
    private static final List<Tweet> TWEETS = new ArrayList<>();

    private TwitterStandIn() {
    }

    /** The account the next sign-ins return; null makes them fail. */
    public static synchronized void setSignInAccount(TwitterSession account) {
        signInAccount = account;
    }

    public static synchronized TwitterSession getSignInAccount() {
        return signInAccount;
    }

    public static synchronized void addTweets(Collection<Tweet> tweets) {
        TWEETS.addAll(tweets);
    }

    public static synchronized List<Tweet> getTweets() {
        return new ArrayList<>(TWEETS);
    }

    /** Forgets the account, the tweets and the active session. */
    public static synchronized void reset() {
        signInAccount = null;
        TWEETS.clear();
        Twitter.getSessionManager().setActiveSession(null);
    }

    /** Answers arrive on the main thread, as the real kit's callbacks do. */
    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
