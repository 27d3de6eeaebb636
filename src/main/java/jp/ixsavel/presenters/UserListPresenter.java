/*
 * Pages through a user's follower or followee list using a cursor returned with each page. init
 * chooses the list and the user. fetchUsers requests one page of ApplicationConst.LIST_LIMIT
 * entries starting at mCurrentCursorId, and each successful response stores the next cursor for
 * doPaging. The view is told when loading starts and finishes. It gets onNoData only when the
 * first page is empty with no next cursor, or when a request fails before any cursor is held.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import java.util.List;

import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.presenters.views.UserListView;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;

import rx.Subscription;

/**
 * フォロワー、フォロー一覧のPresenter
 */
public class UserListPresenter extends BasePresenter<UserListView> {
    private UserModelHandler mUserModelHandler;
    /**
     * Cursor for the next page. It is null before the first response and afterwards holds whatever
     * the last response returned; an empty value stops doPaging.
     */
    private String mCurrentCursorId = null;
    /**
     * Chooses the follower list when true and the follow list when false. It is read on every
     * fetchUsers call.
     */
    private boolean mIsFollower;
    private String mUserId = null;

    public UserListPresenter(Context context, UserListView view) {
        super(context, view);

        mUserModelHandler = new UserModelHandler(context);
    }

    /**
     * Must be called before fetchUsers. If mUserId is still null, onStartLoading fires but no
     * request is sent, so onFinishLoading never follows.
     */
    public void init(boolean isFollower, @NonNull String userId) {
        mIsFollower = isFollower;
        mUserId = userId;
    }

    /**
     * The cursor is not reset here, so a repeated call continues from the stored cursor rather
     * than reloading the first page.
     */
    public void fetchUsers() {
        mView.onStartLoading();
        if (mIsFollower) {
            fetchFollowerUser(mUserId, mCurrentCursorId, ApplicationConst.LIST_LIMIT);
        } else {
            fetchFollowUser(mUserId, mCurrentCursorId, ApplicationConst.LIST_LIMIT);
        }
    }

    /**
     * 一覧ページング
     */
    public void doPaging() {
        // An empty cursor means no page has loaded yet or the last response returned no next
        // cursor, so no request is made.
        if (TextUtils.isEmpty(mCurrentCursorId)) {
            return;
        }
        fetchUsers();
    }

    /**
     * フォロー一覧を取得
     *
     * @param userId
     * @param cursor
     * @param limit
     */
    private void fetchFollowUser(String userId, String cursor, int limit) {
        if (userId != null) {
            Subscription subscription = mUserModelHandler.requestUserFollowList(userId, cursor, limit)
                    .subscribe(new CrashlyticsObserver<Pair<String, List<OldUser>>>() {
                        @Override
                        public void onNext(Pair<String, List<OldUser>> pair) {
                            super.onNext(pair);
                            if (mView != null) {
                                // Items are passed before the empty check, so the view also
                                // receives empty lists.
                                mView.onLoadItems(pair.second);
                                // For example, a first call (cursor null) that returns zero users
                                // and an empty next cursor triggers onNoData. A later empty page
                                // does not, because mCurrentCursorId is then non-empty.
                                if (pair.second.size() == 0 && TextUtils.isEmpty(mCurrentCursorId) && TextUtils.isEmpty(pair.first)) {
                                    // fetch第一回目でデータない場合
                                    mView.onNoData();

                                }
                                // The cursor is stored only after the check above, so the check
                                // still sees the cursor this request was made with.
                                mCurrentCursorId = pair.first;
                                mView.onFinishLoading();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            if (mView != null) {
                                // On error the cursor is left unchanged, so the next fetchUsers or
                                // doPaging requests the same page again.
                                if (TextUtils.isEmpty(mCurrentCursorId)) {
                                    // fetch第一回目でデータない場合のみ空のViewを表示する
                                    mView.onNoData();
                                }
                                mView.onFinishLoading();
                            }
                        }
                    });
            // A subscription is tracked only while the composite exists. Otherwise it runs
            // untracked.
            if (mCompositeSubscription != null) {
                mCompositeSubscription.add(subscription);
            }
        }
    }

    /**
     * フォロワー一覧を取得
     *
     * @param userId
     * @param cursor
     * @param limit
     */
    private void fetchFollowerUser(String userId, String cursor, int limit) {
        if (userId != null) {
            // Mirrors fetchFollowUser step for step, differing only in requesting the follower
            // list.
            Subscription subscription = mUserModelHandler.requestUserFollowerList(userId, cursor, limit)
                    .subscribe(new CrashlyticsObserver<Pair<String, List<OldUser>>>() {
                        @Override
                        public void onNext(Pair<String, List<OldUser>> pair) {
                            super.onNext(pair);
                            if (mView != null) {
                                mView.onLoadItems(pair.second);
                                // The same first-page rule applies: empty items, no prior cursor
                                // and no next cursor together trigger onNoData.
                                if (pair.second.size() == 0 && TextUtils.isEmpty(mCurrentCursorId) && TextUtils.isEmpty(pair.first)) {
                                    // fetch第一回目でデータない場合のみ空のViewを表示する
                                    mView.onNoData();

                                }
                                mCurrentCursorId = pair.first;
                                mView.onFinishLoading();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            if (mView != null) {
                                if (TextUtils.isEmpty(mCurrentCursorId)) {
                                    // fetch第一回目でデータない場合のみ空のViewを表示する
                                    mView.onNoData();
                                }
                                mView.onFinishLoading();

                            }
                        }
                    });
            if (mCompositeSubscription != null) {
                mCompositeSubscription.add(subscription);
            }
        }
    }
}
