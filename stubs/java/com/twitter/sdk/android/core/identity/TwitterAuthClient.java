/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.core.identity), which no Maven
 * registry serves. No sign-in screen is opened: authorize signs in as the account set in
 * TwitterStandIn, makes it the active session and answers success on the main thread, or answers
 * failure when no account is set.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.TwitterStandIn;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        final TwitterSession account = TwitterStandIn.getSignInAccount();
        TwitterStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    callback.failure(new TwitterException("Authorize failed."));
                    return;
                }
                Twitter.getSessionManager().setActiveSession(account);
                callback.success(new Result<>(account, null));
            }
        });
    }

    /** No sign-in screen was started, so no result comes back through the activity. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
