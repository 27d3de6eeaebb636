/*
 * Drives the app settings screen: the direct-message toggle, web login, and linking or unlinking
 * SMS, mail, Twitter and Facebook account info. The DM setting calls go through a Retrofit
 * SettingApi service, while the other requests come from the user and account model handlers. Each
 * successful link or unlink ends in reload, which refetches the user's setting info and then
 * signals the view with onReload. All subscriptions go into the base class's shared composite, and
 * each observer's onError forwards the failure to mView.onError.
 */
package jp.ixsavel.presenters;

import android.content.Context;

import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.SettingApi;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.request.AppSettingBody;
import jp.ixsavel.data.model.response.AppSettingStatus;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.registration.AccountPreregisterResponse;
import jp.ixsavel.presenters.views.AppSettingView;
import jp.ixsavel.reset.model.event.TwitterRegisterStatusEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;

import retrofit2.Retrofit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class AppSettingPresenter extends BasePresenter<AppSettingView> {

    private Retrofit mRetrofit;
    private UserModelHandler mUserModelHandler;
    private AccountModelHandler mAccountModelHandler;

    public AppSettingPresenter(Context context, AppSettingView appSettingView) {
        super(context, appSettingView);
        // A single Retrofit instance taken from ApiClient. A new SettingApi service is created
        // from it on every getConversationSetting and changeDirectMessageSetting call.
        mRetrofit = ApiClient.getClient(context).getRetrofit();
        mUserModelHandler = new UserModelHandler(context);
        mAccountModelHandler = new AccountModelHandler(context);
    }

    public void getConversationSetting() {
        // This chain sets its own threads: the request runs on IOScheduler and the view callback
        // runs on the Android main thread.
        mCompositeSubscription.add(mRetrofit.create(SettingApi.class)
                .getStatus()
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<ApiResponse<AppSettingStatus>>() {
                    @Override
                    public void onError(Throwable e) {
                        // This observer does not call super.onError, unlike the other observers in
                        // this class, so the failure only reaches the view.
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(ApiResponse<AppSettingStatus> response) {
                        // Only data.enableConversation is passed on, and the rest of the status
                        // payload is ignored.
                        mView.onLoadDmSetting(response.data.enableConversation);
                    }
                }));
    }

    public NGGUser getLoginUser() {
        return mUserModelHandler.getLoginUser();
    }

    public void webLogin() {
        mCompositeSubscription.add(mUserModelHandler.requestWebLogin()
                .subscribe(new CrashlyticsObserver<HttpResponseDto>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(HttpResponseDto httpResponseDto) {
                        super.onNext(httpResponseDto);
                        mView.onWebLogin();
                    }
                }));
    }

    /**
     * Second step of SNS linking. It sends the regist token from preregistration to the user
     * handler, with null as the second argument, and then starts reload. isTwitter only decides
     * whether a TwitterRegisterStatusEvent is also posted on the event bus after reload has been
     * started.
     */
    private void setAccountRegisterType(String registType, boolean isTwitter) {
        mCompositeSubscription.add(mUserModelHandler.requestAccountAddRegisterType(registType, null)
                .subscribe(new CrashlyticsObserver<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        super.onNext(aVoid);
                        reload();
                        if (isTwitter) {
                            BusProvider.getInstance().post(new TwitterRegisterStatusEvent());
                        }
                    }
                }));
    }

    // type: 2 = SMS, 3 = mail, 4 = Twitter, 5 = Facebook
    public void accountInfoRemove(final int type) {
        // Stays null for any type outside 2 to 5. In that case nothing is requested and the view
        // gets no callback at all.
        Observable<Void> observable = null;
        if (type == 2) {
            observable = mUserModelHandler.requestAccountRemoveSms();
        } else if (type == 3) {
            observable = mUserModelHandler.requestAccountRemoveMail();
        } else if (type == 4) {
            observable = mUserModelHandler.requestAccountRemoveTwitter();
        } else if (type == 5) {
            observable = mUserModelHandler.requestAccountRemoveFacebook();
        }

        if (observable != null) {
            mCompositeSubscription.add(observable.subscribe(new CrashlyticsObserver<Void>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    mView.onError(e);
                }

                @Override
                public void onNext(Void aVoid) {
                    super.onNext(aVoid);
                    // Only Twitter removal (type 4) gets the extra onRemovedAccountInfo callback,
                    // and it runs before reload. The other types just reload.
                    if (type == 4) {
                        mView.onRemovedAccountInfo();
                    }
                    reload();
                }
            }));
        }
    }

    /**
     * The emitted value is Void, so no settings data is passed on here. The view only receives the
     * onReload signal once the refetch succeeds.
     */
    public void reload() {
        mCompositeSubscription.add(mUserModelHandler.requestUserSettingInfo()
                .subscribe(new CrashlyticsObserver<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        super.onNext(aVoid);
                        mView.onReload();
                    }
                }));
    }

    /**
     * Builds a body that holds just the new enableConversation flag. The view receives the flag
     * echoed in the response, not the requested value, so asking for true while the server returns
     * false reports false.
     */
    public void changeDirectMessageSetting(boolean isEnabled) {
        AppSettingBody body = new AppSettingBody();
        body.enableConversation = isEnabled;
        mCompositeSubscription.add(mRetrofit.create(SettingApi.class)
                .updateStatus(body)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<ApiResponse<AppSettingStatus>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(ApiResponse<AppSettingStatus> appSettingStatusApiResponse) {
                        super.onNext(appSettingStatusApiResponse);
                        mView.onChangedDmSetting(appSettingStatusApiResponse.data.enableConversation);
                    }
                }));
    }

    /**
     * First step of Twitter linking. It preregisters the token pair and user id, and if the
     * response has a regist entry, passes its registToken on with isTwitter true. A null response
     * or a null regist ends the flow with no view callback.
     */
    public void twitterPreregister(String accessToken, String accessTokenSecret, String userId) {
        mCompositeSubscription.add(mAccountModelHandler.twitterPreregister(accessToken, accessTokenSecret, userId)
                .subscribe(new CrashlyticsObserver<AccountPreregisterResponse>() {
                    @Override
                    public void onNext(AccountPreregisterResponse accountPreregisterResponse) {
                        if (accountPreregisterResponse != null && accountPreregisterResponse.regist != null) {
                            setAccountRegisterType(accountPreregisterResponse.regist.registToken, true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }
                }));
    }

    /**
     * Same two-step flow as twitterPreregister, but with the Facebook token and isTwitter false,
     * so no Twitter event is posted after linking.
     */
    public void facebookPreregister(String accessToken, String userId) {
        mCompositeSubscription.add(mAccountModelHandler.facebookPreregister(accessToken, userId)
                .subscribe(new CrashlyticsObserver<AccountPreregisterResponse>() {
                    @Override
                    public void onNext(AccountPreregisterResponse accountPreregisterResponse) {
                        if (accountPreregisterResponse != null && accountPreregisterResponse.regist != null) {
                            setAccountRegisterType(accountPreregisterResponse.regist.registToken, false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }
                }));
    }

}
