/*
 * Drives the search screen: it fans one query out to hashtag, user, talk and post searches, serves
 * later post pages and image, movie and news refinements, and routes each result or error to the
 * ISearchView callbacks. Claps go through a Handler-posted task that sums rapid taps on one post
 * and sends them as a single good request. The shared fields mPost and mClapCount hold that
 * pending batch between clap() and the task. A retalk posts a body that points at the original
 * post, then refreshes that post's action counts. The remaining methods run Rx timers that hide or
 * reset views on the main thread, two of them guarded by flags so repeat calls do not stack
 * timers.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.HashTagApi;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.response.GoodResponse;
import jp.ixsavel.model.response.PickupWordResponse;
import jp.ixsavel.model.view.search.SearchPostResult;
import jp.ixsavel.model.view.search.SearchTalkResult;
import jp.ixsavel.model.view.search.SearchUserResult;
import jp.ixsavel.presenters.views.ISearchView;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.TimelineModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.view.component.ReTalkToastView;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SearchPresenter extends BasePresenter<ISearchView> {

    /**
     * Page size for the user, talk and refine searches; the post search uses it for every page
     * after the first.
     */
    private static final int LIMIT = ApplicationConst.SEARCH_REQUEST_LIMIT;
    private UserModelHandler mUserModelHandler;
    private TalkModelHandler mTalkModelHandler;
    private CommonModelHandler mCommonModelHandler;
    private TimelineModelHandler mTimelineModelHandler;
    /**
     * Post whose claps are waiting to be sent; clap() replaces it and mClapTask reads it when it
     * fires.
     */
    private NGGPost mPost;
    /**
     * Taps counted since the last send; clap() increments it and request() sets it back to zero
     * when it takes the batch.
     */
    private long mClapCount;
    /**
     * True from the start of a popup fade timer until the fade runs or cancelFadeOutPopup clears
     * it; while it is true, fadeOutPopup starts no new timer.
     */
    private boolean mPopupAnimating = false;
    private boolean mFastScrollAnimating = false;
    /**
     * Incremented for each popup timer started, so a firing timer can tell whether a newer one has
     * replaced it.
     */
    private int mPopupToken = 0;
    /**
     * Created without a Looper argument, so it binds to the looper of the constructing thread;
     * mClapTask runs there.
     */
    private Handler mHandler = new Handler();
    private Runnable mClapTask = new Runnable() {
        // Takes a snapshot of the post and count and zeroes the count before the network call, so
        // taps made while the request is in flight start a fresh batch instead of being sent
        // twice. Example: three taps are sent with count 3, and a fourth tap during that request
        // counts from 1.
        private Subscription request() {
            final NGGPost post = mPost;
            final long count = mClapCount;
            mClapCount = 0;
            return mTimelineModelHandler.requestGood(post.getTalkId(),
                    post.getPostId(),
                    count)
                    .subscribe(new Observer<GoodResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Claps from a failed request are dropped, not retried.
                        }

                        @Override
                        public void onNext(GoodResponse response) {
                            // クラップ成功後サーバーから渡された合計クラップ数をセットする
                            NGGPost target = post;
                            // Prefers the instance the talk handler holds for this post key, so
                            // the server total is written to that stored copy; falls back to the
                            // snapshot when none is found.
                            if (mTalkModelHandler != null) {
                                NGGPost result = mTalkModelHandler.getPost(post.getPostKey());
                                target = result == null ? post : result;
                            }
                            target.setGood((long) response.totalCount);
                            target.safeUpdate();
                        }
                    });
        }
        @Override
        public void run() {
            // Guards against a run with nothing to send, for example after a request has already
            // taken the count.
            if (mClapCount <= 0) return;
            // With no composite subscription the request is still sent, only it is not tracked for
            // later unsubscribe.
            if (mCompositeSubscription != null) {
                mCompositeSubscription.add(request());
            } else {
                request();
            }
        }
    };

    public SearchPresenter(Context context, ISearchView view) {
        super(context, view);
        mTalkModelHandler = new TalkModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
        mCommonModelHandler = new CommonModelHandler(context);
        mTimelineModelHandler = new TimelineModelHandler(context);
    }

    /**
     * トレンドワードを取得する
     */
    public void getTrendWord() {
        // Asks for pickup words with the single category "1"; a failure reports onFailureTrendWord
        // rather than the generic search error.
        mCompositeSubscription.add(
                mCommonModelHandler.getPickupWord(Collections.singletonList("1"))
                        .subscribe(new CrashlyticsObserver<PickupWordResponse>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                mView.onFailureTrendWord();
                            }

                            @Override
                            public void onNext(PickupWordResponse response) {
                                super.onNext(response);
                                mView.onReceivedPickupWord(response);
                            }
                        })
        );
    }

    /**
     * 初回検索時のユーザー取得。
     */
    private void searchUserFromServer(@NonNull String query) {
        // Fetches only the first page of users, at offset 0 with LIMIT rows.
        mCompositeSubscription.add(
                mUserModelHandler
                        .requestUserSearch(query, 0, LIMIT)
                        .subscribe(new CrashlyticsObserver<SearchUserResult>() {

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                mView.onSearchError();
                            }

                            @Override
                            public void onNext(SearchUserResult result) {
                                super.onNext(result);
                                mView.onSearchUser(result);
                            }
                        }));
    }

    /**
     * 初回検索時のトーク取得
     */
    private void searchTalkFromServer(@NonNull String query, int kind) {
        // First page of talks at offset 0 with LIMIT rows; searchFromServer passes kind 0.
        mCompositeSubscription.add(
                mTalkModelHandler.requestTalkSearch(
                        query,
                        0,
                        LIMIT,
                        kind
                )
                        .subscribe(new CrashlyticsObserver<SearchTalkResult>() {

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                mView.onSearchError();
                            }

                            @Override
                            public void onNext(SearchTalkResult result) {
                                super.onNext(result);
                                mView.onSearchTalk(result);
                            }
                        })
        );
    }

    /**
     * 初回検索時の投稿検索
     */
    public void searchTalkPost(final String query, int page) {
        // The first page fetches a fixed 15 rows, and each later page fetches LIMIT rows starting
        // at page×LIMIT−15. For example, if LIMIT were 20, page 2 would read 20 rows from offset
        // 25.
        int defaultLimit = page == 0 ? 15 : LIMIT;
        int offset = page == 0 ? 0 : (page * LIMIT - 15);
        mCompositeSubscription.add(
                mTalkModelHandler.talkPostSearch(query, offset, defaultLimit)
                        .subscribe(new CrashlyticsObserver<SearchPostResult>() {

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                mView.onSearchError();
                            }

                            @Override
                            public void onNext(SearchPostResult result) {
                                super.onNext(result);
                                mView.onSearchPost(result);
                                // The query is logged together with the server hit count, and only
                                // after a successful result.
                                AnswersLogManager.getInstance().sendSearch(query, result.hitCount);
                            }
                        })
        );
    }

    /**
     * サーバーから検索結果を取得する。
     */
    public void searchFromServer(String query) {
        // ハッシュタグ検索
        searchHashTags(query);
        // ユーザー検索
        searchUserFromServer(query);
        // トーク検索(kind=0固定)
        searchTalkFromServer(query, 0);
        // 投稿検索
        searchTalkPost(query, 0);
    }

    /**
     * 画像付き投稿を絞り込む
     */
    public void refineImagePost(final String query, final int page) {
        // Passes LIMIT×page as the offset and leaves the page size to talkPostSearchImage. Errors
        // go to onImageRefineError, while the movie and news refinements report onSearchError.
        mCompositeSubscription.add(
                mTalkModelHandler.talkPostSearchImage(query, (LIMIT * page))
                        .subscribe(new CrashlyticsObserver<SearchPostResult>() {

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                mView.onImageRefineError();
                            }

                            @Override
                            public void onNext(SearchPostResult result) {
                                super.onNext(result);
                                mView.onImagePostSearchFinished(result);
                            }
                        })
        );
    }

    /**
     * 動画付き投稿を絞り込む
     */
    public void refineMoviePost(final String query, final int page) {
        // Uses the same offset rule as refineImagePost, so page 0 starts at 0 and page 1 starts at
        // LIMIT.
        mCompositeSubscription.add(
                mTalkModelHandler.talkPostSearchMovie(query, (LIMIT * page))
                        .subscribe(new CrashlyticsObserver<SearchPostResult>() {

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                mView.onSearchError();
                            }

                            @Override
                            public void onNext(SearchPostResult result) {
                                super.onNext(result);
                                mView.onMoviePostSearchFinished(result);
                            }
                        })
        );
    }

    /**
     * ニュースを絞り込む
     */
    public void refineNewsPost(final String query, final int page) {
        // News refinement with the same LIMIT×page offset; results arrive through
        // onNewsPostSearchFinished.
        mCompositeSubscription.add(
                mTalkModelHandler.talkPostSearchNews(query, (LIMIT * page))
                        .subscribe(new CrashlyticsObserver<SearchPostResult>() {

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                mView.onSearchError();
                            }

                            @Override
                            public void onNext(SearchPostResult result) {
                                super.onNext(result);
                                mView.onNewsPostSearchFinished(result);
                            }
                        })
        );
    }

    /**
     * クラップ（連続したクラップは一定時間後にまとめて送信）
     */
    public void clap(NGGPost post) {
        // Tapping a different post while claps for the previous one are pending sends that batch
        // at once, so its count is credited to the post it was tapped on.
        if (mPost != null && mPost != post && mClapCount > 0) {
            mHandler.removeCallbacks(mClapTask);
            mClapTask.run();
        }
        mPost = post;
        // Restarts the delay on every tap, so the send happens CLAP_INTERVAL after the last tap of
        // a burst. Example: three taps, each within the interval of the one before, produce one
        // request with count 3.
        mHandler.removeCallbacks(mClapTask);
        mHandler.postDelayed(mClapTask, ApplicationConst.CLAP_INTERVAL);
        // When clap() is called on the Handler's thread, the task cannot run before this
        // increment, so the send includes this tap.
        ++mClapCount;
    }

    public void retalk(NGGTalk talk, NGGPost post, ReTalkToastView view) {
        // A null talk, post or view makes the call a no-op, with no view callback.
        if (talk == null || post == null || view == null) return;
        // The retalk body is a single type-7 element that points at the original post by post id,
        // talk id and local id; the post id is narrowed to int.
        List<BodyDto.BaseBodyType> bodyList = new ArrayList<>();
        BodyDto.BodyType7 body = new BodyDto.BodyType7();
        body.postId = (int) post.getPostId();
        body.talkId = post.getTalkId();
        body.localId = post.getLocalId();
        bodyList.add(body);
        // Posts into the target talk with type 5 and a fresh random request id.
        mCompositeSubscription.add(
                mTimelineModelHandler.requestTalkPost(talk.getTalkId(), UUID.randomUUID().toString(), 5, bodyList)

                        .subscribe(new CrashlyticsObserver<NGGPost>() {
                            @Override
                            public void onNext(NGGPost nggPost) {
                                // On success this refreshes the original post's counts, then tells
                                // the toast view which talk the post was shared to.
                                updatePostRTCount(post.getTalkId(), String.valueOf(post.getPostId()));
                                view.setTalk(post.getTalkId(), talk);
                            }
                        })
        );
    }

    private void updatePostRTCount(String talkId, String postId) {
        // Skips the refresh when either id is empty.
        if (TextUtils.isEmpty(talkId) || TextUtils.isEmpty(postId)) return;
        mCompositeSubscription.add(
                mTimelineModelHandler.requestPostActionCount(talkId, postId)
                        .subscribe(new CrashlyticsObserver<Pair<Integer, Map<Integer, NGGPost>>>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                            }

                            @Override
                            public void onNext(Pair<Integer, Map<Integer, NGGPost>> response) {
                                // The map is keyed by integer post id, so the string id is parsed
                                // back to an int; if the map has no entry for it, the view
                                // receives null.
                                mView.onRetalkSuccess(response.second.get(Integer.parseInt(postId)));
                            }
                        })
        );
    }

    /**
     * 一定時間後にポップアップを自動的に消す
     */
    public void fadeOutPopup(final View v) {
        if (v == null || v.getVisibility() == View.GONE) return;
        // Only one popup timer can be pending at a time; the token taken below lets the callback
        // skip the fade if a later call has replaced it.
        if (mPopupAnimating) return;
        mPopupAnimating = true;
        final int token = ++mPopupToken;
        mCompositeSubscription.add(
                Observable.timer(2000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CrashlyticsObserver<Long>() {
                            @Override
                            public void onNext(Long aLong) {
                                super.onNext(aLong);
                                // cancelFadeOutPopup clears the flag, so a pending timer then
                                // skips the fade. A new fadeOutPopup call after a cancel starts a
                                // second timer, and only that newest timer fades the view.
                                if (!mPopupAnimating || token != mPopupToken) return;
                                AnimationUtil.fadeOut(v);
                                mPopupAnimating = false;
                            }
                        })
        );
    }

    public void cancelFadeOutPopup() {
        // Only clears the flag: the pending timer still fires but skips the fade.
        mPopupAnimating = false;
    }

    public void fadeOutFastScroll(final View v) {
        // Absent or already hidden views are skipped, and the flag keeps one 1-second timer
        // pending at most; it is cleared once the fade has run.
        if (v == null || v.getVisibility() == View.GONE) return;
        if (mFastScrollAnimating) return;
        mFastScrollAnimating = true;
        mCompositeSubscription.add(
                Observable.timer(1000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CrashlyticsObserver<Long>() {
                            @Override
                            public void onNext(Long aLong) {
                                super.onNext(aLong);
                                AnimationUtil.fadeOut(v);
                                mFastScrollAnimating = false;
                            }
                        })
        );
    }

    public void dismissSwipeRefresh(final SwipeRefreshLayout layout) {
        // Turns off the refresh spinner 3 seconds after the call, whether or not any load has
        // finished; each call starts its own timer.
        mCompositeSubscription.add(
                Observable.timer(3000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CrashlyticsObserver<Long>() {
                            @Override
                            public void onNext(Long aLong) {
                                super.onNext(aLong);
                                layout.setRefreshing(false);
                            }
                        })
        );
    }

    public void showRecentKeyword() {
        mCompositeSubscription.add(
                Observable.timer(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CrashlyticsObserver<Long>() {
                            @Override
                            public void onNext(Long aLong) {
                                super.onNext(aLong);
                            }
                        })
        );
    }

    private void searchHashTags(String query) {
        // A new HashTagApi service is created from the shared Retrofit client on each search. The
        // request runs on the IO scheduler and its result arrives on the main thread.
        Retrofit retrofit = ApiClient.getClient(mContext)
                .getRetrofit();

        mCompositeSubscription.add(
                retrofit
                        .create(HashTagApi.class)
                        .searchHashTag(query, ApplicationConst.LIST_LIMIT)
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ApiResponse<List<String>>>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors are only printed, and the view gets no hashtag callback
                                // on failure.
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(ApiResponse<List<String>> response) {
                                // Passes the returned list through unchanged; the request asks for
                                // up to LIST_LIMIT tags.
                                mView.onSearchHashTag(response.data);
                            }
                        })
        );
    }
}
