package jp.ixsavel.presenters;

import android.content.Context;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.ConversationApi;
import jp.ixsavel.data.api.excepotion.ApiError;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.UnreadCount;
import jp.ixsavel.data.model.response.TalkCustomGlobalSetting;
import jp.ixsavel.model.api.TabDto;
import jp.ixsavel.presenters.views.IMainView;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.fragment.talk.HomeFragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Presenter for the main screen: user setting and tabs, unread counters, member talks for the
 * quick-post button and the talk-customize popup.
 */
public class MainViewPresenter extends BasePresenter<IMainView> {

    /**
     * トークから戻ってきた時、閉じるアニメーションが終わってからハイライトする
     */
    private static final long HIGHLIGHT_DELAY = 300L;

    private CommonModelHandler mCommonModelHandler;
    private UserModelHandler mUserModelHandler;
    private TalkModelHandler mTalkModelHandler;

    /**
     * The activity asks for the setting in onCreate and again in onResume until the tabs exist, so
     * a request still running is not started twice.
     */
    private Subscription mUserSettingSubscription;

    public MainViewPresenter(Context context, IMainView view) {
        super(context, view);
        mCommonModelHandler = new CommonModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
        mTalkModelHandler = new TalkModelHandler(context);
    }

    /**
     * ユーザー設定を取得し、その後タブを読み込む
     */
    public void loadUserSetting() {
        if (mUserSettingSubscription != null && !mUserSettingSubscription.isUnsubscribed()) {
            return;
        }
        // トークの着せかえ設定: the handler saves it to the app settings, where the screens read it
        mCompositeSubscription.add(mCommonModelHandler.getTalkCustomGlobalSetting()
                .subscribe(new CrashlyticsObserver<TalkCustomGlobalSetting>() { }));
        mUserSettingSubscription = mUserModelHandler.requestUserSettingInfo()
                .subscribe(new CrashlyticsObserver<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The tabs do not depend on the setting, so they are loaded anyway.
                        loadTabs();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        super.onNext(aVoid);
                        mView.onLoadUserSetting();
                        loadTabs();
                    }
                });
        mCompositeSubscription.add(mUserSettingSubscription);
    }

    private void loadTabs() {
        mCompositeSubscription.add(mCommonModelHandler.requestPublishedTabs()
                .subscribe(new CrashlyticsObserver<List<TabDto>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Home is shown even when the published tabs cannot be read.
                        mView.onLoadTabs(null);
                    }

                    @Override
                    public void onNext(List<TabDto> tabs) {
                        super.onNext(tabs);
                        mView.onLoadTabs(tabs);
                    }
                }));
    }

    /**
     * お知らせの未読件数
     */
    public void loadNotificationUnreadCount() {
        mCompositeSubscription.add(mCommonModelHandler.requestNoticeBadge()
                .subscribe(new CrashlyticsObserver<Integer>() {
                    @Override
                    public void onNext(Integer count) {
                        super.onNext(count);
                        mView.onLoadUnreadNotiCount(count);
                    }
                }));
    }

    /**
     * DMの未読件数
     */
    public void loadDirectMessageUnreadCount() {
        mCompositeSubscription.add(ApiClient.getClient(mContext).getRetrofit()
                .create(ConversationApi.class)
                .getUnreadCount()
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<UnreadCount>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof ApiError) {
                            mView.onError((ApiError) e);
                        } else {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(ApiResponse<UnreadCount> response) {
                        mView.onLoadUnreadDmCount(response != null && response.data != null ? response.data.count : null);
                    }
                }));
    }

    /**
     * 投稿できる(メンバーである)トークの一覧
     */
    public void loadMemberTalkList() {
        mCompositeSubscription.add(mTalkModelHandler.getMemberTalkList()
                .subscribe(new CrashlyticsObserver<List<NGGTalk>>() {
                    @Override
                    public void onNext(List<NGGTalk> talks) {
                        super.onNext(talks);
                        mView.onLoadMemberTalkList(talks);
                    }
                }));
    }

    /**
     * トークから戻ってきた行をハイライトする。
     * A row that had to be scrolled to is also highlighted by the fragment's own scroll callback;
     * this covers the row that was already on screen.
     */
    public void highlightItem(final HomeFragment homeFragment, final int position) {
        mCompositeSubscription.add(Observable.timer(HIGHLIGHT_DELAY, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        super.onNext(aLong);
                        homeFragment.highlight(position);
                    }
                }));
    }

    /**
     * トークカスタマイズのポップアップから、自分のメイントークを開く
     */
    public void openMainTalkWithTalkCustom() {
        mCompositeSubscription.add(mUserModelHandler.requestMainTalk(UserUtil.loadLoginUserId(mContext))
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    @Override
                    public void onNext(NGGTalk talk) {
                        super.onNext(talk);
                        if (talk != null) {
                            BaseTimeLineActivity.launchActivity(mContext, talk, "mytalk");
                        }
                    }
                }));
    }
}
