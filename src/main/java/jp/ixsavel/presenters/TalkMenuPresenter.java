/*
 * Handles talk menu actions: turning notifications on or off, adding a talk to or removing it from
 * home, following or unfollowing a user, and reading a talk by code. Home removal first checks
 * whether the talk is the only one the owner follows. If it is, an alert asks for confirmation
 * before the request is sent. Successful home and follow changes post TalkInfoChangedEvent on the
 * event bus. Talk requests use CrashlyticsObserver, and user requests use a plain Observer
 * observed on the main thread. None of the error paths here call the view.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.presenters.views.TalkMenuView;
import jp.ixsavel.reset.model.event.TalkInfoChangedEvent;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.LogUtil;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class TalkMenuPresenter extends BasePresenter<TalkMenuView> {

    private TalkModelHandler mTalkModelHandler;
    private UserModelHandler mUserModelHandler;

    public TalkMenuPresenter(Context context, TalkMenuView view) {
        super(context, view);

        mTalkModelHandler = new TalkModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
    }

    /**
     * 通知をオンにする
     *
     * @param talkCode
     */
    public void turnOnNotification(String talkCode) {
        // Passes 1 as the setting value; turnOffNotification passes 0. The view's toggle is
        // updated only after the request emits.
        mCompositeSubscription.add(mTalkModelHandler.requestTalkSettingEdit(talkCode, 1)
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    @Override
                    public void onError(Throwable e) {
                        // The override only delegates to the superclass, so the view keeps its
                        // previous state on failure.
                        super.onError(e);
                    }

                    @Override
                    public void onNext(NGGTalk talk) {
                        mView.turnOnNotification();
                    }
                }));
    }

    /**
     * 通知をオフにする
     *
     * @param talkCode
     */
    public void turnOffNotification(String talkCode) {
        mCompositeSubscription.add(mTalkModelHandler.requestTalkSettingEdit(talkCode, 0)
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(NGGTalk talk) {
                        mView.turnOffNotification();
                    }
                }));
    }

    /**
     * トークをホーム追加する
     *
     * @param talkCode
     */
    public void doTalkFollow(String talkCode) {
        // There is no onError override, so a failure gets only CrashlyticsObserver's own handling
        // and the view is not told.
        mCompositeSubscription.add(mTalkModelHandler.requestTalkFollow(talkCode, "talk", "talk/info", null)
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    @Override
                    public void onNext(NGGTalk talk) {
                        mView.onAddHomeSuccess(talk);
                        // トーク更新イベント
                        if (talk != null) {
                            BusProvider.getInstance().post(new TalkInfoChangedEvent(talk.getTalkId()));
                        }
                    }
                }));
    }

    /**
     * ホーム解除を確認してから、ホーム解除
     *
     * @param context
     * @param talkCode
     * @param userCode
     */
    public void doTalkFollowRemove(Context context, final String talkCode, String userCode) {
        // This flag becomes true only when the owner's follow list has exactly one talk and that
        // talk's id equals talkCode. For example, a list holding just "abc" with talkCode "abc"
        // shows the alert. Two entries, an empty list or a null list skip it.
        boolean isOwnerOnlyTalk = false;
        List<NGGTalk> followTalkList = mTalkModelHandler.getFollowTalksForOwner(userCode);
        if (followTalkList != null && followTalkList.size() == 1) {
            NGGTalk talk = followTalkList.get(0);
            if (talk.getTalkId() != null && talk.getTalkId().equals(talkCode)) {
                isOwnerOnlyTalk = true;
            }
        }

        if (isOwnerOnlyTalk) {
            // The alert has an empty title. Confirming calls the private overload. Cancel gets a
            // null listener, so nothing is sent.
            AlertUtil.showAlert(context, "", context.getString(R.string.owner_unfollow_attention), context
                            .getString(R.string.label_common_un_follow),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This resolves to the private one-argument overload, not back into
                            // this method, so the check is not repeated.
                            doTalkFollowRemove(talkCode);
                        }
                    },
                    context.getString(R.string.cancel),
                    null
            );
        } else {
            doTalkFollowRemove(talkCode);
        }
    }

    /**
     * ホーム解除
     *
     * @param talkCode
     */
    private void doTalkFollowRemove(String talkCode) {
        // Sends the removal with no confirmation. Callers outside this class reach it only through
        // the three-argument method.
        mCompositeSubscription.add(mTalkModelHandler.requestTalkFollowRemove(talkCode)
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    @Override
                    public void onNext(NGGTalk talk) {
                        mView.onRemoveHomeSuccess(talk);
                        // トーク更新イベント
                        if (talk != null) {
                            BusProvider.getInstance().post(new TalkInfoChangedEvent(talk.getTalkId()));
                        }
                    }
                }));
    }

    public void userFollow(final String userId, final String talkCode) {
        // The user follow request receives both the user id and talkCode.
        mCompositeSubscription.add(mUserModelHandler.requestUserFollow(userId, talkCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NGGUser>() {
                    @Override
                    public void onCompleted() {
                        // Do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                    }

                    @Override
                    public void onNext(NGGUser user) {
                        // The view callback and the event use the caller's userId and talkCode,
                        // not the returned user, so they fire even if the user is null.
                        mView.onFollowSuccess(userId, talkCode);
                        // トーク更新イベント
                        BusProvider.getInstance().post(new TalkInfoChangedEvent(talkCode));
                    }
                }));
    }

    public void userUnFollow(final String userId, final String talkCode) {
        // Only userId is sent. talkCode is used solely for the view callback and the
        // TalkInfoChangedEvent.
        mCompositeSubscription.add(mUserModelHandler.requestUserFollowRemove(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NGGUser>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                    }

                    @Override
                    public void onNext(NGGUser ngguser) {
                        mView.onUnFollowSuccess(talkCode);
                        // トーク更新イベント
                        BusProvider.getInstance().post(new TalkInfoChangedEvent(talkCode));

                    }
                }));
    }

    public NGGTalk getTalk(String talkCode) {
        // A null or empty code returns null without querying the handler.
        if (TextUtils.isEmpty(talkCode)) {
            return null;
        }

        return mTalkModelHandler.getTalk(talkCode);
    }
}
