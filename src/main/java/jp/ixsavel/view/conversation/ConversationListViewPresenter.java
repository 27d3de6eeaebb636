/*
 * Drives the conversation list screen: it loads conversation pages, friends, followers and the
 * conversation setting, and reports each result or error to the ConversationListView held in
 * mView. Conversation pages come from mConversationModelHandler, and a failed network fetch falls
 * back to cached conversations through getConversationListFromCache. getConversationList has to
 * run before loadMoreConversationList, which reads nextPaging from the response the first call
 * stores. Friend listing and user search share mNextSearchPaging, so searchMoreFriends continues
 * from whichever of those calls last saw another page. Friend, follower and setting calls are
 * built from mRetrofit, run on the IO scheduler and deliver on the main thread.
 */
package jp.ixsavel.view.conversation;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.ixsavel.dao.NGGConversation;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.FollowApi;
import jp.ixsavel.data.api.SettingApi;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.CacheListResponse;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ConversationStatus;
import jp.ixsavel.data.model.ListResponse;
import jp.ixsavel.data.model.Paging;
import jp.ixsavel.data.model.User;
import jp.ixsavel.data.model.request.AppSettingBody;
import jp.ixsavel.data.model.request.type.UserInfo;
import jp.ixsavel.data.model.response.AppSettingStatus;
import jp.ixsavel.data.modelhandler.ConversationModelHandler;
import jp.ixsavel.presenters.BasePresenter;
import jp.ixsavel.reset.model.event.FollowerFollowEvent;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;

