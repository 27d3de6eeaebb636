/*
 * Connects the notification screen to three network model handlers, each built from the context
 * passed to the constructor. Each public method gets an Observable from one handler, runs it on
 * the IO scheduler, adds the subscription to mCompositeSubscription from the base class, and hands
 * the result to a NotificationsView callback. Marking a notice read chains into loadNotifications,
 * so the list is fetched again after the server accepts the read. The list and follow results
 * arrive on the main thread, while the talk lookup arrives on the IO scheduler.
 */
package jp.ixsavel.view.notification;

import android.content.Context;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.model.api.NoticeDto;
import jp.ixsavel.presenters.BasePresenter;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class NotificationsPresenter extends BasePresenter<NotificationsView> {

    /**
     * Created once in the constructor and reused by every request; none of the three is reassigned
     * later.
     */
    private TalkModelHandler mTalkModelHandler;
    private UserModelHandler mUserModelHandler;
    private CommonModelHandler mCommonModelHandler;

    public NotificationsPresenter(Context context, NotificationsView view) {
        super(context, view);
        mTalkModelHandler = new TalkModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
        mCommonModelHandler = new CommonModelHandler(context);
    }

    //通知メッセージ取得
    public void loadNotifications(){
        // This request hands its result back on the main thread, so onLoadNotifications may
        // touch views directly.
        Observable<List<NoticeDto>> observable = mCommonModelHandler.requestNotice();
        // Every request in this class goes into the same composite subscription, so the
        // presenter's requests are grouped together rather than tracked one by one.
        mCompositeSubscription.add(observable
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<List<NoticeDto>>(){
                    @Override
                    public void onNext(List<NoticeDto> response) {
                        ((NotificationsView)mView).onLoadNotifications(response);
                    }
                }));
    }

    // 既読通知
    public void readNotification(int noticeId){
        // Once the server has marked the notice read, the list is reloaded to show it.
        Observable<Void> observable = mCommonModelHandler.requestNoticeRead(noticeId);
        mCompositeSubscription.add(observable
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .subscribe(new CrashlyticsObserver<Void>() {
                    @Override
                    public void onNext(Void response) {
                        // This runs on the IO scheduler, but loadNotifications moves its own
                        // result to the main thread, so the reload needs no extra thread switch
                        // here.
                        loadNotifications();
                    }
                }));
    }

    //トーク取得、トーク画面へ遷移
    public void openTalk(final String talkId) {
        Observable<NGGTalk> observable = mTalkModelHandler.getTalkWithObservable(talkId);
        mCompositeSubscription.add(observable
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    // Because observeOn uses the IO scheduler, onOpenTalk is called off the main
                    // thread, so the view has to move any UI work in it to the main thread itself.
                    @Override
                    public void onNext(NGGTalk nggTalk) {
                        ((NotificationsView) mView).onOpenTalk(nggTalk);
                    }
                }));
    }

    //フォロー
    public void followUser(String mUserId){
        Observable<NGGUser> observable = mUserModelHandler.requestUserFollow(mUserId, null);
        mCompositeSubscription.add(observable
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<NGGUser>() {
                    // Runs on the main thread, so onFollowUser may touch views directly.
                    @Override
                    public void onNext(NGGUser user) {
                        ((NotificationsView) mView).onFollowUser();
                    }

                    // This empty onError replaces the base observer's error handling, so a failed
                    // follow reaches neither that handling nor the view.
                    @Override
                    public void onError(Throwable e) {

                    }
                }));
    }

    //フォロー解除
    public void unFollowUser(String mUserId){
        final Observable<NGGUser> observable = mUserModelHandler.requestUserFollowRemove(mUserId);
        mCompositeSubscription.add(observable
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<NGGUser>() {
                    @Override
                    public void onNext(NGGUser user) {
                        ((NotificationsView) mView).onUnFollowUser();
                    }

                    // As with follow, a failed unfollow is ignored here, and onUnFollowUser is
                    // only called after a successful response.
                    @Override
                    public void onError(Throwable e) {

                    }
                }));
    }

}
