/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android), which no Maven registry serves.
 * It signs nobody in against Twitter; the session and tweets come from TwitterStandIn, which
 * tests fill. As with the real kit, the API client needs an active session.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {

    private static final SessionManager<TwitterSession> SESSION_MANAGER = new SessionManager<>();

    private Twitter() {
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return SESSION_MANAGER;
    }

    public static TwitterApiClient getApiClient() {
        TwitterSession session = SESSION_MANAGER.getActiveSession();
        if (session == null) {
            throw new IllegalStateException("Must have valid session. Did you authenticate with Twitter?");
        }
        return new TwitterApiClient();
    }
}
