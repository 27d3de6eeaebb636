/*
 * Login entry screen offering phone, mail, Twitter and Facebook sign-in. The phone and mail
 * buttons open their own screens. Twitter and Facebook run an auth flow whose result arrives
 * through onActivityResult, which forwards it to whichever manager field is currently set. A
 * successful SNS login calls establish, and either outcome of establish opens MainActivity and
 * calls finishAllActivity. All requests share mCompositeSubscription, which is created in onCreate
 * and cleared in onDestroy.
 */
package jp.ixsavel.view.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import javax.annotation.Nullable;

import jp.ixsavel.R;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.provider.sns.FacebookManager;
import jp.ixsavel.reset.provider.sns.TwitterManager;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.view.activity.MainActivity;

import rx.subscriptions.CompositeSubscription;

public class LoginActivity extends BaseRegistrationActivity {

    private CompositeSubscription mCompositeSubscription;

    /**
     * Created once in onCreate and reused for both the Facebook and the Twitter login requests.
     */
    AccountModelHandler mModelHandler;

    /**
     * Non-null only while a Twitter or Facebook flow is running, because each callback sets its
     * manager back to null. Which one is set decides where onActivityResult forwards results.
     */
    private TwitterManager mTwitterManager;
    private FacebookManager mFacebookManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts false; only the phone button turns it on, and only around its own launch.
        mStartActivityAnimation = false;

        setContentView(R.layout.activity_login);
        mCompositeSubscription = new CompositeSubscription();

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mModelHandler = new AccountModelHandler(getContext());

        findViewById(R.id.login_button_telephone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set just for the duration of the RequestSmsCodeActivity launch call
                // and turned off right after, so the other paths keep it off.
                mStartActivityAnimation = true;
                RequestSmsCodeActivity.launchActivityForLoginTelephone(getContext());
                mStartActivityAnimation = false;

                // トラッキング
                LogTrackingManager.getManager(LoginActivity.this)
                        .logTrackingView(LoginActivity.this, "login", "login/account/phone");
            }
        });

        findViewById(R.id.login_button_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), MailLoginActivity.class));

                // トラッキング
                LogTrackingManager.getManager(LoginActivity.this)
                        .logTrackingView(LoginActivity.this, "login", "login/account/mail");
            }
        });

        findViewById(R.id.login_button_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterCertificate();

                // トラッキング
                LogTrackingManager.getManager(LoginActivity.this)
                        .logTrackingView(LoginActivity.this, "login", "login/account/twitter");
            }
        });

        findViewById(R.id.login_button_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new manager is made per tap and kept in the field, because onActivityResult
                // must reach it while the Facebook flow is open.
                mFacebookManager = new FacebookManager(getActivity());
                mFacebookManager.initializeFacebook(new FacebookManager.Callback() {
                                                        @Override
                                                        public void onCompleted(@Nullable String facebookAccessToken,
                                                                                @Nullable String facebookId,
                                                                                @Nullable String facebookName) {
                                                            // Both the token and the id are required; if either
                                                            // is null, no request is made, but the manager is
                                                            // still dropped below.
                                                            if (facebookAccessToken != null && facebookId != null) {
                                                                showProgressDialog();
                                                                mCompositeSubscription.add(
                                                                        mModelHandler.facebookLogin(facebookAccessToken, facebookId)
                                                                                .subscribe(getObserver(mModelHandler))
                                                                );
                                                            }
                                                            // Cleared whether or not a login started, so later
                                                            // activity results are no longer sent to Facebook.
                                                            mFacebookManager = null;
                                                        }
                                                    }
                );

                // トラッキング
                LogTrackingManager.getManager(LoginActivity.this)
                        .logTrackingView(LoginActivity.this, "login", "login/account/facebook");
            }
        });

        // トラッキング
        LogTrackingManager.getManager(this).logTrackingView(this, "login", "login/top");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The field is set in onCreate and never nulled in this class, so this check normally
        // finds it already set.
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new CompositeSubscription();
        }
    }

    /**
     * Unlike ConfirmSendActivity, the container is kept across pauses so a pending login can
     * finish; it is cleared in onDestroy, and onResume only creates it when it is null.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear unsubscribes any pending login or establish request, so their observers no longer
        // run after destruction.
        if (mCompositeSubscription != null) {
            mCompositeSubscription.clear();
        }
    }

    @Override
    public void onBackPressed() {
        mStartActivityAnimation = false;
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Twitter is checked first; a result goes to Facebook only when no Twitter flow is active.
        if (mTwitterManager != null) {
            mTwitterManager.onActivityResult(requestCode, resultCode, data);
        } else if (mFacebookManager != null) {
            mFacebookManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shared by the Facebook and Twitter logins. An error always closes the dialog, and only an
     * ApiError with code 401 also runs clearRegistrationData. The user stays on this screen after
     * any error, while a success closes the dialog and moves on to establish.
     */
    private CrashlyticsObserver<Void> getObserver(final AccountModelHandler modelHandler) {
        return new CrashlyticsObserver<Void>() {

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                if (e instanceof ApiError) {
                    if (((ApiError) e).code == 401) {
                        clearRegistrationData();
                    }
                }
            }

            @Override
            public void onNext(Void value) {
                dismissProgressDialog();
                establish();
            }

        };
    }

    private void establish() {
        final CommonModelHandler commonModelHandler = new CommonModelHandler(this);
        // Passes true to establish. The two callbacks end the same way, so the user reaches
        // MainActivity whether establish succeeds or fails.
        mCompositeSubscription.add(commonModelHandler.establish(true).subscribe(new CrashlyticsObserver<Boolean>() {

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // The error still goes to super.onError first, then MainActivity is started and
                // finishAllActivity runs.
                Intent intent = new Intent(getContext(), MainActivity.class);
                getContext().startActivity(intent);
                finishAllActivity();
            }

            @Override
            public void onNext(Boolean value) {
                super.onNext(value);
                Intent intent = new Intent(getContext(), MainActivity.class);
                getContext().startActivity(intent);
                finishAllActivity();
            }

        }));
    }

    private void twitterCertificate() {
        mTwitterManager = new TwitterManager(getActivity());
        mTwitterManager.authTwitter(new TwitterManager.TwitterCallback() {
            @Override
            public void onCompleted(@Nullable String twitterToken, @Nullable String twitterTokenSecret, @Nullable String twitterId) {
                // All three values are needed for twitterLogin; if any is null, no request is sent
                // and only the manager is dropped.
                if (twitterToken != null && twitterTokenSecret != null && twitterId != null) {
                    twitterLogin(twitterToken, twitterTokenSecret, twitterId);
                }
                mTwitterManager = null;
            }
        });

    }

    private void twitterLogin(String twitterToken, String twitterTokenSecret, String twitterId) {
        // The dialog shown here is closed by the onError or onNext of the observer from
        // getObserver.
        showProgressDialog();
        mCompositeSubscription.add(mModelHandler.twitterLogin(twitterToken, twitterTokenSecret, twitterId)
                .subscribe(getObserver(mModelHandler)));
    }

}
