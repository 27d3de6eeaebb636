/*
 * Drives account registration through a Facebook or Twitter sign-in on behalf of a registration
 * activity. Each certificate method creates a manager that reports sign-in values back through a
 * callback. Those values go to a preregister call, and success opens the user registration screen.
 * When preregister fails with ApiError code 1008, the same values are used to log in instead, and
 * a successful login opens the main screen and asks the activity to finish all activities. Every
 * subscription goes into the shared composite, and onActivityResult must be forwarded here while a
 * sign-in is running.
 */
package jp.ixsavel.helpers;

import android.content.Intent;

import javax.annotation.Nullable;

import jp.ixsavel.exception.ApiError;
import jp.ixsavel.model.response.registration.AccountPreregisterResponse;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.provider.sns.FacebookManager;
import jp.ixsavel.reset.provider.sns.TwitterManager;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.registration.BaseRegistrationActivity;
import jp.ixsavel.view.activity.registration.UserRegistrationActivity;

public class AccountSNSRegisterHelper {

    private final BaseRegistrationActivity mActivity;
    private final SafeCompositeSubscription mCompositeSubscription;
    /**
     * Each manager field is non-null only from the start of its sign-in until its callback resets
     * it, and onActivityResult uses this to decide where to forward results.
     */
    private FacebookManager mFacebookManager;
    private TwitterManager mTwitterManager;

    /**
     * Rejects null arguments with NullPointerException, so later methods use both fields without
     * checks.
     */
    public static AccountSNSRegisterHelper createHelper(BaseRegistrationActivity activity, SafeCompositeSubscription compositeSubscription) {
        if (activity == null || compositeSubscription == null) {
            throw new NullPointerException("Activity or CompositeSubscription should not be null.");
        }
        return new AccountSNSRegisterHelper(activity, compositeSubscription);
    }

    /**
     * Package-private, so outside callers go through createHelper and its null checks.
     */
    AccountSNSRegisterHelper(BaseRegistrationActivity activity, SafeCompositeSubscription compositeSubscription) {
        mCompositeSubscription = compositeSubscription;
        mActivity = activity;
    }

    public void facebookCertificate() {
        mFacebookManager = new FacebookManager(mActivity);
        mFacebookManager.initializeFacebook(new FacebookManager.Callback() {
            @Override
            public void onCompleted(@Nullable final String code, @Nullable final String uid, @Nullable String error) {
                // If either value is null, no request is made, but the manager is still cleared
                // below.
                if (code != null && uid != null) {
                    final AccountModelHandler accountModelHandler = new AccountModelHandler(mActivity);
                    // The preregister subscription is added to the composite so it can be
                    // unsubscribed along with the owner's other subscriptions.
                    mCompositeSubscription.add(accountModelHandler.facebookPreregister(code, uid, true).subscribe(new CrashlyticsObserver<AccountPreregisterResponse>() {
                        @Override
                        public void onNext(AccountPreregisterResponse response) {
                            UserRegistrationActivity.launchActivity(mActivity, true, true, null, null);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // super.onError runs for every error; only ApiError code 1008 goes on
                            // to a login with the same code and uid, under a progress dialog that
                            // the login observer dismisses.
                            super.onError(t);
                            if (t instanceof ApiError && ((ApiError) t).code == 1008) {
                                mActivity.showProgressDialog();
                                mCompositeSubscription.add(
                                        accountModelHandler.facebookLogin(code, uid).subscribe(getSNSLoginObserver())
                                );
                            }
                        }
                    }));
                }
                // Cleared after any outcome, including missing values, so onActivityResult stops
                // forwarding to this manager.
                mFacebookManager = null;
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Twitter takes precedence if both managers are set; with neither set, the result is
        // ignored.
        if (mTwitterManager != null) {
            mTwitterManager.onActivityResult(requestCode, resultCode, data);
        } else if (mFacebookManager != null) {
            mFacebookManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void twitterCertificate() {
        mTwitterManager = new TwitterManager(mActivity);
        mTwitterManager.authTwitter(new TwitterManager.TwitterCallback() {
            @Override
            public void onCompleted(@Nullable final String code, @Nullable final String secret, @Nullable final String uid) {
                if (code != null && secret != null && uid != null) {
                    // Proceeds only when all three values are present; the manager is cleared
                    // either way.
                    twitterPreregister(code, secret, uid);
                }
                mTwitterManager = null;
            }
        });
    }

    /**
     * Same flow as the Facebook path: preregister, then on ApiError 1008 fall back to twitterLogin
     * with the same three values.
     */
    private void twitterPreregister(final String code, final String secret, final String uid) {
        final AccountModelHandler accountModelHandler = new AccountModelHandler(mActivity);
        mCompositeSubscription.add(accountModelHandler.twitterPreregister(code, secret, uid, true).subscribe(new CrashlyticsObserver<AccountPreregisterResponse>() {
            @Override
            public void onNext(AccountPreregisterResponse response) {
                UserRegistrationActivity.launchActivity(mActivity, true, true, null, null);
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                if (t instanceof ApiError && ((ApiError) t).code == 1008) {
                    mActivity.showProgressDialog();
                    mCompositeSubscription.add(
                            accountModelHandler.twitterLogin(code, secret, uid).subscribe(getSNSLoginObserver())
                    );
                }
            }
        }));
    }

    /**
     * A new observer is created for each login; both outcomes dismiss the progress dialog shown
     * before the login call.
     */
    private CrashlyticsObserver<Void> getSNSLoginObserver() {
        return new CrashlyticsObserver<Void>() {
            @Override
            public void onError(Throwable t) {
                mActivity.dismissProgressDialog();
                // On ApiError code 401 the activity clears its stored registration data; any other
                // error only dismisses the dialog.
                if (t instanceof ApiError && ((ApiError) t).code == 401) {
                    mActivity.clearRegistrationData();
                }
            }

            @Override
            public void onNext(Void v) {
                mActivity.dismissProgressDialog();
                // Starts MainActivity first, then asks the registration activity to finish all
                // activities.
                mActivity.startActivity(new Intent(mActivity, MainActivity.class));
                mActivity.finishAllActivity();
            }
        };
    }
}
