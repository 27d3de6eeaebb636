/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.core), which no Maven registry
 * serves: a signed-in user and their token.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken authToken;
    private final long userId;

    public TwitterSession(TwitterAuthToken authToken, long userId) {
        this.authToken = authToken;
        this.userId = userId;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }
}
