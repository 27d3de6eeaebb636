/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.core), which no Maven registry
 * serves: an OAuth 1.0a user token.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
