/*
 * Wraps the user-related server endpoints and the local user cache behind RxJava 1 observables.
 * Nearly every request method chains setToken() into one UserApiClient call, subscribes on the IO
 * scheduler, passes errors to ApiErrorCheckFunction, converts the response on the IO scheduler,
 * and delivers the result on the Android main thread. Conversion either writes DTOs to the
 * database through CacheUtil and returns the stored entities, or saves the login user id and user
 * settings through UserUtil. Those saved values are what getCurrentUser, getLoginUser,
 * isEnableIdSearch and isSetBirthDayAndGender read back later. getCurrentUser runs
 * requestUserSettingInfo itself when nothing is stored yet.
 */
package jp.ixsavel.reset.model.net.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.growthpush.GrowthPush;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.dao.NGGv4User;
import jp.ixsavel.dao.NGGv4UserDao;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.CacheListResponse;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.data.model.User;
import jp.ixsavel.model.api.SNSOldUser;
import jp.ixsavel.model.api.UserSettingDto;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.PublicUrlInfoResponse;
import jp.ixsavel.model.response.RelationBlockRemoveResponse;
import jp.ixsavel.model.response.RelationBlockResponse;
import jp.ixsavel.model.response.TalkAllInfoResponse;
import jp.ixsavel.model.response.UserEditResponse;
import jp.ixsavel.model.response.UserFollowCountResponse;
import jp.ixsavel.model.response.UserGapResponse;
import jp.ixsavel.model.response.UserListResponse;
import jp.ixsavel.model.response.UserSettingEditResponse;
import jp.ixsavel.model.response.UserSettingResponse;
import jp.ixsavel.model.response.UserTalkCountResponse;
import jp.ixsavel.model.response.UserTalkCountV2Response;
import jp.ixsavel.model.response.UserTalkHistoryResponse;
import jp.ixsavel.model.response.common.CommonSNSUserListResponse;
import jp.ixsavel.model.response.common.CommonUserListResponse;
import jp.ixsavel.model.response.common.CommonUserResponse;
import jp.ixsavel.model.response.search.UserSearchResponse;
import jp.ixsavel.model.view.search.SearchUserResult;
import jp.ixsavel.reset.model.entities.cache.NGGUserHandle;
import jp.ixsavel.rx.functions.ApiErrorCheckFunction;
import jp.ixsavel.rx.observer.ReturnNoValueObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CacheUtil;
import jp.ixsavel.utils.GapVersionUtil;
import jp.ixsavel.utils.UserUtil;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * Keeps the typed UserApiClient that the base class was built with, so each request method can
 * call user endpoints without casting. Database work goes through the inherited mDatabaseManager,
 * and preference work through UserUtil, AppSettingUtil and GapVersionUtil with the inherited
 * mContext.
 */
public class UserModelHandler extends BaseModelHandler {

    /**
     * Retrofit instance taken from ApiClient.getClient(context) at construction; final, so it is
     * fixed for the life of this handler.
     */
    private final Retrofit mRetrofit;
    /**
     * Same object as the base class's api client, held with its concrete type; the constructor
     * sets it only after super has run.
     */
    private UserApiClient mUserApiClient;

    public UserModelHandler(@NonNull Context context) {
        // A fresh UserApiClient has to be created inline and handed to the base constructor,
        // because Java runs super before any field of this class can be assigned.
        super(context, new UserApiClient(context));
        mRetrofit = ApiClient.getClient(context).getRetrofit();
        // Reads back the client given to super and casts it so user endpoints can be called
        // directly; a ClassCastException here would mean getApiClient returned some other client.
        mUserApiClient = (UserApiClient) getApiClient();
    }

