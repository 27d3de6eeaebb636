/*
 * Loads three lists of talks for one user's profile: a single main talk, owner talks and group
 * talks. Each list is pushed to the view between its start-loading and finish-loading callbacks.
 * Callers set the user with setUserId, supply the totals with setTalkCount, call fetchTalks for
 * the first page, and then call the paging methods for more. Each list has its own offset, which
 * grows by the number of items received, and paging stops once the offset reaches the supplied
 * total. Every request's subscription is added to the inherited composite subscription.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.presenters.views.ProfileTalkListView;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;

public class ProfileTalkListPresenter extends BasePresenter<ProfileTalkListView>{

    /**
     * Page size for owner talks after the first page; fetchTalks itself asks for only one owner
     * talk.
     */
    private static final int OWNER_TALKS_LIMIT = 10;

    private String mUserId;
    /**
     * The totals come from setTalkCount. A total of zero or less skips that list in fetchTalks and
     * blocks paging for it. The offsets count the items already received for the current user.
     */
    private int mMainTalkCount = 0;
    private int mOwnerTalkCount = 0;
    private int mGroupTalkCount = 0;
    private int mOwnerTalkOffset = 0;
    private int mGroupTalkOffset = 0;

    private UserModelHandler mUserModelHandler;

    public ProfileTalkListPresenter(Context context, ProfileTalkListView view) {
        super(context, view);
        mUserModelHandler = new UserModelHandler(context);
    }

    /**
     * Switching user resets every total and offset to zero, so totals must be supplied again with
     * setTalkCount before fetchTalks loads anything. Lists that arrive later for the previous user
     * are not delivered, because of the sameUser checks.
     */
    public void setUserId(String userId){
        mUserId = userId;
        mMainTalkCount = 0;
        mOwnerTalkCount = 0;
        mGroupTalkCount = 0;
        mOwnerTalkOffset = 0;
        mGroupTalkOffset = 0;
    }

    public void setTalkCount(int mainTalkCount, int ownerTalkCount, int groupTalkCount) {
        mMainTalkCount = mainTalkCount;
        mOwnerTalkCount = ownerTalkCount;
        mGroupTalkCount = groupTalkCount;
    }

    /**
     * Requests each list whose total is positive, starting from its current offset. Group talks
     * use ApplicationConst.LIST_LIMIT, while owner talks ask for a single item here.
     */
    public void fetchTalks(){
        if(mMainTalkCount > 0) {
            fetchMainTalk(mUserId);
        }
        if(mOwnerTalkCount > 0) {
            fetchOwnerTalks(mUserId, mOwnerTalkOffset, 1);
        }
        if(mGroupTalkCount > 0) {
            fetchGroupTalks(mUserId, mGroupTalkOffset, ApplicationConst.LIST_LIMIT);
        }
    }

    /**
     * Example: the total is 25 and the first fetch returned one item, so the offset is 1.
     * Successive calls then request 10 items from 1, then from 11, then from 21. Once the offset
     * reaches 25, further calls return without a request. An empty page leaves the offset where it
     * is.
     */
    public void doPagingForOwnerTalks() {
        if(mOwnerTalkOffset >= mOwnerTalkCount) {
            return;
        }

        fetchOwnerTalks(mUserId, mOwnerTalkOffset, OWNER_TALKS_LIMIT);
    }

    public void doPagingForGroupTalks() {
        if(mGroupTalkOffset >= mGroupTalkCount) {
            return;
        }

        fetchGroupTalks(mUserId, mGroupTalkOffset, ApplicationConst.LIST_LIMIT);
    }

    private void fetchMainTalk(String userId) {
        mView.onStartMainTalkLoading();
        mCompositeSubscription.add(mUserModelHandler.requestMainTalk(userId)
                .subscribe(
                        new CrashlyticsObserver<NGGTalk>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // Null tells the view the main talk failed to load. Finish is
                                // still signalled, so every start callback is matched by a finish
                                // callback while the view is attached.
                                if (mView != null) {
                                    mView.onLoadMainTalks(null);
                                    mView.onFinishMainTalkLoading();
                                }
                            }

                            @Override
                            public void onNext(NGGTalk nggTalk) {
                                super.onNext(nggTalk);
                                if (mView != null) {
                                    mView.onLoadMainTalks(nggTalk);
                                    mView.onFinishMainTalkLoading();
                                }
                            }
                        }
                ));
    }

    /**
     * userId is captured so that a response can be checked against whichever user is current when
     * it arrives.
     */
    private void fetchOwnerTalks(final String userId, int offset, int limit) {
        mView.onStartOwnerTalkLoading();
        mCompositeSubscription.add(mUserModelHandler.requestOwnerTalk(userId, offset, limit)
                .subscribe(
                        new CrashlyticsObserver<List<NGGTalk>>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // Errors deliver null without the sameUser check and leave the
                                // offset unchanged, so the next paging call requests the same page
                                // again.
                                if (mView != null) {
                                    mView.onLoadOwnerTalks(null);
                                    mView.onFinishOwnerTalkLoading();
                                }
                            }

                            @Override
                            public void onNext(List<NGGTalk> nggTalks) {
                                super.onNext(nggTalks);
                                if (mView != null) {
                                    // If setUserId changed the user while the request was in
                                    // flight, the list is not delivered and the offset is left
                                    // alone, but finish loading is still reported.
                                    boolean sameUser = TextUtils.equals(userId, mUserId);
                                    if (sameUser) mView.onLoadOwnerTalks(nggTalks);
                                    if (sameUser && nggTalks != null) {
                                        // Advances by the number of items actually returned rather
                                        // than by limit, so a short page keeps the offset equal to
                                        // the true count received.
                                        mOwnerTalkOffset = mOwnerTalkOffset + nggTalks.size();
                                    }
                                    mView.onFinishOwnerTalkLoading();
                                }
                            }
                        }
                ));
    }

    /**
     * Same flow as fetchOwnerTalks, but for group talks, updating mGroupTalkOffset.
     */
    private void fetchGroupTalks(final String userId, int offset, int limit) {
        mView.onStartGroupTalkLoading();
        mCompositeSubscription.add(mUserModelHandler.requestGroupTalk(userId, offset, limit)
                .subscribe(
                        new CrashlyticsObserver<List<NGGTalk>>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                if (mView != null) {
                                    mView.onLoadGroupTalks(null);
                                    mView.onFinishGroupTalkLoading();
                                }
                            }

                            @Override
                            public void onNext(List<NGGTalk> nggTalks) {
                                super.onNext(nggTalks);
                                if (mView != null) {
                                    boolean sameUser = TextUtils.equals(userId, mUserId);
                                    if (sameUser) mView.onLoadGroupTalks(nggTalks);
                                    if (sameUser && nggTalks != null) {
                                        mGroupTalkOffset = mGroupTalkOffset + nggTalks.size();
                                    }
                                    mView.onFinishGroupTalkLoading();
                                }
                            }
                        }
                ));
    }

}
