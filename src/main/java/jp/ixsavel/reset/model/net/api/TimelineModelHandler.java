/*
 * Wraps talk-timeline REST calls, WebSocket watch and like requests, and local post and comment
 * cache access as RxJava 1 Observables. Almost every public method returns a cold Observable that
 * does its work on IO threads and delivers results on the Android main thread, with getMessageList
 * and the watch and share tracking calls first hopping through IO before moving to the main
 * thread. REST calls first run setToken() from the superclass and then the matching mTalkApiClient
 * call, and most pass failures to ApiErrorCheckFunction. The post-paging methods share one
 * pipeline: ask the cache for post ids still to fetch, fetch them if any, read a 15-post page from
 * the cache, skip pages where every post is deleted, then pass the page through getTweets.
 */
package jp.ixsavel.reset.model.net.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.response.GoodResponse;
import jp.ixsavel.model.response.GoodUsersResponse;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.MessageResponse;
import jp.ixsavel.model.response.WatcherResponse;
import jp.ixsavel.reset.model.entities.cache.NGGPostHandle;
import jp.ixsavel.rx.functions.ApiErrorCheckFunction;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.CacheUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class TimelineModelHandler extends TalkModelHandler {

    /**
     * mContext is the superclass field that every ApiErrorCheckFunction built below receives.
     */
    public TimelineModelHandler(@Nonnull Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Returns the same unauthorized-retry function the REST calls use, so WebSocket and REST
     * failures follow one retry policy.
     */
    public Func1<Observable<? extends Throwable>, Observable<?>> getWebSocketErrorNotificationHandler() {
        return getUnAuthorizedRetryFunc();
    }


    /**
     * Nothing is sent until subscription; the WebSocket request then runs on the IO scheduler and
     * its completion arrives on the main thread.
     */
    public Observable<Void> requestStartWatch(final String talkId) {
        return getWebSocketModelHandler()
                .requestStartWatch(talkId)
                .retryWhen(getWebSocketErrorNotificationHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Void> requestEndWatch(final String talkId) {
        return getWebSocketModelHandler()
                .requestEndWatch(talkId)
                .retryWhen(getWebSocketErrorNotificationHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The pair list is handed to the WebSocket handler unchanged; only scheduling and retry are
     * added here.
     */
    public Observable<Void> requestLike(final String talkId, final List<Pair<Integer, Integer>> preAddPostIdLikeCountPairs) {

        return getWebSocketModelHandler()
                .requestLike(talkId, preAddPostIdLikeCountPairs)
                .retryWhen(getWebSocketErrorNotificationHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }


    public Observable<GoodResponse> requestGood(final String talkId, final long postId, final long count) {
        // doOnError comes before retryWhen, so ApiErrorCheckFunction sees every failed attempt,
        // including those that are later retried.
        return setToken().flatMap(new Func1<Void, Observable<GoodResponse>>() {
            @Override
            public Observable<GoodResponse> call(Void aVoid) {
                return mTalkApiClient.good(talkId, postId, count);
            }
        }).doOnError(new ApiErrorCheckFunction(mContext)).
                retryWhen(getWebSocketErrorNotificationHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<GoodUsersResponse> requestGoodUsers(final String talkId, final long postId, final String offset, final int limit) {
        // Unlike requestGood, there is no retryWhen here, so the first failure reaches the
        // subscriber after ApiErrorCheckFunction has seen it.
        return setToken().flatMap(new Func1<Void, Observable<GoodUsersResponse>>() {
            @Override
            public Observable<GoodUsersResponse> call(Void aVoid) {
                return mTalkApiClient.goodUsers(talkId, postId, offset, limit);
            }
        }).doOnError(new ApiErrorCheckFunction(mContext))
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<NGGPost>> requestPreviousPostList(final String talkId, final String talkCode, final int postId) {
        // One handle is shared by the id lookup and the page read, so both stages query the same
        // cache.
        final NGGPostHandle postHandle = new NGGPostHandle(mDatabaseManager);

        final Observable<List<NGGPost>> observable = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The true flag is the same value passed to getPosts below, so the id lookup and
                // the page read use the same setting.
                subscriber.onNext(postHandle.getMinusPostIdsCommaDelimited(talkId, postId, true));
                subscriber.onCompleted();
            }
        }).flatMap(new Func1<String, Observable<? extends List<NGGPost>>>() {
            @Override
            public Observable<? extends List<NGGPost>> call(String noTalkPostIds) {
                if (TextUtils.isEmpty(noTalkPostIds)) {
                    // Emitting null instead of completing empty keeps the following map running
                    // once, so the cached page is still read when nothing needs fetching.
                    return Observable.just(null);
                }

                return requestTalkPostList(talkId, noTalkPostIds);
            }
        }).map(new Func1<List<NGGPost>, List<NGGPost>>() {
            @Override
            public List<NGGPost> call(List<NGGPost> nggPosts) {
                // The upstream list only serves as a trigger and is ignored; the page of up to 15
                // posts is always re-read from the cache.
                return postHandle.getPosts(talkId, talkCode, postId, 15, true, true);
            }
        }).flatMap(new Func1<List<NGGPost>, Observable<List<NGGPost>>>() {
            @Override
            public Observable<List<NGGPost>> call(List<NGGPost> posts) {
                if (!allDeletedPosts(posts)) {
                    return Observable.just(posts);
                }

                // posts is non-empty here, because allDeletedPosts returns false for null or empty
                // lists.
                NGGPost lastPost = posts.get(posts.size() - 1);

                // Each nested call builds a new Observable with its own id lookup, fetch and page
                // read, so consecutive pages of deleted posts are skipped one page at a time until
                // a page holds at least one visible post.
                return requestPreviousPostList(lastPost.getTalkId(), talkCode, (int) lastPost.getPostId());
            }
        }).flatMap(new Func1<List<NGGPost>, Observable<List<NGGPost>>>() {
            @Override
            public Observable<List<NGGPost>> call(final List<NGGPost> posts) {
                // getTweets runs on the chosen page before it is delivered.
                return getTweets(posts);
            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * Same pipeline as requestPreviousPostList but with the flag set to false, plus a turn back
     * when the skipped pages reach the talk's last post.
     */
    public Observable<List<NGGPost>> requestNextPostList(final String talkId, final String talkCode, final int postId) {
        final NGGPostHandle postHandle = new NGGPostHandle(mDatabaseManager);

        final Observable<List<NGGPost>> observable = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                subscriber.onNext(postHandle.getMinusPostIdsCommaDelimited(talkId, postId, false));
                subscriber.onCompleted();
            }
        }).flatMap(new Func1<String, Observable<? extends List<NGGPost>>>() {
            @Override
            public Observable<? extends List<NGGPost>> call(String noTalkPostIds) {
                if (TextUtils.isEmpty(noTalkPostIds)) {
                    return Observable.just(null);
                }

                return requestTalkPostList(talkId, noTalkPostIds);
            }
        }).map(new Func1<List<NGGPost>, List<NGGPost>>() {
            @Override
            public List<NGGPost> call(List<NGGPost> nggPosts) {
                return postHandle.getPosts(talkId, talkCode, postId, 15, false, true);
            }
        }).flatMap(new Func1<List<NGGPost>, Observable<List<NGGPost>>>() {
            @Override
            public Observable<List<NGGPost>> call(List<NGGPost> posts) {
                if (!allDeletedPosts(posts)) {
                    return Observable.just(posts);
                }

                NGGPost lastPost = posts.get(posts.size() - 1);

                // If getTalk returns null, the end-of-talk test is skipped and paging simply
                // continues forward.
                NGGTalk talk = getTalk(talkId);
                // lastPostが最終投稿の場合はpostsの先頭の投稿から遡って再取得する
                if (talk != null && lastPost.getPostId() >= talk.getLastPostId()){
                    // The new start is the first post of the current page rather than the last, so
                    // backward paging resumes just before this all-deleted page.
                    return requestPreviousPostList(lastPost.getTalkId(), talkCode, (int) posts.get(0).getPostId());
                }

                return requestNextPostList(lastPost.getTalkId(), talkCode, (int) lastPost.getPostId());
            }
        }).flatMap(new Func1<List<NGGPost>, Observable<List<NGGPost>>>() {
            @Override
            public Observable<List<NGGPost>> call(final List<NGGPost> posts) {
                return getTweets(posts);
            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * Picks the first page to show: the newest posts when nothing is unread, otherwise a page
     * around the oldest unread post.
     */
    public Observable<List<NGGPost>> requestLatestPostList(final String talkId, final String talkCode) {
        final NGGPostHandle postHandle = new NGGPostHandle(mDatabaseManager);

        final Observable<List<NGGPost>> observable = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                NGGTalk talk = getTalk(talkId);
                Long lastReadPostId = talk.getLastReadPostId();
                Long lastPostId = talk.getLastPostId();

                // With lastReadPostId 100 and lastPostId 120, useLastRead is true and startPostId
                // is 101; with lastReadPostId null or at least 120, startPostId becomes 121 and
                // the flag passed is true.
                boolean useLastRead = lastReadPostId != null && lastReadPostId < lastPostId;
                long startPostId = (useLastRead ? lastReadPostId : lastPostId) + 1;
                subscriber.onNext(postHandle.getMinusPostIdsCommaDelimited(talkId, (int) startPostId, !useLastRead));
                subscriber.onCompleted();
            }
        }).flatMap(new Func1<String, Observable<? extends List<NGGPost>>>() {
            @Override
            public Observable<? extends List<NGGPost>> call(String noTalkPostIds) {
                if (TextUtils.isEmpty(noTalkPostIds)) {
                    return Observable.just(null);
                }

                return requestTalkPostList(talkId, noTalkPostIds);
            }
        }).map(new Func1<List<NGGPost>, List<NGGPost>>() {
            @Override
            public List<NGGPost> call(List<NGGPost> nggPosts) {
                // The talk is read again rather than reused from the first stage, because each
                // stage runs in its own callback.
                NGGTalk talk = getTalk(talkId);
                int lastPostId = talk.getLastPostId().intValue();
                // 未読が無いときは最新ページ、未読があるときは最古未読より前を起点
                int startPostId = (talk.getLastReadPostId() != null && talk.getLastReadPostId() < lastPostId) ? talk.getLastReadPostId().intValue() + 1 : lastPostId + 1;

                // Example: lastPostId 120 and lastReadPostId 120 or null give startPostId 121,
                // which exceeds 120, so the newest 15 posts are read.
                if (startPostId > lastPostId) {//未読0
                    return postHandle.getLatestPosts(talkId, talkCode, 15, true);
                } else {
                    // Example: lastReadPostId 110 gives start 111; 120 − 111 = 9 < 15, so start
                    // drops to 96 and the page can reach the newest post. lastReadPostId 100 gives
                    // start 101; 19 ≥ 15, so start becomes 99, two ids before the first unread.
                    if (lastPostId - startPostId < 15) {
                        startPostId -= 15;
                    } else {
                        startPostId -= 2;
                    }
                    // Read with the flag false, the same value requestNextPostList uses, starting
                    // at the adjusted id.
                    return postHandle.getPosts(talkId, talkCode, startPostId, 15, false, true);
                }
            }
        }).flatMap(new Func1<List<NGGPost>, Observable<List<NGGPost>>>() {
            @Override
            public Observable<List<NGGPost>> call(final List<NGGPost> posts) {
                return getTweets(posts);
            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    public Observable<List<NGGPost>> requestErrorOrSendingPostList(final String talkId) {
        // No network call is made here; posts are read only from the local cache.
        final NGGPostHandle postHandle = new NGGPostHandle(mDatabaseManager);

        final Observable<List<NGGPost>> observable = Observable.create(new Observable.OnSubscribe<List<NGGPost>>() {
            @Override
            public void call(Subscriber<? super List<NGGPost>> subscriber) {
                subscriber.onNext(postHandle.getErrorOrSendingPosts(talkId));
                subscriber.onCompleted();
            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * コメントとユーザーをキャッシュに反映し、先頭のコメントを返す
     */
    public NGGComment insertOrUpdateComment(OldComment commentDto, OldUser user) {

        // Users are written before comments, and the first cached comment is returned, or null
        // when the cache update returns null or an empty list. This runs on the calling thread.
        CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, Collections.singletonList(user));
        List<NGGComment> commentList = CacheUtil.updateCommentCacheDataWithDtos(mDatabaseManager, Collections.singletonList(commentDto));

        if (commentList != null && commentList.size() > 0) {
            return commentList.get(0);
        }

        return null;
    }

    public Observable<WatcherResponse> requestTalkWatcher(final String talkId) {
        // No retryWhen here, so one failed request ends the stream after ApiErrorCheckFunction has
        // seen it.
        return setToken().flatMap(new Func1<Void, Observable<WatcherResponse>>() {
            @Override
            public Observable<WatcherResponse> call(Void aVoid) {
                return mTalkApiClient.talkWatcher(talkId);
            }
        }).doOnError(new ApiErrorCheckFunction(mContext))
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<NGGPost> insertOrUpdatePostObservable(final NGGPost post) {
        new NGGPostHandle(mDatabaseManager);
        final Observable<NGGPost> observable = Observable.create(new Observable.OnSubscribe<NGGPost>() {
            @Override
            public void call(Subscriber<? super NGGPost> subscriber) {
                // The write happens on the IO scheduler at subscription; the same post instance
                // passed in is emitted afterward.
                insertOrUpdatePost(post);
                subscriber.onNext(post);
                subscriber.onCompleted();
            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * True only for a non-empty list in which every getDelete() is Boolean.TRUE; a null flag
     * counts as not deleted. The loop keeps going after a match, so every element is read.
     */
    private boolean allDeletedPosts(List<NGGPost> posts) {
        if (posts == null || posts.size() == 0) {
            return false;
        }

        boolean allDeleted = true;
        if (posts.size() > 0) {
            for (NGGPost post : posts) {
                if (post.getDelete() == null || !post.getDelete()) {
                    allDeleted = false;
                }
            }
        }

        return allDeleted;
    }

    public  Observable<MessageResponse> getMessageList(){
        // Uses Schedulers.io() instead of IOScheduler; because of the observeOn(io) before them,
        // the error check and retry decision run on an IO thread, and only the final result moves
        // to the main thread.
        return setToken().flatMap(new Func1<Void, Observable<MessageResponse>>() {
            @Override
            public Observable<MessageResponse> call(Void aVoid) {
                return mTalkApiClient.getMessages();
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<MessageResponse, MessageResponse>() {
                    @Override
                    public MessageResponse call(MessageResponse messageResponse) {
                        return messageResponse;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * トーク開始計測
     */
    public  Observable<HttpResponseDto> requestTalkWatchStart(final String talkId) {
        // Same chain as getMessageList without the map: token, request, error check, unauthorized
        // retry, then main-thread delivery.
        return  setToken().flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
            @Override
            public Observable<HttpResponseDto> call(Void aVoid) {

                return mTalkApiClient.talkWatchStart(talkId);
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * トーク終了計測
     */
    public Observable<HttpResponseDto> requestTalkWatchEnd(final String talkId) {
        // Mirrors requestTalkWatchStart, calling the end endpoint instead.
        return setToken().flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
            @Override
            public Observable<HttpResponseDto> call(Void aVoid) {
                return mTalkApiClient.talkWatchEnd(talkId);
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * twitterシェア計測
     */
    public Observable<Void> requestTalkPostTwitterShare(final String talkId, final Integer postId) {
        // The response is replaced with null in the map, so subscribers get one null item and then
        // completion or an error, never the response body.
        return setToken().flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
            @Override
            public Observable<HttpResponseDto> call(Void aVoid) {
                return mTalkApiClient.talkPostTwitterShare(talkId, postId);
            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<HttpResponseDto, Void>() {
                    @Override
                    public Void call(HttpResponseDto httpResponseDto) {
                        return null;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }
}