    /**
     * 現在のログインユーザー情報を取得します。<br>
     *
     * @return ログインユーザー情報
     */
    public Observable<NGGUser> getCurrentUser() {
        // Looks in the local cache first and only goes to the server when no user is stored for
        // the saved login id. On a hit it emits once and completes with no network call; on a miss
        // it runs requestUserSettingInfo, which caches the user and saves the login id, and then
        // reads the cache again. Results are delivered on the main thread, so callers can touch
        // views directly.
        return Observable.create(new Observable.OnSubscribe<NGGUser>() {
            @Override
            public void call(Subscriber<? super NGGUser> subscriber) {

                // Runs on the IO scheduler because of the subscribeOn below, so this database read
                // stays off the main thread.
                NGGUser user = getUser(UserUtil.loadLoginUserId(mContext));
                if (user != null) {
                    subscriber.onNext(user);
                    subscriber.onCompleted();
                } else {
                    // The holder exists before subscribing so the callbacks, which run later on
                    // the main thread because requestUserSettingInfo observes there, can reach it
                    // and release the inner subscription when it ends.
                    final SimpleSubscription simpleSubscription = new SimpleSubscription();
                    // requestUserSettingInfo emits after it has stored the user and the login id,
                    // which triggers onNext below; its failures arrive through onError and are
                    // forwarded unchanged.
                    simpleSubscription.set(requestUserSettingInfo()
                            .subscribe(new Observer<Void>() {
                                @Override
                                public void onCompleted() {
                                    // Completion of the settings request becomes completion of the
                                    // outer stream, after onNext has already delivered the re-read
                                    // user.
                                    simpleSubscription.unsubscribe();
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Errors from the settings request end the outer stream too,
                                    // including an IllegalStateException raised when saving the
                                    // settings JSON fails.
                                    simpleSubscription.unsubscribe();
                                    subscriber.onError(e);
                                }

                                @Override
                                public void onNext(Void aVoid) {
                                    // The user is re-read after requestUserSettingInfo has stored
                                    // it. It is then forwarded to the outer subscriber.
                                    NGGUser user = getUser(UserUtil.loadLoginUserId(mContext));
                                    // May forward null: if the settings response was null, nothing
                                    // was saved, so the lookup by the old login id can still find
                                    // no row, and that null reaches the subscriber.
                                    subscriber.onNext(user);
                                }
                            }));
                }

            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ログインユーザー情報を取得します。<br>
     *
     * @return ログインユーザー情報
     */
    public NGGUser getLoginUser() {
        // Synchronous cache read on the caller's thread, with no network fallback; getCurrentUser
        // treats a null from getUser as absent and refetches, which this method does not do.
        return getUser(UserUtil.loadLoginUserId(mContext));
    }

    /**
     * ユーザーのメイントークを取得します。<br>
     *
     * @param userId ユーザーID
     * @return メイントーク
     */
    @Nullable
    public Observable<NGGTalk> requestMainTalk(@Nullable final String userId) {
        // Fetches one user's main talk. Related source talks, posts, users and comments are
        // written to the cache first, then the talk itself, and the stored talk entity is emitted.
        // Null is emitted when the response or its talk is missing, or when the cache call returns
        // nothing.
        return setToken()
                .flatMap(new Func1<Void, Observable<TalkAllInfoResponse>>() {
                    @Override
                    public Observable<TalkAllInfoResponse> call(Void aVoid) {
                        // Runs only after setToken emits; when the chain is retried this call is
                        // made again with the same userId.
                        return mUserApiClient.userTalkMain(userId);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<TalkAllInfoResponse, NGGTalk>() {
                    @Override
                    public NGGTalk call(TalkAllInfoResponse response) {
                        // RxJava 1 allows null items, so a null body is passed on as a null talk
                        // rather than as an error.
                        if (response == null) {
                            return null;
                        }

                        // The four related collections are stored in a single call before the
                        // talk, so the talk row is written only after this data is in the cache.
                        CacheUtil.updateCacheDataWithDtos(
                                mDatabaseManager,
                                response.sourceTalks,
                                response.posts,
                                response.users,
                                response.comments);

                        if (response.talk != null) {
                            // The single talk is wrapped in a one-element list because the cache
                            // helper takes a list; its first returned entity is the stored talk.
                            List<NGGTalk> talks = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.talk));
                            if (talks != null && talks.size() > 0) {
                                return talks.get(0);
                            }
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーのオーナートークの一覧を取得します。<br>
     *
     * @param userId ユーザーID
     * @param offset 取得開始位置
     * @param limit 取得上限数
     * @return トーク一覧
     */
    @Nullable
    public Observable<List<NGGTalk>> requestOwnerTalk(@Nullable final String userId, final int offset, final int limit) {
        // Same flow as requestMainTalk but for one page of the user's own talks: offset and limit
        // go straight to the endpoint, related data is cached first, and the list of stored talk
        // entities is emitted.
        return setToken()
                .flatMap(new Func1<Void, Observable<TalkAllInfoResponse>>() {
                    @Override
                    public Observable<TalkAllInfoResponse> call(Void aVoid) {
                        return mUserApiClient.userTalkOwner(userId, offset, limit);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<TalkAllInfoResponse, List<NGGTalk>>() {
                    @Override
                    public List<NGGTalk> call(TalkAllInfoResponse response) {
                        if (response == null) {
                            return null;
                        }

                        CacheUtil.updateCacheDataWithDtos(
                                mDatabaseManager,
                                response.sourceTalks,
                                response.posts,
                                response.users,
                                response.comments);
                        // Emits whatever the cache helper returns for response.talks; only a null
                        // response turns into a null list.
                        return CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, response.talks);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーのグループの一覧を取得します。<br>
     *
     * @param userId ユーザーID
     * @param offset 取得開始位置
     * @param limit 取得上限数
     * @return トーク一覧
     */
    @Nullable
    public Observable<List<NGGTalk>> requestGroupTalk(@Nullable final String userId, final int offset, final int limit) {
        // Same pipeline as requestOwnerTalk against the group-talk endpoint; both use the
        // TalkAllInfoResponse shape, so the same caching steps apply.
        return setToken()
                .flatMap(new Func1<Void, Observable<TalkAllInfoResponse>>() {
                    @Override
                    public Observable<TalkAllInfoResponse> call(Void aVoid) {
                        return mUserApiClient.userTalkGroup(userId, offset, limit);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<TalkAllInfoResponse, List<NGGTalk>>() {
                    @Override
                    public List<NGGTalk> call(TalkAllInfoResponse response) {
                        if (response == null) {
                            return null;
                        }

                        CacheUtil.updateCacheDataWithDtos(
                                mDatabaseManager,
                                response.sourceTalks,
                                response.posts,
                                response.users,
                                response.comments);
                        return CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, response.talks);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーのトーク数を取得します。<br>
     *
     * @param userId ユーザーID
     * @return トーク数
     */
    @Nullable
    public Observable<UserTalkCountV2Response> requestTalkCountV2(@Nullable final String userId) {
        // Nothing is cached here; the count response goes through the usual token, error-check and
        // retry steps and is then delivered on the main thread.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserTalkCountV2Response>>() {
                    @Override
                    public Observable<UserTalkCountV2Response> call(Void aVoid) {
                        return mUserApiClient.userTalkCountV2(userId);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserTalkCountV2Response, UserTalkCountV2Response>() {
                    @Override
                    public UserTalkCountV2Response call(UserTalkCountV2Response response) {
                        // A null body stays null; otherwise the server object itself is emitted,
                        // not a copy or a cached entity.
                        if (response == null) {
                            return null;
                        }
                        return response;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * カバー画像を変更します。<br>
     *
     * @param imagePath カバー画像パス
     * @return ユーザーオブジェクト
     */
    @Nullable
    public Observable<NGGUser> requestUserSettingCoverImage(@NonNull final Uri imagePath) {
        // Uploads a new cover image and emits the cached copy of the returned user. This chain has
        // no retryWhen step, so a failure reaches the subscriber after ApiErrorCheckFunction
        // without being sent again.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserEditResponse>>() {
                    @Override
                    public Observable<UserEditResponse> call(Void aVoid) {
                        return mUserApiClient.userSettingCoverImage(imagePath);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .map(new Func1<UserEditResponse, NGGUser>() {
                    @Override
                    public NGGUser call(UserEditResponse response) {
                        if (response == null) {
                            return null;
                        }
                        // Caching response.user before returning it means callers get the database
                        // entity, the same type getCurrentUser and getLoginUser return.
                        List<NGGUser> users = CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.user));
                        if (users != null && users.size() > 0) {
                            return users.get(0);
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーのフレンドとフォロワーの数を取得します。<br>
     *
     * @param userId ユーザーID
     * @return フレンドとフォロワーの数
     */
    @Nullable
    public Observable<UserFollowCountResponse> requestUserFollowCount(@Nullable final String userId) {
        // Fetches the friend and follower counts and delivers the response on the main thread;
        // nothing is written to the cache.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserFollowCountResponse>>() {
                    @Override
                    public Observable<UserFollowCountResponse> call(Void aVoid) {
                        return mUserApiClient.userFollowCount(userId);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserFollowCountResponse, UserFollowCountResponse>() {
                    @Override
                    public UserFollowCountResponse call(UserFollowCountResponse response) {
                        if (response == null) {
                            return null;
                        }
                        return response;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーのフレンドの一覧を取得します。<br>
     *
     * @param userId ユーザーID
     * @param cursorId ページャーのカーソル
     * @param limit 取得上限数
     * @return フレンドの一覧
     */
    @Nullable
    public Observable<Pair<String, List<OldUser>>> requestUserFollowList(final String userId,
                                                                         @Nullable final String cursorId, final int limit) {
        // Cursor-paged: the first item of the emitted Pair is the cursor to pass back for the next
        // page, the second the users. Users arrive as OldUser DTOs and are not written to the
        // cache.
        return setToken()
                .flatMap(new Func1<Void, Observable<CommonUserListResponse>>() {
                    @Override
                    public Observable<CommonUserListResponse> call(Void aVoid) {
                        return mUserApiClient.userFollowList(userId, cursorId, limit);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<CommonUserListResponse, Pair<String, List<OldUser>>>() {
                    @Override
                    public Pair<String, List<OldUser>> call(CommonUserListResponse response) {
                        if (response == null) {
                            return null;
                        }
                        List<OldUser> users = new ArrayList<>();
                        // Example: a response with cursorId null and users null becomes Pair of an
                        // empty string and an empty list, so neither half is null unless the whole
                        // response was null.
                        String next = response.cursorId != null ? response.cursorId : "";
                        List<OldUser> userList = response.users != null ? response.users : users;
                        return new Pair<>(next, userList);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーのフォロワーの一覧を取得します。<br>
     *
     * @param userId ユーザーID
     * @param cursorId ページャーのカーソル
     * @param limit 取得上限数
     * @return フォロワーの一覧
     */
    @Nullable
    public Observable<Pair<String, List<OldUser>>> requestUserFollowerList(final String userId
            , @Nullable final String cursorId, final int limit) {
        // Mirror of requestUserFollowList against the follower endpoint, with the same cursor and
        // empty-list defaults and no caching.
        return setToken()
                .flatMap(new Func1<Void, Observable<CommonUserListResponse>>() {
                    @Override
                    public Observable<CommonUserListResponse> call(Void aVoid) {
                        return mUserApiClient.userFollowerList(userId, cursorId, limit);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<CommonUserListResponse, Pair<String, List<OldUser>>>() {
                    @Override
                    public Pair<String, List<OldUser>> call(CommonUserListResponse response) {
                        if (response == null) {
                            return null;
                        }
                        // The empty list is built on every call but used only when response.users
                        // is null.
                        List<OldUser> users = new ArrayList<>();
                        String next = response.cursorId != null ? response.cursorId : "";
                        List<OldUser> userList = response.users != null ? response.users : users;
                        return new Pair<>(next, userList);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーが最近閲覧したトークの一覧を取得します。<br>
     *
     * @return トーク一覧
     */
    @Nullable
    public Observable<List<NGGTalk>> requestUserRecentTalkHistory() {
        // Fetches the recently viewed talks and stores only the talks, no related posts or users.
        // There is no retryWhen step, so one failure ends the stream.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserTalkHistoryResponse>>() {
                    @Override
                    public Observable<UserTalkHistoryResponse> call(Void aVoid) {
                        return mUserApiClient.userTalkHistory();
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .map(new Func1<UserTalkHistoryResponse, List<NGGTalk>>() {
                    @Override
                    public List<NGGTalk> call(UserTalkHistoryResponse response) {
                        if (response == null) {
                            return null;
                        }
                        // Emits the stored talk entities built from response.talks.
                        return CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, response.talks);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーをフォローします。<br>
     *
     * @param userId ユーザーID
     * @param talkId トークID(任意)
     * @return ユーザーオブジェクト
     */
    @Nullable
    public Observable<NGGUser> requestUserFollow(final String userId, @Nullable final String talkId) {
        // Follows userId, passing talkId when the follow comes from a talk. Any talks in the
        // response are cached first, then the updated user is stored and emitted. No retryWhen is
        // attached, so a failed follow is not resent.
        return setToken()
                .flatMap(new Func1<Void, Observable<CommonUserResponse>>() {
                    @Override
                    public Observable<CommonUserResponse> call(Void aVoid) {
                        return mUserApiClient.userFollow(userId, talkId);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .map(new Func1<CommonUserResponse, NGGUser>() {
                    @Override
                    public NGGUser call(CommonUserResponse response) {
                        if (response == null) {
                            return null;
                        }
                        // talks is optional in this response; the check skips the talk cache when
                        // the server sent none.
                        if (response.talks != null) {
                            CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, response.talks);
                        }

                        // response.user goes through the cache so the emitted object is the stored
                        // entity, reflecting the new follow state as the server returned it.
                        List<NGGUser> users = CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.user));
                        if (users != null && users.size() > 0) {
                            return users.get(0);
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());

    }

    /**
     * ユーザーをフォロー解除します。<br>
     *
     * @param userId ユーザーID
     * @return ユーザーオブジェクト
     */
    @Nullable
    public Observable<NGGUser> requestUserFollowRemove(final String userId) {
        // Same shape as requestUserFollow: talks in the response are cached if present, then the
        // updated user is stored and emitted, with no retry step.
        return setToken()
                .flatMap(new Func1<Void, Observable<CommonUserResponse>>() {
                    @Override
                    public Observable<CommonUserResponse> call(Void aVoid) {
                        return mUserApiClient.userFollowRemove(userId);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .map(new Func1<CommonUserResponse, NGGUser>() {
                    @Override
                    public NGGUser call(CommonUserResponse response) {
                        if (response == null) {
                            return null;
                        }
                        if (response.talks != null) {
                            CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, response.talks);
                        }

                        List<NGGUser> users = CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.user));
                        if (users != null && users.size() > 0) {
                            return users.get(0);
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 複数ユーザーのフォロー情報を取得します。<br>
     *
     * @param userIds ユーザーIDの一覧
     * @return ユーザーの一覧
     */
    public Observable<List<NGGUser>> requestUserFollows(final String userIds) {
        // userIds is one string handed unchanged to the endpoint; the users in the response are
        // cached and the stored entities emitted.
        return setToken()
                .flatMap(new Func1<Void, Observable<CommonUserListResponse>>() {
                    @Override
                    public Observable<CommonUserListResponse> call(Void aVoid) {
                        return mUserApiClient.userFollows(userIds);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .map(new Func1<CommonUserListResponse, List<NGGUser>>() {
                    @Override
                    public List<NGGUser> call(CommonUserListResponse response) {
                        // Unlike the other methods here, a null response gives an empty list, so
                        // subscribers of this method can iterate without a null check.
                        if (response == null) {
                            return new ArrayList<>();
                        }
                        return CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, response.users);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ブロックしているユーザーの一覧を取得します。<br>
     *
     * @return ユーザーの一覧
     */
    @Nullable
    public Observable<List<NGGUser>> requestRelationBlockList() {
        // Fetches the blocked users, writes them to the cache and emits the stored entities; there
        // is no retry step.
        return setToken()
                .flatMap(new Func1<Void, Observable<CommonUserListResponse>>() {
                    @Override
                    public Observable<CommonUserListResponse> call(Void aVoid) {
                        return mUserApiClient.relationBlockList();
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .map(new Func1<CommonUserListResponse, List<NGGUser>>() {
                    @Override
                    public List<NGGUser> call(CommonUserListResponse response) {
                        if (response == null) {
                            return null;
                        }
                        return CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, response.users);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * おすすめユーザーの一覧を取得します。<br>
     *
     * @return おすすめユーザーの一覧
     */
    @Nullable
    public Observable<List<OldUser>> requestRecommendUsers(@Nullable final String cursorId, final Integer limit) {
        // Recommendations are emitted as the raw OldUser DTOs from the response and are not
        // cached. cursorId and limit may both be null, as the no-argument overload shows.
        return setToken()
                .flatMap(new Func1<Void, Observable<CommonUserListResponse>>() {
                    @Override
                    public Observable<CommonUserListResponse> call(Void aVoid) {
                        return mUserApiClient.recommendUsers(cursorId, limit);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<CommonUserListResponse, List<OldUser>>() {
                    @Override
                    public List<OldUser> call(CommonUserListResponse response) {
                        if (response == null) {
                            return null;
                        }
                        return response.users;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Requests with neither cursor nor limit; limit is an Integer so null can be passed on.
     */
    public Observable<List<OldUser>> requestRecommendUsers() {
        return requestRecommendUsers(null, null);
    }

    /**
     * おすすめフレンドの一覧を取得します。<br>
     *
     * @return おすすめフレンドの一覧
     */
    @Nullable
    public Observable<List<SNSOldUser>> requestRecommendFriends(@Nullable final String cursorId, final Integer limit) {
        // Same as requestRecommendUsers but for the friend endpoint, emitting SNSOldUser DTOs as
        // received with no caching.
        return setToken()
                .flatMap(new Func1<Void, Observable<CommonSNSUserListResponse>>() {
                    @Override
                    public Observable<CommonSNSUserListResponse> call(Void aVoid) {
                        return mUserApiClient.recommendFriends(cursorId, limit);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<CommonSNSUserListResponse, List<SNSOldUser>>() {
                    @Override
                    public List<SNSOldUser> call(CommonSNSUserListResponse response) {
                        if (response == null) {
                            return null;
                        }
                        return response.users;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Requests with neither cursor nor limit, passing null for both.
     */
    public Observable<List<SNSOldUser>> requestRecommendFriends() {
        return requestRecommendFriends(null, null);
    }

    /**
     * ユーザーの一覧を取得します。<br>
     *
     * @param userIds ユーザーIDの一覧
     * @return ユーザーの一覧
     */
    @Nullable
    public Observable<List<NGGUser>> requestUserList(final String userIds) {
        // Stores every returned user and emits the stored entities; a null response gives null.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserListResponse>>() {
                    @Override
                    public Observable<UserListResponse> call(Void aVoid) {
                        return mUserApiClient.userList(userIds);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserListResponse, List<NGGUser>>() {
                    @Override
                    public List<NGGUser> call(UserListResponse response) {
                        if (response == null) {
                            return null;
                        }
                        return CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, response.users);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーを取得します。<br>
     *
     * @param userId ユーザーID
     * @return ユーザー
     */
    @Nullable
    public Observable<NGGUser> requestUser(final String userId) {
        // Reuses the multi-user endpoint with a single id and emits only the first stored entity,
        // or null when the response is null or the cache returns no users.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserListResponse>>() {
                    @Override
                    public Observable<UserListResponse> call(Void aVoid) {
                        return mUserApiClient.userList(userId);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserListResponse, NGGUser>() {
                    @Override
                    public NGGUser call(UserListResponse response) {
                        if (response == null) {
                            return null;
                        }

                        List<NGGUser> users = CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, response.users);
                        if (users != null && users.size() > 0) {
                            return users.get(0);
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザー退会を行います。<br>
     *
     * @param reason 理由
     * @return Void
     */
    public Observable<Void> requestAccountResign(final int reason) {
        // On success tears down local state: the database is closed, app data is cleared and
        // BaseModelHandler.onRelease is called, in that order. The map never reads the response,
        // so a null body still triggers the cleanup; a failed request never reaches the map and
        // leaves everything in place.
        return setToken()
                .flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
                    @Override
                    public Observable<HttpResponseDto> call(Void aVoid) {
                        return mUserApiClient.accountResign(reason);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<HttpResponseDto, Void>() {
                    @Override
                    public Void call(HttpResponseDto response) {
                        // This runs on the IO scheduler, so the teardown stays off the main
                        // thread; the subscriber then receives a single null on the main thread.
                        closeDatabase();
                        AppSettingUtil.clearAppData(mContext);
                        BaseModelHandler.onRelease();
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーのGAPを取得します。
     *
     * @return Void
     */
    @Nullable
    public Observable<Void> requestUserGap() {
        // The version is read when this method is called, not when the observable is subscribed,
        // so a chain built earlier keeps the version that was saved at that moment.
        final long version = GapVersionUtil.loadUserGapVersion(mContext);
        // Pulls user changes since the saved version, page by page. Each page's users are cached;
        // if paging.next is set it becomes the saved version and a new requestUserGap is started,
        // otherwise paging.version is saved as final. Example: saved 100, page says next 150, so
        // 150 is saved and the next call asks for 150; if that page has no next and version 180,
        // 180 is saved and the chain stops.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserGapResponse>>() {
                    @Override
                    public Observable<UserGapResponse> call(Void aVoid) {
                        return mUserApiClient.userGap(version);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .map(new Func1<UserGapResponse, Void>() {
                    @Override
                    public Void call(UserGapResponse response) {
                        if (response == null) {
                            return null;
                        }
                        CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, response.users);
                        if (response.paging.next != null) {
                            // Saving next before calling requestUserGap again is required, because
                            // the new call reads the version from storage when it is called; the
                            // other order would ask for the same page again.
                            GapVersionUtil.saveUserGapVersion(mContext, response.paging.next);
                            final SimpleSubscription subscription = new SimpleSubscription();
                            // Later pages run on their own subscription, so this observable emits
                            // and completes after the first page without waiting for the rest, and
                            // errors on later pages go only to the observer below.
                            Observable<Void> observable = requestUserGap();
                            if (observable == null) {
                                return null;
                            }
                            subscription.set(observable
                                    .subscribe(new ReturnNoValueObserver() {
                                        @Override
                                        public void onCompleted() {
                                            // Both callbacks only release the holder; the nested
                                            // call saves its own version inside its map before it
                                            // completes.
                                            subscription.unsubscribe();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            subscription.unsubscribe();
                                        }
                                    }));
                            return null;
                        } else {
                            // Reached only on the last page; paging.version, not next, becomes the
                            // stored version for the next sync.
                            GapVersionUtil.saveUserGapVersion(mContext, response.paging.version);
                            return null;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザー情報編集を行います。<br>
     *
     * @param name             ニックネーム
     * @param detail           自己紹介
     * @param imagePath        画像パス
     * @param isImageDelete    画像削除フラグ
     * @param coverImagePath   カバー画像パス
     * @param coverImageDelete カバー画像削除フラグ
     * @return ユーザー変更後
     */
    @Nullable
    public Observable<NGGUser> requestUserEdit(@Nullable final String name,
                                               @Nullable final String detail,
                                               @Nullable final String lastName,
                                               @Nullable final String firstName,
                                               @Nullable final Uri imagePath,
                                               final boolean isImageDelete,
                                               @Nullable final Uri coverImagePath,
                                               final boolean coverImageDelete) {
        // Sends every field to the endpoint as given, nulls included, along with the two delete
        // flags. The returned user is cached and its stored copy emitted, or null when the
        // response is null.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserEditResponse>>() {
                    @Override
                    public Observable<UserEditResponse> call(Void aVoid) {
                        return mUserApiClient.userEdit(name, detail, lastName, firstName, imagePath, isImageDelete, coverImagePath, coverImageDelete);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserEditResponse, NGGUser>() {
                    @Override
                    public NGGUser call(UserEditResponse response) {
                        if (response == null) {
                            return null;
                        }

                        List<NGGUser> users = CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.user));
                        if (users != null && users.size() > 0) {
                            return users.get(0);
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 通知音設定を指定せずにユーザー設定の編集を行います。<br>
     */
    @Nullable
    public Observable<UserSettingDto> requestUserSettingEdit(@Nullable final Boolean isAutoFriend,
                                                             @Nullable final Boolean isAdmitFriend,
                                                             @Nullable final Integer notification,
                                                             @Nullable final Boolean isIdSearch,
                                                             @Nullable final String birthday,
                                                             @Nullable final Integer sex) {
        // Delegates with null as enableNotificationSound; all other arguments are passed on in the
        // same order.
        return requestUserSettingEdit(isAutoFriend, isAdmitFriend, notification, null, isIdSearch, birthday, sex);
    }

    /**
     * ユーザー設定の編集を行います。<br>
     *
     * @param isAutoFriend            自動フレンド設定
     * @param isAdmitFriend           フレンド承認設定
     * @param notification            通知設定
     * @param enableNotificationSound 通知音設定
     * @param isIdSearch              ID検索許可設定
     * @param birthday                誕生日
     * @param sex                     性別
     * @return 変更後のユーザー設定
     */
    @Nullable
    public Observable<UserSettingDto> requestUserSettingEdit(@Nullable final Boolean isAutoFriend,
                                                                 @Nullable final Boolean isAdmitFriend,
                                                                 @Nullable final Integer notification,
                                                                 @Nullable final Boolean enableNotificationSound,
                                                                 @Nullable final Boolean isIdSearch,
                                                                 @Nullable final String birthday,
                                                                 @Nullable final Integer sex) {
        // Every argument is nullable and passed on unchanged. The returned settings are saved
        // through UserUtil before they are emitted, so isEnableIdSearch and isSetBirthDayAndGender
        // already see the new values when the subscriber is notified.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserSettingEditResponse>>() {
                    @Override
                    public Observable<UserSettingEditResponse> call(Void aVoid) {
                        return mUserApiClient.userSettingEdit(
                                isAutoFriend,
                                isAdmitFriend,
                                notification,
                                enableNotificationSound,
                                isIdSearch,
                                birthday,
                                sex);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserSettingEditResponse, UserSettingDto>() {
                    @Override
                    public UserSettingDto call(UserSettingEditResponse response) {
                        if (response == null) {
                            return null;
                        }

                        try {
                            UserUtil.saveUserSetting(mContext, response.userSetting);
                        } catch (JsonProcessingException e) {
                            // The checked JSON exception is rethrown unchecked; RxJava turns an
                            // exception thrown inside map into onError, so the subscriber gets an
                            // IllegalStateException and no settings are emitted.
                            throw new IllegalStateException(e);
                        }
                        return response.userSetting;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザー設定情報を取得し、保存します。<br>
     *
     * @return Void
     */
    @Nullable
    public Observable<Void> requestUserSettingInfo() {
        // Loads the current user and settings and stores them as the app's login state: the user
        // is cached, its id is saved as the login user id, the settings are saved, and push tags
        // are set. getCurrentUser relies on this when its cache lookup finds nothing.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserSettingResponse>>() {
                    @Override
                    public Observable<UserSettingResponse> call(Void aVoid) {
                        return mUserApiClient.userSettingInfo();
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserSettingResponse, Void>() {
                    @Override
                    public Void call(UserSettingResponse response) {
                        if (response == null) {
                            return null;
                        }


                        CacheUtil.updateUserCacheDataWithDtos(
                                mDatabaseManager,
                                Collections.singletonList(response.user));

                        // The user row is written before the login id is saved, so a reader that
                        // looks up the saved id, as getCurrentUser does right after this emits,
                        // finds the row.
                        UserUtil.saveLoginUserId(mContext, response.user.userId);

                        try {
                            UserUtil.saveUserSetting(mContext, response.userSetting);

                            // Clears the stored Twitter timeline flag when the login is not
                            // through Twitter; the save happens only when the flag is currently
                            // true.
                            if (!UserUtil.isLoginWithTwitter(mContext) && UserUtil.loadTwitterTimelineFlag(mContext)) {
                                UserUtil.saveTwitterTimelineFlag(mContext, false);
                            }
                        } catch (JsonProcessingException e) {
                            throw new IllegalStateException(e);
                        }

                        // Tags are sent as the strings true or false. Example: notification null
                        // or 0 gives push_enabled false, and notification 1 gives true;
                        // is_official follows user.isOfficial().
                        GrowthPush.getInstance().setTag("is_official", response.user.isOfficial() ? "true" : "false");
                        GrowthPush.getInstance().setTag("push_enabled",
                                response.userSetting.notification != null && response.userSetting.notification != 0 ? "true" : "false");
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーごとのトーク数を取得します。<br>
     *
     * @param userId ユーザーID
     * @return メンバー数とフォロー数
     */
    @Nullable
    public Observable<Pair<Integer, Integer>> requestUserTalkCount(final String userId) {
        // Emits the two counts as Pair(memberCount, followCount), member count first; nothing is
        // cached.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserTalkCountResponse>>() {
                    @Override
                    public Observable<UserTalkCountResponse> call(Void aVoid) {
                        return mUserApiClient.userTalkCount(userId);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserTalkCountResponse, Pair<Integer, Integer>>() {
                    @Override
                    public Pair<Integer, Integer> call(UserTalkCountResponse response) {
                        if (response == null) {
                            return null;
                        }
                        return Pair.create(response.memberCount, response.followCount);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーをブロックします。<br>
     *
     * @param userId ユーザーID
     * @return ユーザー
     */
    @Nullable
    public Observable<NGGUser> requestRelationBlock(final String userId) {
        // Blocks the user, stores the updated user record from the response and emits its cached
        // copy, or null when there is none.
        return setToken()
                .flatMap(new Func1<Void, Observable<RelationBlockResponse>>() {
                    @Override
                    public Observable<RelationBlockResponse> call(Void aVoid) {
                        return mUserApiClient.relationBlock(userId);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<RelationBlockResponse, NGGUser>() {
                    @Override
                    public NGGUser call(RelationBlockResponse response) {
                        if (response == null) {
                            return null;
                        }
                        List<NGGUser> users = CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.user));
                        if (users != null && users.size() > 0) {
                            return users.get(0);
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーのブロックを解除します。<br>
     *
     * @param userId ユーザーID
     * @return ユーザー
     */
    @Nullable
    public Observable<NGGUser> requestRelationBlockRemove(final String userId) {
        // Removes the block, stores the updated user record from the response and emits its cached
        // copy, or null when there is none.
        return setToken()
                .flatMap(new Func1<Void, Observable<RelationBlockRemoveResponse>>() {
                    @Override
                    public Observable<RelationBlockRemoveResponse> call(Void aVoid) {
                        return mUserApiClient.relationBlockRemove(userId);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<RelationBlockRemoveResponse, NGGUser>() {
                    @Override
                    public NGGUser call(RelationBlockRemoveResponse response) {
                        if (response == null) {
                            return null;
                        }

                        List<NGGUser> users = CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.user));
                        if (users != null && users.size() > 0) {
                            return users.get(0);
                        }
                        return null;

                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * ユーザーの公開用URLのQRコードを取得します。<br>
     *
     * @return bitmap
     */
    @Nullable
    public Observable<Bitmap> requestPublicUrlQrRegister() {
        // The endpoint already yields a Bitmap, so there is no map step; the image is delivered on
        // the main thread as received.
        return setToken()
                .flatMap(new Func1<Void, Observable<Bitmap>>() {
                    @Override
                    public Observable<Bitmap> call(Void aVoid) {
                        return mUserApiClient.publicUrlQrRegister();
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 公開用URLからユーザーを取得します。<br>
     *
     * @param userCode ユーザーコード
     * @return ユーザー
     */
    @Nullable
    public Observable<NGGUser> requestPublicUrlInfo(final String userCode) {
        // Resolves a public user code to a user, caching it and emitting the stored entity, or
        // null when the response is null.
        return setToken()
                .flatMap(new Func1<Void, Observable<PublicUrlInfoResponse>>() {
                    @Override
                    public Observable<PublicUrlInfoResponse> call(Void aVoid) {
                        return mUserApiClient.publicUrlInfo(userCode);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<PublicUrlInfoResponse, NGGUser>() {
                    @Override
                    public NGGUser call(PublicUrlInfoResponse response) {
                        if (response == null) {
                            return null;
                        }
                        List<NGGUser> users = CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, Collections.singletonList(response.user));
                        if (users != null && users.size() > 0) {
                            return users.get(0);
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 他のアカウントを登録します。<br>
     *
     * @param registerToken 登録トークン
     * @param password      パスワード
     * @return Void
     */
    public Observable<Void> requestAccountAddRegisterType(final String registerToken, final String password) {
        // The application UUID is read, and created and saved when empty, as soon as this method
        // is called rather than on subscription, so later calls reuse the same value even if this
        // request fails.
        String uuid = AppSettingUtil.loadApplicationUUID(mContext);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            AppSettingUtil.saveApplicationUUID(mContext, uuid);
        }
        // A final copy is needed because uuid is reassigned above, and Java lets an anonymous
        // class capture only effectively final locals.
        final String realUUID = uuid;


        // On success the returned user becomes the login user: it is cached, its id saved and its
        // settings stored, the same steps the account-removal methods below take.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserSettingResponse>>() {
                    @Override
                    public Observable<UserSettingResponse> call(Void aVoid) {
                        return mUserApiClient.accountAddRegisterType(password, registerToken, realUUID);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserSettingResponse, Void>() {
                    @Override
                    public Void call(UserSettingResponse response) {
                        if (response == null) {
                            return null;
                        }

                        CacheUtil.updateUserCacheDataWithDtos(
                                mDatabaseManager,
                                Collections.singletonList(response.user));

                        // Replaces any earlier login user id with the id from this response, so
                        // getLoginUser and getCurrentUser follow the account the server returned.
                        UserUtil.saveLoginUserId(mContext, response.user.userId);

                        try {
                            UserUtil.saveUserSetting(mContext, response.userSetting);
                        } catch (JsonProcessingException e) {
                            throw new IllegalStateException(e);
                        }

                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * アカウントとTwitter連携を解除します。<br>
     *
     * @return Void
     */
    @Nullable
    public Observable<Void> requestAccountRemoveTwitter() {
        // Unlinks Twitter, then stores the user and settings from the response as the login state,
        // as requestAccountAddRegisterType does.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserSettingResponse>>() {
                    @Override
                    public Observable<UserSettingResponse> call(Void aVoid) {
                        return mUserApiClient.accountRemoveTwitter();
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserSettingResponse, Void>() {
                    @Override
                    public Void call(UserSettingResponse response) {
                        if (response == null) {
                            return null;
                        }

                        CacheUtil.updateUserCacheDataWithDtos(
                                mDatabaseManager,
                                Collections.singletonList(response.user));

                        UserUtil.saveLoginUserId(mContext, response.user.userId);

                        try {
                            UserUtil.saveUserSetting(mContext, response.userSetting);
                        } catch (JsonProcessingException e) {
                            throw new IllegalStateException(e);
                        }

                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * アカウントとFacebook連携を解除します。<br>
     *
     * @return Void
     */
    @Nullable
    public Observable<Void> requestAccountRemoveFacebook() {
        // Unlinks Facebook, then caches the returned user, saves its id as the login user id and
        // saves the returned settings.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserSettingResponse>>() {
                    @Override
                    public Observable<UserSettingResponse> call(Void aVoid) {
                        return mUserApiClient.accountRemoveFacebook();
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserSettingResponse, Void>() {
                    @Override
                    public Void call(UserSettingResponse response) {
                        if (response == null) {
                            return null;
                        }

                        CacheUtil.updateUserCacheDataWithDtos(
                                mDatabaseManager,
                                Collections.singletonList(response.user));

                        UserUtil.saveLoginUserId(mContext, response.user.userId);

                        try {
                            UserUtil.saveUserSetting(mContext, response.userSetting);
                        } catch (JsonProcessingException e) {
                            throw new IllegalStateException(e);
                        }

                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * アカウントとメール連携を解除します。<br>
     *
     * @return Void
     */
    @Nullable
    public Observable<Void> requestAccountRemoveMail() {
        // Removes the mail link, then caches the returned user, saves its id as the login user id
        // and saves the returned settings.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserSettingResponse>>() {
                    @Override
                    public Observable<UserSettingResponse> call(Void aVoid) {
                        return mUserApiClient.accountRemoveMail();
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserSettingResponse, Void>() {
                    @Override
                    public Void call(UserSettingResponse response) {
                        if (response == null) {
                            return null;
                        }

                        CacheUtil.updateUserCacheDataWithDtos(
                                mDatabaseManager,
                                Collections.singletonList(response.user));

                        UserUtil.saveLoginUserId(mContext, response.user.userId);

                        try {
                            UserUtil.saveUserSetting(mContext, response.userSetting);
                        } catch (JsonProcessingException e) {
                            throw new IllegalStateException(e);
                        }

                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * アカウントとSMS認証を解除します。<br>
     *
     * @return Void
     */
    @Nullable
    public Observable<Void> requestAccountRemoveSms() {
        // Removes the SMS link, then caches the returned user, saves its id as the login user id
        // and saves the returned settings.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserSettingResponse>>() {
                    @Override
                    public Observable<UserSettingResponse> call(Void aVoid) {
                        return mUserApiClient.accountRemoveSms();
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserSettingResponse, Void>() {
                    @Override
                    public Void call(UserSettingResponse response) {
                        if (response == null) {
                            return null;
                        }

                        CacheUtil.updateUserCacheDataWithDtos(
                                mDatabaseManager,
                                Collections.singletonList(response.user));

                        UserUtil.saveLoginUserId(mContext, response.user.userId);

                        try {
                            UserUtil.saveUserSetting(mContext, response.userSetting);
                        } catch (JsonProcessingException e) {
                            throw new IllegalStateException(e);
                        }

                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unlike most methods here, observeOn(main thread) comes before doOnError and map, so the
     * error check and the map run on the main thread. ApiErrorCheckFunction is built with a second
     * argument of false, a setting the other methods do not pass. Nothing is cached and the
     * response is delivered unchanged.
     */
    @Nullable
    public Observable<HttpResponseDto> requestPasswordChange(final String currentPassword, final String password, final String passwordConfirmation) {
        return setToken()
                .flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
                    @Override
                    public Observable<HttpResponseDto> call(Void aVoid) {
                        return mUserApiClient.passwordChange(currentPassword, password, passwordConfirmation);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new ApiErrorCheckFunction(mContext, false))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<HttpResponseDto, HttpResponseDto>() {
                    @Override
                    public HttpResponseDto call(HttpResponseDto response) {
                        if (response == null) {
                            return null;
                        }

                        return response;
                    }
                });
    }

    /**
     * Same ordering as requestPasswordChange: the error check and the map run on the main thread,
     * and the response object is delivered unchanged.
     */
    public Observable<HttpResponseDto> requestWebLogin() {
        return setToken()
                .flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
                    @Override
                    public Observable<HttpResponseDto> call(Void aVoid) {
                        return mUserApiClient.webLogin();
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new ApiErrorCheckFunction(mContext, false))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<HttpResponseDto, HttpResponseDto>() {
                    @Override
                    public HttpResponseDto call(HttpResponseDto response) {
                        return response;
                    }
                });
    }

    /**
     * Reads the stored settings on the caller's thread.
     */
    public boolean isEnableIdSearch() {
        UserSettingDto userSetting = UserUtil.loadUserSetting(mContext);
        // True only when settings exist and idSearch is non-null and true; missing settings or a
        // null flag count as false.
        return userSetting != null && userSetting.idSearch != null && userSetting.idSearch;
    }

    public Observable<List<NGGUser>> getFriendListWithObservable() {
        // Reads the friend list from the local database on the IO scheduler, emits it once and
        // completes; no request is sent to the server.
        return Observable.create(new Observable.OnSubscribe<List<NGGUser>>() {
            @Override
            public void call(Subscriber<? super List<NGGUser>> subscriber) {
                // A new NGGUserHandle is made for each subscription around the database manager
                // this handler holds.
                NGGUserHandle database = new NGGUserHandle(mDatabaseManager);
                List<NGGUser> users = database.getFriendList();

                subscriber.onNext(users);
                subscriber.onCompleted();
            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public boolean isSetBirthDayAndGender() {
        UserSettingDto userSetting = UserUtil.loadUserSetting(mContext);
        // True only when settings exist, birthday is neither null nor empty, and sex is set; a
        // missing value of any of the three gives false.
        return userSetting != null && !TextUtils.isEmpty(userSetting.birthday) && userSetting.sex != null;
    }

    @Nullable
    public Observable<SearchUserResult> requestUserSearch(final String query, final int offset, final int limit) {
        // Offset-based user search; the users found are cached and wrapped, with the hit count and
        // next value from the response, in a SearchUserResult.
        return setToken()
                .flatMap(new Func1<Void, Observable<UserSearchResponse>>() {
                    @Override
                    public Observable<UserSearchResponse> call(Void aVoid) {
                        return mUserApiClient.userSearch(query, offset, limit);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<UserSearchResponse, SearchUserResult>() {
                    @Override
                    public SearchUserResult call(UserSearchResponse response) {
                        if (response == null) {
                            return null;
                        }

                        List<NGGUser> users = CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, response.users);

                        // The result holds the stored entities, not the response DTOs, together
                        // with the response's paging values.
                        return new SearchUserResult(response.hitCount, response.next, users);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Upserts v4 users: rows already in the database are updated from the new data in one
     * transaction, and users with no row are inserted. Runs synchronously on the caller's thread.
     */
    public void cacheV4User(List<User> users) {
        NGGv4UserDao userDao = mDatabaseManager.getDaoSessionReadable().getNGGv4UserDao();

        // Indexing by userId lets each cached row find its new data in one lookup; if users holds
        // the same id twice, the later entry is the one used for updates.
        Map<String, User> userMap = new HashMap<>();
        for (User u : users) {
            userMap.put(u.userId, u);
        }
        // The primary-key property is matched against the incoming user ids, so only rows whose
        // key equals one of those ids are loaded.
        List<NGGv4User> cachedUsers = userDao.queryBuilder().where(userDao.getPkProperty().in(userMap.keySet()))
                .list();
        for (NGGv4User cachedUser : cachedUsers) {
            // Each loaded row takes its new state from the DTO with the same id.
            cachedUser.updateStatus(userMap.get(cachedUser.getUserId()));
        }
        // All updates are written in a single transaction.
        userDao.updateInTx(cachedUsers);

        // Built after the update so the insert loop can tell which incoming ids already had a row.
        Map<String, NGGv4User> cachedUserMap = new HashMap<>();
        for (NGGv4User u : cachedUsers) {
            cachedUserMap.put(u.getUserId(), u);
        }

        for (User user : users) {
            if (!cachedUserMap.containsKey(user.userId)) {
                // Each missing user is converted by NGGv4User.convert and inserted with its own
                // insertInTx call.
                userDao.insertInTx(NGGv4User.convert(user));
            }
        }
    }

    /**
     * Pages through the cached v4 users in memory: loadAll reads every row, then a window of up to
     * ApplicationConst.LIST_LIMIT rows starting at key is returned. The read happens when the
     * method is called, on the caller's thread, and the observable only emits the prepared result.
     * The boolean is true only in the branch where rows remain past the window.
     */
    public Observable<CacheListResponse<NGGv4User>> loadV4UserFromCache(final String curserId, final int key) {
        NGGv4UserDao userDao = mDatabaseManager.getDaoSessionReadable().getNGGv4UserDao();
        List<NGGv4User> cachedUsers = userDao.loadAll();
        // Fewer than LIST_LIMIT rows: all of them are returned with false, and key is ignored.
        if (cachedUsers.size() < ApplicationConst.LIST_LIMIT) {
            return Observable.just(new CacheListResponse<NGGv4User>(cachedUsers, false, cachedUsers.size()));
        }

        CacheListResponse<NGGv4User> response = null;
        // Worked cases, with L for LIST_LIMIT and N for the row count: N = L + 5 and key 0 gives
        // rows 0 to L - 1 with true; key 5 fails this test, passes key > 0, and gives rows 5 to
        // the end with false; N = L and key 0 matches neither branch and emits null.
        if (key >= 0 && cachedUsers.size() > ApplicationConst.LIST_LIMIT + key) {
            response = new CacheListResponse<>(cachedUsers.subList(key, ApplicationConst.LIST_LIMIT + key), true, cachedUsers.size());
        } else if (key > 0 || cachedUsers.size() > ApplicationConst.LIST_LIMIT + key) {
            // Returns from key to the last row, with false since nothing follows.
            response = new CacheListResponse<>(cachedUsers.subList(key, cachedUsers.size()), false, cachedUsers.size());
        }
        return Observable.just(response);
    }
}
