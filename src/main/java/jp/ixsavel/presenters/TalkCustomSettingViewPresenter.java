/*
 * Backs the talk custom-UI setting screen. It loads the current setting, uploads and protects
 * custom background images, updates or deletes them, and reports each result back to the view.
 * Every request subscribes to a TalkModelHandler observable with a CrashlyticsObserver. Each
 * subscription, including those started inside onNext, is added to the inherited
 * mCompositeSubscription. Two paths chain requests. Upload-then-update feeds the returned
 * background into the settings update. Upload-then-protect passes the new background's id into a
 * second update call. In all handlers, a failure at any stage reaches mView.onError after the
 * superclass handler runs.
 */
package jp.ixsavel.presenters;

import android.content.Context;

import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.CustomBackground;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.model.request.TalkCustomUiSettingUpdate;
import jp.ixsavel.presenters.views.TalkCustomSettingView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;

public class TalkCustomSettingViewPresenter extends BasePresenter<TalkCustomSettingView> {

    /**
     * Serves every talk request in this presenter, and is built from the same context given to the
     * superclass.
     */
    private final TalkModelHandler mTalkModelHandler;
    /**
     * Used only by getCurrentUser, to read the logged-in user synchronously.
     */
    private final UserModelHandler mUserModelHandler;

    public TalkCustomSettingViewPresenter(Context context, TalkCustomSettingView view) {
        super(context, view);
        mTalkModelHandler = new TalkModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
    }

    public void loadTalkUiSetting(String talkCode) {
        // The loaded setting goes to onLoadTalkUiSetting. On failure only onError is called, so
        // the view gets no load callback.
        mCompositeSubscription.add(mTalkModelHandler.getTalkCustomUiSetting(talkCode, true)
                .subscribe(new CrashlyticsObserver<TalkUiSetting>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(TalkUiSetting talkUiSetting) {
                        super.onNext(talkUiSetting);
                        mView.onLoadTalkUiSetting(talkUiSetting);
                    }
                }));
    }

    /**
     * This overload first uploads imagePath as a custom background, then sends the update with
     * that background attached. The view therefore hears onUpdateTalkCustomUiSetting only after
     * both requests finish, or gets null if the upload produced no background.
     */
    public void updateTalkCustomUiSetting(final String talkCode, String imagePath, final TalkCustomUiSettingUpdate talkCustomUiSettingUpdate) {
        mCompositeSubscription.add(mTalkModelHandler.setTalkCustomBackground(talkCode, imagePath)
                .subscribe(new CrashlyticsObserver<CustomBackground>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(CustomBackground customBackground) {
                        super.onNext(customBackground);
                        // A null background reaches the view as a null setting, and the settings
                        // update below is not sent.
                        if (customBackground == null) {
                            mView.onUpdateTalkCustomUiSetting(null);
                            return;
                        }

                        // Attaching the returned background here is why the settings request has
                        // to wait for the upload. The caller's update object is changed in place
                        // and keeps this background afterwards.
                        talkCustomUiSettingUpdate.setBackground(customBackground);

                        // The nested subscription is added to the same composite as the outer one.
                        // An error here is reported through onError just as an upload error is.
                        mCompositeSubscription.add(mTalkModelHandler.updateTalkCustomUiSetting(talkCode, talkCustomUiSettingUpdate)
                                .subscribe(new CrashlyticsObserver<TalkUiSetting>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        mView.onError(e);
                                    }

                                    @Override
                                    public void onNext(TalkUiSetting talkUiSetting) {
                                        super.onNext(talkUiSetting);
                                        mView.onUpdateTalkCustomUiSetting(talkUiSetting);
                                    }
                                }));
                    }
                }));
    }

    /**
     * This overload sends the update object as given, with no upload. Any background already set
     * on it is sent unchanged.
     */
    public void updateTalkCustomUiSetting(final String talkCode, final TalkCustomUiSettingUpdate talkCustomUiSettingUpdate) {
        mCompositeSubscription.add(mTalkModelHandler.updateTalkCustomUiSetting(talkCode, talkCustomUiSettingUpdate)
                .subscribe(new CrashlyticsObserver<TalkUiSetting>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(TalkUiSetting talkUiSetting) {
                        super.onNext(talkUiSetting);
                        mView.onUpdateTalkCustomUiSetting(talkUiSetting);
                    }
                }));
    }


    /**
     * Uploads imagePath as a background. If isProtect is true and a background comes back, a
     * second request marks it protected by id, passing null as the name. Otherwise the upload
     * result goes straight to the view.
     */
    public void setTalkCustomBackground(final String talkCode, String imagePath, final boolean isProtect) {
        mCompositeSubscription.add(mTalkModelHandler.setTalkCustomBackground(talkCode, imagePath)
                .subscribe(new CrashlyticsObserver<CustomBackground>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(CustomBackground customBackground) {
                        super.onNext(customBackground);
                        if (isProtect && customBackground != null) {
                            // The id is unboxed with longValue(), so the returned background must
                            // carry an id for this call to be made.
                            mCompositeSubscription.add(mTalkModelHandler.updateTalkCustomBackground(customBackground.id.longValue(), null, true)
                                    .subscribe(new CrashlyticsObserver<CustomBackground>() {
                                        @Override
                                        public void onError(Throwable e) {
                                            super.onError(e);
                                            mView.onError(e);
                                        }

                                        @Override
                                        public void onNext(CustomBackground customBackground) {
                                            super.onNext(customBackground);
                                            // The view receives the background returned by the
                                            // protect request, not the one from the upload.
                                            mView.onSetTalkCustomBackground(customBackground);
                                        }
                                    })
                            );
                        } else {
                            // This branch runs both when isProtect is false and when the upload
                            // returned null, so the view may receive null here.
                            mView.onSetTalkCustomBackground(customBackground);
                        }
                    }
                })
        );
    }

    /**
     * The id, name and protect flag are passed through unchanged. The result is reported via
     * onUpdateTalkCustomBackground rather than onSetTalkCustomBackground.
     */
    public void updateTalkCustomBackground(Long customBackgroundId, String name, boolean isProtect) {
        mCompositeSubscription.add(mTalkModelHandler.updateTalkCustomBackground(customBackgroundId, name, isProtect)
                .subscribe(new CrashlyticsObserver<CustomBackground>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(CustomBackground customBackground) {
                        super.onNext(customBackground);
                        mView.onUpdateTalkCustomBackground(customBackground);
                    }
                }));
    }

    /**
     * Deletes a background by id. The ApiResponse is not inspected: any emitted response tells the
     * view the id the caller passed in.
     */
    public void deleteTalkCustomBackground(final Long customBackgroundId) {
        mCompositeSubscription.add(mTalkModelHandler.deleteTalkCustomBackground(customBackgroundId)
                .subscribe(new CrashlyticsObserver<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(ApiResponse apiResponse) {
                        super.onNext(apiResponse);
                        mView.onDeleteTalkCustomBackground(customBackgroundId);
                    }
                }));
    }

    /**
     * Unlike the methods above, this returns at once with whatever the user handler holds for the
     * login user.
     */
    public NGGUser getCurrentUser() {
        return mUserModelHandler.getLoginUser();
    }
}
