/*
 * Runs Twitter sign-up as a chain: OAuth sign-in through TwitterManager, then preregistration with
 * the token, secret and id, then adding the register type with the returned regist token, then
 * refreshing user settings and setting the write-to-Twitter flag. Failed steps and the final
 * success post a TwitterRegisterStatusEvent, so listeners can stop waiting. Network subscriptions
 * go into the caller's composite subscription, and unsubscribing it cancels any pending step.
 * While sign-in is running, the host activity must forward onActivityResult here.
 */
package jp.ixsavel.helpers;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import javax.annotation.Nullable;

import jp.ixsavel.R;
import jp.ixsavel.model.response.registration.AccountPreregisterResponse;
import jp.ixsavel.reset.model.event.TwitterRegisterStatusEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.reset.provider.sns.TwitterManager;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.AppSettingUtil;

import rx.Observable;

public class TwitterRegisterHelper {

    private final SafeCompositeSubscription mCompositeSubscription;
    /**
     * Non-null only from twitterCertificate until its callback runs.
     */
    private TwitterManager mTwitterManager;
    private final Activity mActivity;

    /**
     * Package-private; outside code goes through createHelper, which rejects null arguments.
     */
    TwitterRegisterHelper(Activity activity, SafeCompositeSubscription compositeSubscription) {
        mActivity = activity;
        mCompositeSubscription = compositeSubscription;
    }

    /**
     * Throws NullPointerException when either argument is null.
     */
    public static TwitterRegisterHelper createHelper(Activity activity, SafeCompositeSubscription compositeSubscription) {
        if (activity == null || compositeSubscription == null) {
            throw new NullPointerException("Activity or CompositeSubscription should not be null.");
        }

        return new TwitterRegisterHelper(activity, compositeSubscription);
    }

    /**
     * Results that arrive when no sign-in is pending are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTwitterManager != null) {
            mTwitterManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any earlier manager is replaced, so only the latest sign-in receives forwarded results.
     */
    public void twitterCertificate() {
        mTwitterManager = new TwitterManager(mActivity);
        mTwitterManager.authTwitter(new TwitterManager.TwitterCallback() {
            @Override
            public void onCompleted(@Nullable String token, @Nullable String secret, @Nullable String id) {
                // If any of the three values is missing, the user sees a failure toast and the
                // status event ends the flow.
                if (token == null || secret == null || id == null) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.authentication_failed), Toast.LENGTH_LONG).show();
                    BusProvider.getInstance().post(new TwitterRegisterStatusEvent());
                } else {
                    twitterPreregister(token, secret, id);
                }
                // Cleared in both branches, so later onActivityResult calls are ignored.
                mTwitterManager = null;
            }
        });
    }

    private void twitterPreregister(String oauthToken, String oauthSecret, String twitterId) {
        AccountModelHandler accountModelHandler = new AccountModelHandler(mActivity);
        Observable<AccountPreregisterResponse> response =
                accountModelHandler.twitterPreregister(oauthToken, oauthSecret, twitterId);
        mCompositeSubscription.add(
                response.subscribe(new CrashlyticsObserver<AccountPreregisterResponse>() {
                    @Override
                    public void onNext(AccountPreregisterResponse result) {
                        // A response without regist stops the chain and posts the status event.
                        if (result != null && result.regist != null) {
                            String registToken = result.regist.registToken;
                            addAccountType(registToken);
                        } else {
                            BusProvider.getInstance().post(new TwitterRegisterStatusEvent());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Preregistration errors post the status event, as do errors in the later
                        // steps.
                        super.onError(e);
                        BusProvider.getInstance().post(new TwitterRegisterStatusEvent());
                    }
                }));
    }

    /**
     * The second argument to requestAccountAddRegisterType is passed as null; on success the flow
     * continues to refreshUserSetting.
     */
    private void addAccountType(String registToken) {
        UserModelHandler userModelHandler = new UserModelHandler(mActivity);
        Observable<Void> observable =
                userModelHandler.requestAccountAddRegisterType(registToken, null);
        mCompositeSubscription.add(
                observable.subscribe(new CrashlyticsObserver<Void>() {
                    @Override
                    public void onNext(Void result) {
                        super.onNext(result);
                        refreshUserSetting();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        BusProvider.getInstance().post(new TwitterRegisterStatusEvent());
                    }
                }));
    }

    private void refreshUserSetting() {
        UserModelHandler handler = new UserModelHandler(mActivity);
        Observable<Void> observable = handler.requestUserSettingInfo();
        // A null observable subscribes nothing, and then no status event is posted for this step.
        if (observable != null) {
            mCompositeSubscription.add(observable.subscribe(new CrashlyticsObserver<Void>() {
                @Override
                public void onNext(Void aVoid) {
                    super.onNext(aVoid);
                    // The flag is saved before the event is posted, so listeners that read it see
                    // the new value.
                    AppSettingUtil.saveWriteToTwitterFlag(mActivity, true);
                    BusProvider.getInstance().post(new TwitterRegisterStatusEvent());
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    BusProvider.getInstance().post(new TwitterRegisterStatusEvent());
                }
            }));
        }
    }
}
