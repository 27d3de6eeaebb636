/*
 * Feeds the home screen with the user's own talks, talks from followed users, and up to three
 * avatar thumbnails of suggested friends. loadHomeTalk sets up two subscriptions. After the common
 * handler's gap request emits, the full home list is rebuilt, and each web-socket notice refreshes
 * only the user's own talk list. The full list pairs the user's talks with followed users' recent
 * talk history when that history observable exists. The view also receives a count of the followed
 * talks in the user's own list.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.SNSOldUser;
import jp.ixsavel.presenters.views.HomeView;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;

import rx.Observable;
import rx.functions.Func2;

public class HomePresenter extends BasePresenter<HomeView> {

    private TalkModelHandler mTalkModelHandler;
    private UserModelHandler mUserModelHandler;

    public HomePresenter(Context context, HomeView homeView) {
        super(context, homeView);
        mTalkModelHandler = new TalkModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
    }

    public void loadHomeTalk() {
        CommonModelHandler commonModelHandler = new CommonModelHandler(mContext);
        mCompositeSubscription.add(commonModelHandler.requestAllGap().subscribe(new CrashlyticsObserver<Void>() {
            @Override
            public void onNext(Void aVoid) {
                getHomeTalkList();
            }
        }));
        mCompositeSubscription.add(mTalkModelHandler.getWebSocketNoticeObservableWithoutInfo()
                        .subscribe(new CrashlyticsObserver<Void>() {
                            @Override
                            public void onNext(Void aVoid) {
                                getMyTalkList();
                            }
                        }));
    }

    public void getHomeTalkList() {
        // Declared with the raw Observable type; the zip below treats its items as List<NGGTalk>.
        // A null result falls through to the else branch, which sends only the user's own talks
        // and a null follow list.
        Observable followTalkObservable = mUserModelHandler.requestUserRecentTalkHistory();
        if (followTalkObservable != null) {
            // zip waits for one list from each source and pairs them. The view is updated inside
            // the zip function, so the observer adds nothing beyond its superclass. If either
            // source fails, no refresh happens.
            mCompositeSubscription.add(Observable.zip(mTalkModelHandler.getMyTalkDataList(), followTalkObservable, new Func2<List<NGGTalk>, List<NGGTalk>, Void>() {
                @Override
                public Void call(List<NGGTalk> myTalkList, List<NGGTalk> followTalkList) {
                    mView.onRefreshTalkList(myTalkList, getFollowTalkCount(myTalkList), followTalkList);
                    return null;
                }
            }).subscribe(new CrashlyticsObserver<Void>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                }

                @Override
                public void onNext(Void aVoid) {
                    super.onNext(aVoid);
                }
            }));
        } else {
            mCompositeSubscription.add(mTalkModelHandler.getMyTalkDataList().subscribe(new CrashlyticsObserver<List<NGGTalk>>() {
                @Override
                public void onNext(List<NGGTalk> myTalkList) {
                    mView.onRefreshTalkList(myTalkList, getFollowTalkCount(myTalkList), null);
                }
            }));
        }
    }

    /**
     * Counts the talks whose isFollow is true. For example, three talks with two followed gives 2,
     * and an empty list gives 0.
     */
    private int getFollowTalkCount(List<NGGTalk> myTalkList) {
        int count = 0;
        for(NGGTalk talk: myTalkList) {
            if (talk.isFollow()) count++;
        }
        return count;
    }

    /**
     * A lighter refresh used for web-socket notices. It refetches only the user's own talks and
     * passes them to onRefreshMyTalkList, without follow talks or the follow count.
     */
    private void getMyTalkList() {
        mCompositeSubscription.add(mTalkModelHandler.getMyTalkDataList()
                .subscribe(new CrashlyticsObserver<List<NGGTalk>>() {
                    @Override
                    public void onNext(List<NGGTalk> myTalkList) {
                        mView.onRefreshMyTalkList(myTalkList);
                    }
                }));
    }

    public void doReadAsTalk(@NonNull String talkId) {
        // The empty observer adds no view callback, so the result of marking the talk as read is
        // never reported.
        mCompositeSubscription.add(mTalkModelHandler.requestMarkAsReadTalk(talkId).subscribe(new CrashlyticsObserver<Object>() {}));
    }

    public void loadMaybeFriend() {
        mCompositeSubscription.add(Observable.zip(mUserModelHandler.requestRecommendFriends(), mUserModelHandler.requestRecommendUsers(), new Func2<List<SNSOldUser>, List<OldUser>, List<String>>() {
            @Override
            public List<String> call(List<SNSOldUser> snsUserList, List<OldUser> userList) {
                // Collects up to three thumbnails, taking SNS friends first and then other
                // recommended users. For example, one SNS friend and five users yield that friend
                // plus the first two users. Fewer sources give a shorter list, and null thumbnails
                // are added as they are.
                List<String> avatarList = new ArrayList<>();
                for(SNSOldUser user: snsUserList) {
                    avatarList.add(user.thumbnail);
                    if (avatarList.size() == 3) return avatarList;
                }
                for(OldUser user: userList) {
                    avatarList.add(user.thumbnail);
                    if (avatarList.size() == 3) return avatarList;
                }
                return avatarList;
            }
        }).subscribe(new CrashlyticsObserver<List<String>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(List<String> avatarList) {
                super.onNext(avatarList);
                // Reached only when both recommendation requests emit. An error in either request
                // skips this view call.
                mView.onLoadMaybeFriend(avatarList);
            }
        }));
    }

}
