/*
 * Logs the user in through the SDK's LoginManager with read permissions, then asks the Graph API
 * "/me" endpoint for the user's id and name. The token, id and name are reported through a single
 * Callback. initializeFacebook creates the CallbackManager, so onActivityResult does nothing until
 * it has been called, and the host Activity must forward its results for the login outcome to
 * arrive. Cancel, login error, Graph error and a missing JSON field each report three nulls.
 */
package jp.ixsavel.reset.provider.sns;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
    private final Activity mActivity;
    private CallbackManager mCallbackManager;

    public FacebookManager(@Nonnull final Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Facebook SDK の初期化を行う。
     */
    public void initializeFacebook(@Nonnull final Callback callback) {
        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());

        // The login result comes back later through onActivityResult, and by then the callback
        // registered below is in place.
        LoginManager.getInstance().logInWithReadPermissions(mActivity,
                Arrays.asList("public_profile", "user_friends", "email")
        );

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // On success nothing is reported yet; the Callback is called once, when
                        // the Graph response arrives.
                        getUserInfo(callback);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCompleted(null, null, null);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        callback.onCompleted(null, null, null);
                    }
                }
        );
    }

    /**
     * Runs asynchronously with whatever access token is current at call time, so it can also be
     * used on its own when a token already exists.
     */
    public void getUserInfo(@Nonnull final Callback callback) {
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        // The token is read again when the response arrives. If it is null, the id
                        // and name are still passed on with a null token.
                        if (graphResponse.getError() == null) {
                            AccessToken token = AccessToken.getCurrentAccessToken();
                            JSONObject jsonObject = graphResponse.getJSONObject();

                            try {
                                final String userId = jsonObject.getString("id");
                                final String userName = jsonObject.getString("name");
                                callback.onCompleted(token != null ? token.getToken() : null, userId, userName);
                            } catch (JSONException e) {
                                callback.onCompleted(null, null, null);
                            }
                        } else {
                            callback.onCompleted(null, null, null);
                        }
                    }
                }
        );
        request.executeAsync();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignored until initializeFacebook has created the CallbackManager.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * All three values are null on failure. On success the token alone may still be null.
     */
    public interface Callback {
        void onCompleted(@Nullable String token, @Nullable String userId, @Nullable String userName);
    }
}
