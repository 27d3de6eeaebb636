/*
 * Lets the user pick Twitter or Facebook, runs that provider's sign-in through a manager object,
 * then asks AccountModelHandler for the account's profile and returns it to the caller as an
 * OldUser extra on a RESULT_OK result. A manager field is set when a sign-in starts and cleared in
 * its callback, and onActivityResult forwards provider results to whichever field is set. Back,
 * the close button and the mask all finish with a fade and no result data. The caller uses the
 * static getUserInfo to read the returned Intent.
 */
package jp.ixsavel.view.activity.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.Serializable;
import java.net.HttpURLConnection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.ixsavel.R;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.provider.sns.FacebookManager;
import jp.ixsavel.reset.provider.sns.TwitterManager;

import rx.Observer;

public final class SNSInfoFetchActivity extends BaseRegistrationActivity implements View.OnClickListener {
    /**
     * Request code the caller passes to startActivityForResult and then matches in its own
     * onActivityResult, as UserRegistrationActivity does.
     */
    public static final int REQUEST_CODE_SNS_INFO = 300;
    /**
     * Extra key written by setActivityResult and read back by getUserInfo, so both sides must keep
     * using this constant.
     */
    private static final String USER_INFO = "SNSInfoFetchActivity.userinfo";

    /**
     * Set only while a sign-in is pending: created on a button tap and reset to null in the
     * provider callback, which is what onActivityResult checks.
     */
    private FacebookManager mFacebookManager;
    private TwitterManager mTwitterManager;

    /**
     * Returns null when the extra is absent or holds another type, since instanceof is false for
     * null; callers must treat null as no profile.
     */
    @Nullable
    public static OldUser getUserInfo(@Nonnull Intent intent) {
        Serializable serializable = intent.getSerializableExtra(USER_INFO);
        if (serializable instanceof OldUser) {
            return (OldUser) serializable;
        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sns_info_fetch);
        initViews();

        LogTrackingManager.getManager(this)
                .logTrackingView(this,"register","register/connect/sns");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Twitter is checked first, so if both managers were set at once only the Twitter one
        // would receive the result.
        if (mTwitterManager != null) {
            mTwitterManager.onActivityResult(requestCode, resultCode, data);
        } else if (mFacebookManager != null) {
            mFacebookManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The base class flag is cleared before super.onBackPressed, and the fade used here
        // matches the fade used when this screen is opened.
        mStartActivityAnimation = false;
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void initViews() {
        findViewById(R.id.sns_mask_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View twitter = findViewById(R.id.login_button_twitter);
        View facebook = findViewById(R.id.login_button_facebook);
        View closeButton = findViewById(R.id.close_button);
        twitter.setOnClickListener(this);
        facebook.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Identifies the tapped view by reference, comparing it with fresh lookups of the same ids
        // wired in initViews.
        if (v == findViewById(R.id.login_button_twitter)) {
            twitterAuth();
        } else if (v == findViewById(R.id.login_button_facebook)) {
            facebookAuth(v);
        } else if (v == findViewById(R.id.close_button)) {
            onBackPressed();
        }
    }

    private void setActivityResult(OldUser data) {
        // setResult only hands this Intent back to the caller; the component set here does not
        // start anything.
        Intent intent = new Intent(SNSInfoFetchActivity.this, UserRegistrationActivity.class);
        // With null data the result is still RESULT_OK but has no extra, so getUserInfo yields
        // null and the caller leaves its form alone.
        if (data != null) {
            intent.putExtra(USER_INFO, data);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void facebookAuth(View v) {
        mFacebookManager = new FacebookManager(getActivity());
        mFacebookManager.initializeFacebook(new FacebookManager.Callback() {
            @Override
            public void onCompleted(@Nullable String accessToken, @Nullable String userId, @Nullable String userName) {
                // The user name is not used; both the token and the user id are needed before the
                // server is asked for the profile.
                if (accessToken != null && userId != null) {
                    fetchFacebookAccountInfo(accessToken);
                }
                // Cleared whether or not sign-in succeeded, which stops onActivityResult
                // forwarding to this flow.
                mFacebookManager = null;
            }
        });
    }

    private void fetchFacebookAccountInfo(final String accessToken) {
        AccountModelHandler accountModelHandler = new AccountModelHandler(getContext());
        // The dialog shown here is dismissed in onCompleted or onError; onNext finishes the screen
        // with the result.
        showProgressDialog();
        accountModelHandler.requestFacebookInfo(accessToken).subscribe(new Observer<OldUser>() {
            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                if (e instanceof ApiError) {
                    // Only a 401 clears the stored registration data; any other error just closes
                    // the dialog and keeps this screen open for another try.
                    if (((ApiError) e).code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        clearRegistrationData();
                    }
                }
            }

            @Override
            public void onNext(OldUser data) {
                setActivityResult(data);
            }
        });
    }

    private void twitterAuth() {
        mTwitterManager = new TwitterManager(getActivity());
        mTwitterManager.authTwitter(new TwitterManager.TwitterCallback() {
            @Override
            public void onCompleted(@Nullable String token, @Nullable String secret, @Nullable String userId) {
                // All three values must be present; userId is required though only token and
                // secret are sent.
                if (token != null && secret != null && userId != null) {
                    fetchTwitterAccountInfo(token, secret);
                }
                // Reset regardless of outcome so later results are not forwarded to a finished
                // flow.
                mTwitterManager = null;
            }
        });
    }

    /**
     * Same steps as fetchFacebookAccountInfo, but sends the Twitter token and secret.
     */
    private void fetchTwitterAccountInfo(String token, String secret) {
        AccountModelHandler accountModelHandler = new AccountModelHandler(getContext());
        showProgressDialog();
        accountModelHandler.requestTwitterInfo(token, secret).subscribe(new Observer<OldUser>() {
            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                if (e instanceof ApiError) {
                    if (((ApiError) e).code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        clearRegistrationData();
                    }
                }
            }

            @Override
            public void onNext(OldUser data) {
                setActivityResult(data);
            }
        });
    }
}
