/*
 * Drives the talk edit screen. It creates a talk, edits an existing talk's title, detail and
 * image, adds a member and then edits, leaves a talk, or closes one. Methods that act on an
 * existing talk take its id from mTalk, so setTalk must be called before submitTalkEdit,
 * addTalkMember, exitTalk or closeTalk. Each request subscribes with a plain Observer and reports
 * either a success callback or onEditError to the view. When the returned talk is not null, it
 * also posts a TalkCreateEvent or TalkInfoChangedEvent on the shared event bus. All subscriptions
 * are added to the inherited mCompositeSubscription.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.presenters.views.ITalkEditView;
import jp.ixsavel.reset.model.event.TalkCreateEvent;
import jp.ixsavel.reset.model.event.TalkInfoChangedEvent;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.StringUtil;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * トークの編集画面のPresenter
 */
public class TalkEditPresenter extends BasePresenter<ITalkEditView> {
    private TalkModelHandler mTalkModelHandler;
    private UserModelHandler mUserModelHandler;
    /**
     * Holds the talk being edited. It is set by setTalk and read for its id by the edit,
     * member-add, exit and close requests, which dereference it without a null check.
     */
    private NGGTalk mTalk;

    public TalkEditPresenter(Context context, ITalkEditView view) {
        super(context, view);

        mTalkModelHandler = new TalkModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
    }

    public void setTalk(NGGTalk talk) {
        mTalk = talk;
    }

    /**
     * Loads the current user asynchronously and switches to the Android main thread before calling
     * the view. A failure is logged and shown as onEditError, the same callback the edit requests
     * use.
     */
    public void getCurrentUser() {
        mCompositeSubscription.add(mUserModelHandler.getCurrentUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NGGUser>() {
                    @Override
                    public void onCompleted() {
                        // Do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                        mView.onEditError();
                    }

                    @Override
                    public void onNext(NGGUser user) {
                        mView.onLoadCurrentUser(user);
                    }
                }));
    }

    /**
     * Synchronous counterpart to getCurrentUser that returns the handler's login user directly
     * instead of going through the view.
     */
    public NGGUser getLoginUser() {
        return mUserModelHandler.getLoginUser();
    }

    public void createTalk(List<String> userIds, String title, String detail, Uri imageUri) {
        // The member id list is joined into one delimited string before the register request, so
        // the handler never sees the list itself.
        String userIdsStr = StringUtil.delimitCollection(userIds);

        mCompositeSubscription.add(mTalkModelHandler
                .requestTalkRegister(userIdsStr, title, detail, imageUri)
                .subscribe(new Observer<NGGTalk>() {
                    @Override
                    public void onCompleted() {
                        // do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                        mView.onEditError();
                    }

                    @Override
                    public void onNext(NGGTalk talk) {
                        // The view is notified even when talk is null. Only the TalkCreateEvent
                        // post is skipped in that case.
                        mView.onCreateTalkSuccess(talk);
                        // トーク更新イベント
                        if (talk != null) {
                            BusProvider.getInstance().post(new TalkCreateEvent(talk.getTalkId()));
                        }
                    }
                }));
    }

    public void submitTalkEdit(final String title,
                               final String detail,
                               final Uri imageUri,
                               final boolean isDeleteImg) {
        // The request is keyed on mTalk's id, so this only works after setTalk.
        mCompositeSubscription.add(mTalkModelHandler.requestTalkEdit(mTalk.getTalkId(), title, detail, imageUri,
                isDeleteImg)
                .subscribe(new Observer<NGGTalk>() {
                    @Override
                    public void onCompleted() {
                        // do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        // This handler reports onEditError without passing the throwable to
                        // LogUtil.me.
                        mView.onEditError();
                    }

                    @Override
                    public void onNext(NGGTalk talk) {
                        // The image at imageUri is handed to CommonUtils.removeImage only after a
                        // successful edit, before the view is told. On error the image is left
                        // untouched.
                        CommonUtils.removeImage(mContext, imageUri);
                        mView.onEditTalkSuccess(talk);
                        // トーク更新イベント
                        if (talk != null) {
                            BusProvider.getInstance().post(new TalkInfoChangedEvent(talk.getTalkId()));
                        }
                    }
                }));
    }

    /**
     * 最初にメンバーを追加してから、トークのタイトル、詳細を同時に変更
     *
     * @param userId
     * @param title
     * @param detail
     * @param imageUri
     * @param isDeleteImg
     */
    public void addTalkMember(String userId,
                              final String title,
                              final String detail,
                              final Uri imageUri,
                              final boolean isDeleteImg) {
        // The member add runs first, and flatMap starts the edit only once it emits. The talk it
        // emits is ignored, and the edit is keyed on mTalk's id again. If the add fails, the edit
        // never starts and the chain ends in onError.
        mCompositeSubscription.add(mTalkModelHandler.requestTalkMemberAdd(mTalk.getTalkId(), userId)
                .flatMap(new Func1<NGGTalk, Observable<NGGTalk>>() {
                    @Override
                    public Observable<NGGTalk> call(NGGTalk talk) {
                        return mTalkModelHandler.requestTalkEdit(mTalk.getTalkId(), title, detail, imageUri,
                                isDeleteImg);
                    }
                })
                .subscribe(new Observer<NGGTalk>() {
                    @Override
                    public void onCompleted() {
                        // do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                        mView.onEditError();
                    }

                    @Override
                    public void onNext(NGGTalk talk) {
                        // Reaching here means both the add and the edit succeeded. The view gets
                        // no talk object, only the success signal.
                        mView.onAddMemberSuccess();
                        // トーク更新イベント
                        if (talk != null) {
                            BusProvider.getInstance().post(new TalkInfoChangedEvent(talk.getTalkId()));
                        }
                    }
                }));
    }

    public void exitTalk() {
        // Leaves mTalk's talk. On success the view hears onExitTalkSuccess, and an update event is
        // posted for the returned talk's id.
        mCompositeSubscription.add(mTalkModelHandler.requestTalkMemberExit(mTalk.getTalkId())
                .subscribe(new Observer<NGGTalk>() {
                    @Override
                    public void onCompleted() {
                        // do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                        mView.onEditError();
                    }

                    @Override
                    public void onNext(NGGTalk talk) {
                        mView.onExitTalkSuccess();
                        // トーク更新イベント
                        if (talk != null) {
                            BusProvider.getInstance().post(new TalkInfoChangedEvent(talk.getTalkId()));
                        }
                    }
                }));
    }

    public void closeTalk() {
        // Closes mTalk's talk. It follows the same success, event and error pattern as exitTalk.
        mCompositeSubscription.add(mTalkModelHandler.requestTalkClose(mTalk.getTalkId())
                .subscribe(new Observer<NGGTalk>() {
                    @Override
                    public void onCompleted() {
                        // do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                        mView.onEditError();
                    }

                    @Override
                    public void onNext(NGGTalk talk) {
                        mView.onCloseTalkSuccess();
                        // トーク更新イベント
                        if (talk != null) {
                            BusProvider.getInstance().post(new TalkInfoChangedEvent(talk.getTalkId()));
                        }
                    }
                }));
    }
}
