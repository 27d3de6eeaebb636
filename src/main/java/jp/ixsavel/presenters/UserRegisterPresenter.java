/*
 * Registers a new account from a name, a detail, an optional image and a talk-id string through
 * AccountModelHandler, and passes the emitted talk or the error to the view.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.net.Uri;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.presenters.views.UserRegisterView;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.CommonUtils;

/**
 * USERはじめ時のPresenter
 */
public class UserRegisterPresenter extends BasePresenter<UserRegisterView> {
    private AccountModelHandler mAccountModelHandler;

    public UserRegisterPresenter(Context context, UserRegisterView view) {
        super(context, view);

        mAccountModelHandler = new AccountModelHandler(context);
    }

    /**
     * USERはじめ
     *
     * @param name
     * @param detail
     * @param imageUri
     * @param talkIds
     */
    public void accountRegister(final String name, final String detail, final Uri imageUri, String talkIds) {
        // On success the local image at imageUri goes to CommonUtils.removeImage before
        // onRegisterSuccess. On failure the image is left in place.
        mCompositeSubscription
                .add(mAccountModelHandler.requestAccountRegister(name, detail, imageUri, talkIds)
                        .subscribe(
                                new CrashlyticsObserver<NGGTalk>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        // This override does not call super.onError, so
                                        // CrashlyticsObserver's own error handling is skipped and
                                        // only the view sees the throwable.
                                        mView.onRegisterError(e);
                                    }

                                    @Override
                                    public void onNext(NGGTalk initTalks) {
                                        CommonUtils.removeImage(mContext, imageUri);
                                        mView.onRegisterSuccess(initTalks);
                                    }
                                }
                        ));

    }
}
