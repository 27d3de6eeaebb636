/*
 * Starts Twitter authorization for the given Activity and reports the active session's token,
 * secret and user id through TwitterCallback, or three nulls on failure. Each authTwitter call
 * creates a new TwitterAuthClient and keeps it, so onActivityResult can hand the authorization
 * result to that client. Before the first call, forwarded results are ignored.
 */
package jp.ixsavel.reset.provider.sns;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TwitterManager {
    private final Activity mActivity;
    private TwitterAuthClient mClient;

    public TwitterManager(@Nonnull Activity activity) {
        this.mActivity = activity;
    }

    public void authTwitter(@Nonnull final TwitterCallback callback) {
        mClient = new TwitterAuthClient();
        mClient.authorize(mActivity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The values come from the session manager's active session rather than from the
                // result. The numeric user id becomes a decimal string, so 12345L is passed as
                // "12345".
                TwitterSession session = Twitter.getSessionManager().getActiveSession();
                TwitterAuthToken authToken = session.getAuthToken();
                long userId = session.getUserId();
                String token = authToken.token;
                String secret = authToken.secret;
                callback.onCompleted(token, secret, String.valueOf(userId));
            }

            @Override
            public void failure(TwitterException exception) {
                callback.onCompleted(null, null, null);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mClient != null) {
            mClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    public interface TwitterCallback {
        void onCompleted(@Nullable String token, @Nullable String secret, @Nullable String userId);
    }
}