import retrofit2.Retrofit;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ConversationListViewPresenter extends BasePresenter<ConversationListView> {

    private ConversationModelHandler mConversationModelHandler;
    private UserModelHandler mUserModelHandler;
    /**
     * Latest conversation page received; loadMoreConversationList takes its nextPaging offset, and
     * a null value blocks loading more.
     */
    private ListResponse<Conversation> mConversationListResponse;
    /**
     * Paging for the next friend or search page, shared by getFriendsList, loadMoreFriends,
     * searchUser and searchMoreFriends.
     */
    private Paging mNextSearchPaging;
    /**
     * Guards against overlapping load-more requests. It is set before the request and cleared in
     * onNext and onError.
     */
    private boolean mIsNextLoading = false;
    private Retrofit mRetrofit;

    /**
     * Builds both model handlers and takes the Retrofit instance from ApiClient, from which each
     * API interface is created per call.
     */
    public ConversationListViewPresenter(Context context, ConversationListView view) {
        super(context, view);
        mUserModelHandler = new UserModelHandler(context);
        mConversationModelHandler = new ConversationModelHandler(context);
        mRetrofit = ApiClient.getClient(context).getRetrofit();
    }

    /**
     * Asks the model handler to start a conversation with userId and passes the resulting
     * Conversation to the view, or the error.
     */
    public void startConversation(String userId) {
        mCompositeSubscription.add(mConversationModelHandler.startConversation(userId).subscribe(new Subscriber<Conversation>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                mView.onError(e);
            }

            @Override
            public void onNext(Conversation conversation) {
                mView.onStartedConversation(conversation);
            }
        }));
    }

    /**
     * Loads the first page of conversations (LIST_LIMIT items from offset 0) from the model
     * handler.
     */
    public void getConversationList() {
        // On a failed fetch this step logs the error and shows cached conversations from offset 0,
        // so the screen still has content offline.
        mCompositeSubscription.add(mConversationModelHandler.getConversationList(ApplicationConst.LIST_LIMIT, 0L).doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
                getConversationListFromCache(0);
            }
        }).subscribe(new Subscriber<ListResponse<Conversation>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(ListResponse<Conversation> response) {
                // A null response leaves mConversationListResponse and the view unchanged.
                if (response == null) {
                    return;
                }
                // Stored so loadMoreConversationList can continue from response.nextPaging.
                mConversationListResponse = response;
                mView.onLoadConversationList(response.list, response.hasNext);
            }
        }));
    }

    /**
     * Fetches the page after the stored one and appends it in the view. It does nothing while a
     * load is running, before any page is stored, or when the stored page has no nextPaging.
     */
    public void loadMoreConversationList() {
        if (mIsNextLoading || mConversationListResponse == null || mConversationListResponse.nextPaging == null) {
            return;
        }

        mIsNextLoading = true;
        // For example, if the stored page's nextPaging.offset is 20, this asks for LIST_LIMIT
        // items from offset 20.
        mCompositeSubscription.add(mConversationModelHandler.getConversationList(ApplicationConst.LIST_LIMIT, mConversationListResponse.nextPaging.offset).doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
                getConversationListFromCache(0);
            }
        }).subscribe(new Subscriber<ListResponse<Conversation>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // mIsNextLoading is reset here, so a failure does not block further load-more calls.
                mIsNextLoading = false;
                // On failure the view gets cached conversations from offset 0, not from the paging
                // offset.
                getConversationListFromCache(0);
            }

            @Override
            public void onNext(ListResponse<Conversation> response) {
                mIsNextLoading = false;
                // Replacing the stored page moves the paging forward, so the next call uses this
                // page's nextPaging.
                mConversationListResponse = response;
                mView.onLoadMoreConversationList(response.list, response.hasNext);
            }
        }));
    }

    /**
     * Loads cached conversations from offset on the IO scheduler and hands the list and its
     * hasNext flag to the view on the main thread; errors go to CrashlyticsObserver and then to
     * the view.
     */
    private void getConversationListFromCache(int offset) {
        Subscription subscription = mConversationModelHandler.loadConversationsFromCache(offset)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<CacheListResponse<NGGConversation>>(){

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The view gets the original cause, which also goes to super.onError.
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(CacheListResponse<NGGConversation> nggConversationCacheListResponse) {
                        super.onNext(nggConversationCacheListResponse);
                        mView.onLoadFromCache(nggConversationCacheListResponse.list, nggConversationCacheListResponse.hasNext);
                    }
                });
        // Kept in mCompositeSubscription like the presenter's other subscriptions.
        mCompositeSubscription.add(subscription);
    }

    public void hideConversation(String userId, Long conversationId) {
        // Passing false as the status hides the conversation; the view only learns that it
        // succeeded, with no data.
        mConversationModelHandler.updateConversationStatus(userId, conversationId, false).subscribe(new Subscriber<ConversationStatus>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                mView.onError(e);
            }

            @Override
            public void onNext(ConversationStatus response) {
                mView.onHideConversation();
            }
        });
    }

    /**
     * Fetches one page of friends matching query from offset, asking for both conversation-related
     * user info fields, then caches the users and hands the page to the view.
     */
    public void getFriendsList(String query, Long offset) {
        List<String> userInfoTypes = Arrays.asList(UserInfo.DM_CONVERSATION.name(), UserInfo.ENABLE_DM_CONVERSATION.name());
        mCompositeSubscription.add(mRetrofit.create(FollowApi.class).getFriendList(userInfoTypes, query, ApplicationConst.LIST_LIMIT, offset)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<ListResponse<User>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(ApiResponse<ListResponse<User>> response) {
                        // mNextSearchPaging changes only when another page exists; on the last
                        // page it keeps its previous value.
                        if (response.data.hasNext) {
                            mNextSearchPaging = response.data.nextPaging;
                        }
                        // Users are cached through mUserModelHandler before the view sees them;
                        // loadMoreFriends and the search methods do not cache.
                        mUserModelHandler.cacheV4User(response.data.list);
                        mView.onLoadFriends(response.data);
                    }
                }));
    }

    /**
     * Fetches the next friend page from offset with no query and only the DM_CONVERSATION field.
     * Errors go only to CrashlyticsObserver, and the view is not told.
     */
    public void loadMoreFriends(Long offset) {
        List<String> userInfoTypes = Collections.singletonList(UserInfo.DM_CONVERSATION.name());
        mCompositeSubscription.add(mRetrofit.create(FollowApi.class).getFriendList(userInfoTypes, null, ApplicationConst.LIST_LIMIT, offset)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<ApiResponse<ListResponse<User>>>(){
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(ApiResponse<ListResponse<User>> response) {
                        super.onNext(response);

                        if (response.data.hasNext) {
                            mNextSearchPaging = response.data.nextPaging;
                        }
                        mView.onLoadMoreFriends(response.data);
                    }
                }));
    }

    /**
     * Reads the app setting status and passes its enableConversation flag to the view; errors are
     * ignored and the view gets no call.
     */
    public void getConversationSetting() {
        mCompositeSubscription.add(mRetrofit.create(SettingApi.class).getStatus()
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<AppSettingStatus>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ApiResponse<AppSettingStatus> response) {
                        mView.onLoadSetting(response.data.enableConversation);
                    }
                }));
    }

    public void turnOnConversation() {
        // The request body sets only enableConversation to true.
        AppSettingBody body = new AppSettingBody();
        body.enableConversation = true;
        mCompositeSubscription.add(mRetrofit.create(SettingApi.class).updateStatus(body)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<AppSettingStatus>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(ApiResponse<AppSettingStatus> response) {
                        // The view is told the update succeeded; the returned status is not passed
                        // on.
                        mView.onUpdateSetting();
                    }
                }));
    }

    /**
     * Loads up to 20 followers from offset 0, shuffles them and shows a few at random; errors are
     * ignored.
     */
    public void getFollower() {
        List<String> userInfoTypes = Collections.singletonList(UserInfo.ENABLE_DM_CONVERSATION.name());
        mCompositeSubscription.add(mRetrofit.create(FollowApi.class).getFollowerList(userInfoTypes, 20, 0L, false)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<ListResponse<User>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ApiResponse<ListResponse<User>> response) {
                        List<User> follower = response.data.list;
                        // Shuffles the response list in place, so the order differs on each call.
                        Collections.shuffle(follower);
                        // When there are more than three followers, the first four after the
                        // shuffle are shown. For example 10 followers give 4 random ones, and 3
                        // followers are shown as they are.
                        mView.onLoadFollower(follower.size() > 3 ? follower.subList(0, 4) : follower);
                    }
                }));
    }

    /**
     * Sends a follow request for the event's user and, on success, returns the same event to the
     * view so it can update that row.
     */
    public void follow(FollowerFollowEvent event) {
        mCompositeSubscription.add(mUserModelHandler.requestUserFollow(event.user.userId, null)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NGGUser>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(NGGUser nggUser) {
                        mView.onFollowSuccess(event);
                    }
                }));
    }

    /**
     * Starts a user search from offset 0, and the view shows the result through onSearchUser
     * rather than onLoadFriends.
     */
    public void searchUser(String text) {
        List<String> userInfoTypes = Arrays.asList(UserInfo.ENABLE_DM_CONVERSATION.name(), UserInfo.DM_CONVERSATION.name());
        mCompositeSubscription.add(mRetrofit.create(FollowApi.class).getFriendList(userInfoTypes, text, ApplicationConst.LIST_LIMIT, 0L)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<ListResponse<User>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(ApiResponse<ListResponse<User>> response) {
                        if (response.data.hasNext) {
                            mNextSearchPaging = response.data.nextPaging;
                        }
                        mView.onSearchUser(response.data);
                    }
                }));
    }

    /**
     * Continues the search with text from mNextSearchPaging.offset. It does nothing until a friend
     * or search call has seen a page with hasNext set.
     */
    public void searchMoreFriends(String text) {
        if (mNextSearchPaging == null) {
            return;
        }

        List<String> userInfoTypes = Arrays.asList(UserInfo.ENABLE_DM_CONVERSATION.name(), UserInfo.DM_CONVERSATION.name());
        mCompositeSubscription.add(mRetrofit.create(FollowApi.class).getFriendList(userInfoTypes, text, ApplicationConst.LIST_LIMIT, mNextSearchPaging.offset)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<ListResponse<User>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(ApiResponse<ListResponse<User>> response) {
                        // As in the other friend calls, the paging advances only while more pages
                        // exist, so a later call repeats the last known offset.
                        if (response.data.hasNext) {
                            mNextSearchPaging = response.data.nextPaging;
                        }
                        mView.onSearchMoreFriend(response.data);
                    }
                }));
    }
}
