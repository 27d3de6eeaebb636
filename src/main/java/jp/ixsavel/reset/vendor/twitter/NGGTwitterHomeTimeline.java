/*
 * Supplies the Twitter home timeline in pages to the TweetUi timeline widgets. It calls the
 * statuses service and turns each returned tweet list into a TimelineResult whose cursor spans
 * that page's ids. next fetches newer tweets, records load counters and the refresh time, and
 * caches the page on a background scheduler; if that request fails it falls back to the cached
 * list. previous fetches older tweets below a given id, but only when the stored settings allow
 * paging.
 */
package jp.ixsavel.reset.vendor.twitter;

import android.content.Context;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;
import com.twitter.sdk.android.tweetui.Timeline;
import com.twitter.sdk.android.tweetui.TimelineCursor;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetUi;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.TwitterTimelineUtil;

import retrofit.client.Header;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;

public class NGGTwitterHomeTimeline implements Timeline<Tweet> {

    /**
     * Collects optional settings; a null TweetUi is rejected at once, and a null
     * maxItemsPerRequest later becomes 200 in the timeline constructor.
     */
    public static class Builder {
        private final TweetUi tweetUi;
        private Long mUserId;
        private String mScreenName;
        private Integer mMaxItemsPerRequest = MAX_ITEMS_PER_REQUEST;
        private SafeCompositeSubscription mCompositeSubscription;

        /**
         * Initializes a builder using the default TweetUi instance.
         */
        public Builder() {
            this(TweetUi.getInstance());
        }

        /**
         * Initializes a builder using the TweetUi instance.
         */
        public Builder(TweetUi tweetUi) {
            if (tweetUi == null) {
                throw new IllegalArgumentException("TweetUi instance must not be null");
            }
            this.tweetUi = tweetUi;
        }

        public Builder userId(Long userId) {
            this.mUserId = userId;
            return this;
        }

        public Builder screenName(String screenName) {
            this.mScreenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.mMaxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public Builder compositeSubscription(SafeCompositeSubscription compositeSubscription) {
            this.mCompositeSubscription = compositeSubscription;
            return this;
        }

        public NGGTwitterHomeTimeline build(Context context) {
            return new NGGTwitterHomeTimeline(mUserId, mScreenName, mMaxItemsPerRequest, context, mCompositeSubscription
            );
        }
    }

    /**
     * Used as the page size whenever no size, or a null size, is supplied.
     */
    static final int MAX_ITEMS_PER_REQUEST = 200;
    final Integer mMaxItemsPerRequest;
    final StatusesService mStatusesService;
    final Long mUserId;
    final String mScreenName;
    final Context mContext;
    /**
     * When this is null, fetched pages are never cached, because saveTweetList needs it to hold
     * the background save.
     */
    final SafeCompositeSubscription mCompositeSubscription;

    public NGGTwitterHomeTimeline(Long userId, String screenName, Integer
            maxItemsPerRequest, Context context, SafeCompositeSubscription compositeSubscription) {
        this.mUserId = userId;
        this.mScreenName = screenName;
        this.mMaxItemsPerRequest = maxItemsPerRequest == null ? MAX_ITEMS_PER_REQUEST :
                maxItemsPerRequest;
        this.mContext = context;
        this.mCompositeSubscription = compositeSubscription;
        // The service is taken once, here, so the Twitter API client must already be available
        // when build runs.
        mStatusesService = Twitter.getApiClient().getStatusesService();
    }

    @Override
    public void next(final Long sinceId, final Callback<TimelineResult<Tweet>> callback) {

        // Passing sinceId asks only for tweets newer than that id; with a null sinceId the request
        // returns the latest page.
        mStatusesService.homeTimeline(mMaxItemsPerRequest, sinceId, null, null, null, false,
                true, new Callback<List<Tweet>>() {

                    @Override
                    public void success(Result<List<Tweet>> result) {
                        if (callback != null) {
                            new NGGTwitterHomeTimeline.TweetsCallback(callback).success
                                    (result);
                        }

                        // The counters and the refresh time are written after the callback has
                        // received the page, and only for successful requests.
                        TwitterTimelineUtil.incrementTweetsLoadingTimes
                                (mContext);
                        TwitterTimelineUtil.saveTweetsPullToRefreshTime(mContext, System
                                .currentTimeMillis());
                        // Only pages from next are cached, so the failure fallback below shows the
                        // most recently fetched newest page rather than an older one.
                        saveTweetList(result.data);
                    }

                    @Override
                    public void failure(TwitterException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            // On failure, any cached list is delivered through TweetsCallback as a
                            // successful page with an empty response, so the view still fills; the
                            // error reaches the caller only when there is no cache.
                            final List<Tweet> tweetList = TwitterTimelineUtil
                                    .loadTweetList(mContext);
                            if (tweetList != null && tweetList.size() > 0) {
                                new NGGTwitterHomeTimeline.TweetsCallback(callback).success(new
                                        Result<List<Tweet>>(tweetList, new Response("", 200, "", new ArrayList<Header>(), null)));
                            } else {
                                callback.failure(e);
                            }
                        }
                    }
                });
    }

    @Override
    public void previous(final Long maxId, final Callback<TimelineResult<Tweet>> callback) {
        // When paging is off, no request is made and the callback is never called.
        if (!TwitterTimelineUtil.pageable(mContext)) {
            return;
        }

        // The API treats max_id as inclusive, so subtracting one skips the tweet already shown: a
        // maxId of 1000 requests tweets with ids up to 999.
        mStatusesService.homeTimeline(mMaxItemsPerRequest, null, maxId - 1, null, null, false,
                true, new Callback<List<Tweet>>() {
                    @Override
                    public void success(Result<List<Tweet>> result) {
                        if (callback != null) {
                            new NGGTwitterHomeTimeline.TweetsCallback(callback).success(result);
                        }

                        TwitterTimelineUtil.incrementTweetsLoadingTimes(mContext);
                    }

                    @Override
                    public void failure(TwitterException e) {
                        // A failed older page is logged and passed on to the callback.
                        e.printStackTrace();
                        if (callback != null) {
                            callback.failure(e);
                        }
                    }
                });

    }

    /**
     * Adapts a raw tweet list into a TimelineResult for the widget's callback, passing failures
     * straight through.
     */
    static class TweetsCallback extends Callback<List<Tweet>> {
        protected final Callback<TimelineResult<Tweet>> mCallback;

        TweetsCallback(Callback<TimelineResult<Tweet>> cb) {
            this.mCallback = cb;
        }

        @Override
        public void success(Result<List<Tweet>> listResult) {
            List<Tweet> tweets = listResult.data;
            // A null list ends here without calling the wrapped callback at all.
            if (tweets == null) {
                return;
            }
            // Tweets arrive newest first, so the last tweet holds the lowest id and the first
            // holds the highest; for ids 900, 850, 800 the cursor is min 800, max 900. An empty
            // list yields a cursor of two nulls.
            final Long minId = tweets.size() > 0 ? tweets.get(tweets.size() - 1).getId() : null;
            final Long maxId = tweets.size() > 0 ? tweets.get(0).getId() : null;

            final TimelineResult<Tweet> result = new TimelineResult<>(
                    new TimelineCursor(minId, maxId), tweets);

            if (mCallback != null) {
                mCallback.success(result, listResult.response);
            }
        }

        @Override
        public void failure(TwitterException ex) {
            if (mCallback != null) {
                mCallback.failure(ex);
            }
        }
    }

    /**
     * Returning early on an empty or null list leaves whatever TwitterTimelineUtil already stored
     * untouched.
     */
    private void saveTweetList(final List<Tweet> tweetList) {
        if (tweetList == null || tweetList.size() == 0) {
            return;
        }
        if (mCompositeSubscription != null) {
            // The save runs on the IO scheduler, and its subscription is added to the shared
            // composite so the owner can cancel it along with the rest.
            mCompositeSubscription.add(
                    Observable.create(new Observable.OnSubscribe<Void>() {

                        @Override
                        public void call(Subscriber<? super Void> subscriber) {
                            // An exception thrown by the save reaches the observer's onError; a
                            // successful save emits no events.
                            TwitterTimelineUtil.saveTweetList(mContext, tweetList);
                        }

                    })
                            .subscribeOn(IOScheduler.getScheduler())
                            .observeOn(IOScheduler.getScheduler())
                            .subscribe(new CrashlyticsObserver<Void>() {
                                @Override
                                public void onError(Throwable t) {
                                    super.onError(t);
                                }

                                @Override
                                public void onNext(Void result) {
                                    super.onNext(result);
                                }
                            })
            );
        }
    }
}
