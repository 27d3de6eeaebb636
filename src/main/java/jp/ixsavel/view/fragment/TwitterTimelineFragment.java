/*
 * Shows the signed-in user's Twitter home timeline in a list, or a connect prompt when the saved
 * timeline flag is off. onCreateView attaches a scroll listener that drives the FAB and, below
 * Android 5, the app bar, then builds either the prompt or the timeline adapter. Pull-to-refresh
 * asks TwitterTimelineUtil whether a refresh is allowed. If it is, the adapter refreshes and a
 * 15-second timer acts as a fallback that hides the spinner; if not, a 1-second timer hides it.
 * Timer subscriptions are kept in mCompositeSubscription, which onPause clears. Post-success
 * events from the bus are held in mPost and shown as a snackbar on the next resume. Tapping a
 * tweet caches it and opens the share screen with its id.
 */
package jp.ixsavel.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.Timeline;
import com.twitter.sdk.android.tweetui.TimelineResult;

import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.manager.TweetCacheManager;
import jp.ixsavel.presenters.views.TabView;
import jp.ixsavel.reset.model.event.PostSuccessEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.reset.vendor.twitter.NGGTwitterHomeTimeline;
import jp.ixsavel.reset.vendor.twitter.NGGTwitterListView;
import jp.ixsavel.reset.vendor.twitter.NGGTwitterTimelineListAdapter;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.DebugUtil;
import jp.ixsavel.utils.TwitterTimelineUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.talk.SharePostActivity;
import jp.ixsavel.view.component.ReTalkToastView;
import jp.ixsavel.view.toptab.home.FabScrollListener;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class TwitterTimelineFragment extends ListFragment implements TabView {

	/**
	 * Maximum tweets per request outside debug builds; debug builds read the value from DebugUtil
	 * instead.
	 */
	private static final int TWEETS_PER_REQUEST = 100;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * The pending spinner timer. Only one is tracked, because startSwipeRefreshTimer cancels the
	 * previous one first.
	 */
	private Subscription mSwipeRefreshSubscription;
	private ListView mListView;
	private NestedScrollView mNestedScrollView;

    /**
     * The post from the latest success event. onResume shows it and then sets it to null, so each
     * post is shown once.
     */
    private NGGPost mPost;
    /**
     * Holds the timer subscriptions and is also given to the timeline builder. onPause clears it,
     * onDestroy sets it to null, and onResume recreates it if it is null.
     */
    private SafeCompositeSubscription mCompositeSubscription = new SafeCompositeSubscription();

	public static Fragment newInstance() {
		return new TwitterTimelineFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so a post event that arrives while
        // the fragment is paused is still stored in mPost.
        BusProvider.getInstance().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_twitter_timeline, container, false);
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mNestedScrollView = (NestedScrollView) view.findViewById(R.id.nested_scroll_view);
		// On Android 5 and above the list takes part in nested scrolling; on older versions the
		// scroll listener expands and collapses the app bar itself.
		if (CommonUtils.isAndroid5Above() && mListView != null) {
			mListView.setNestedScrollingEnabled(true);
		}
		// The scroll listener is attached before checkTwitterStatus, which may add the header and
		// set the adapter.
		initListView();
        checkTwitterStatus();
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();

        if (mCompositeSubscription == null) {
            mCompositeSubscription = new SafeCompositeSubscription();
        }
        if (mPost != null) {
            // The snackbar is anchored to the list and shown for the post stored by postSuccess.
            showPostSuccessSnackBar(mListView, mPost);
            mPost = null;
        }
    }

    @Override
	public void onPause() {
		super.onPause();

        if (mCompositeSubscription != null) {
            // Clearing unsubscribes any pending spinner timer, and the spinner is then hidden
            // directly.
            mCompositeSubscription.clear();
        }
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onDestroy() {
        // Unregistered before super.onDestroy, so no bus events reach a destroyed fragment.
        BusProvider.getInstance().unregister(this);
        if (mCompositeSubscription != null) {
            mCompositeSubscription = null;
        }
		super.onDestroy();
	}

	public void scrollToTop() {
		if (mListView != null) {
			// setSelection(0) jumps to the first row; when the timeline was built, that row is the
			// refresh-info header.
			mListView.setSelection(0);
		}
	}

    /**
     * Twitterの連携を確認
     */
    private void checkTwitterStatus() {
        // If the flag is false, the connect prompt is shown and the swipe layout is made
        // INVISIBLE; if true, the prompt is hidden and the timeline is built. Each branch logs a
        // different screen name.
        if (UserUtil.loadTwitterTimelineFlag(getContext()) == false) {
            mNestedScrollView.setVisibility(View.VISIBLE);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setVisibility(View.INVISIBLE);
            }
            LogTrackingManager.getManager(getContext()).logTrackingView(getContext(), "top", "top/twitter/connect");
        } else {
            mNestedScrollView.setVisibility(View.GONE);
            createTwitterTimeline();
            LogTrackingManager.getManager(getContext()).logTrackingView(getContext(), "top", "top/twitter");
        }

    }

    private void createTwitterTimeline() {
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        // With no active session, nothing is built: the prompt is already hidden, so the list
        // stays empty.
        if (session == null) {
            return;
        }
        // Timeline setup
        NGGTwitterHomeTimeline userTimeline = new NGGTwitterHomeTimeline.Builder()
                .userId(session.getUserId())
                .compositeSubscription(mCompositeSubscription)
                .maxItemsPerRequest(ApplicationConst.IS_DEBUG ? DebugUtil.loadTwitterTimelineRequestMaxItems(getContext()) : TWEETS_PER_REQUEST)
                .build(getContext());

        // The header is added before setListAdapter, the order that older ListView versions
        // require.
        mListView.addHeaderView(LayoutInflater.from(getContext()).inflate(R.layout.listview_item_twitter_refresh_info, null));
        final CustomTweetTimelineListAdapter adapter = new CustomTweetTimelineListAdapter(getContext(), userTimeline, 0);
        setListAdapter(adapter);

        TwitterTimelineUtil.checkFutureTime(getContext(), System.currentTimeMillis());
        mSwipeRefreshLayout.setColorSchemeResources(R.color.app_red, R.color.app_pink);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned on here, so every path below must turn it off, either
                // through the callback or through a timer.
                mSwipeRefreshLayout.setRefreshing(true);
                // When a refresh is not allowed, no fetch is made and a 1-second timer only hides
                // the spinner.
                if (TwitterTimelineUtil.refreshable(getContext(), true)) {
                    // Fallback: if neither callback arrives within 15 seconds, the timer hides the
                    // spinner.
                    startSwipeRefreshTimer(15);
                    adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                        @Override
                        public void success(Result<TimelineResult<Tweet>> result) {
                            // On both success and failure, the spinner is hidden and the fallback
                            // timer is cancelled so it does not fire later.
                            mSwipeRefreshLayout.setRefreshing(false);
                            cancelSwipeRefreshTimer();
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            exception.printStackTrace();
                            cancelSwipeRefreshTimer();
                        }
                    });
                } else {
                    startSwipeRefreshTimer(1);
                }
            }
        });
    }

    /**
	 * ScrollListener をセット
	 */
	private void initListView() {
		// The offset is read through NGGTwitterListView.computeVerticalScrollOffset, so the
		// listener is attached only to that list type.
		if (mListView != null && mListView instanceof NGGTwitterListView) {
			final FabScrollListener fabScrollListener = new FabScrollListener((FabScrollListener.Callback) getActivity(), ((MainActivity)getActivity()).getFab());
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // A scroll must move more than 50 pixels before the app bar reacts; speeds below
                // 10 items per second count as slow.
                private final static int THRESHOLD_DISTANCE = 50;//pixel
                private final static double THRESHOLD_SPEED = 10;//items/sec

                // mPreviousOffsetForFab follows every callback and gives the FAB a per-event
                // delta. mPreviousOffset moves only after a change larger than the threshold.
                private int mPreviousOffsetForFab;
                private int mPreviousFirstVisibleItem = 0;
                private int mPreviousOffset;
                private long mPreviousEventTime = 0;
                private double mSpeed = 0;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int currentOffset = ((NGGTwitterListView) mListView).computeVerticalScrollOffset();
                    // The delta is measured from the last threshold crossing, not from the
                    // previous event.
                    int delta = currentOffset - mPreviousOffset;
                    if (CommonUtils.isAndroid5Above() == false) {
                        if (mPreviousFirstVisibleItem != firstVisibleItem) {
                            long currTime = System.currentTimeMillis();
                            // Items per second between changes of the first visible item. For
                            // example, a change 200 ms after the previous one gives 1/200*1000 =
                            // 5, which is below 10. The first change measures from time 0, so its
                            // speed is close to 0.
                            mSpeed = ((1 / (double) (currTime - mPreviousEventTime)) * 1000);
                            mPreviousFirstVisibleItem = firstVisibleItem;
                            mPreviousEventTime = currTime;
                        }
                        // Scrolling down by more than 50 px collapses the app bar and scrolling up
                        // expands it; the second argument tells whether the speed is below the
                        // threshold.
                        if (delta > THRESHOLD_DISTANCE) {
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).expandAppBarLayout(false, mSpeed < THRESHOLD_SPEED);
                            }
                        } else if (delta < -THRESHOLD_DISTANCE) {
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).expandAppBarLayout(true, mSpeed < THRESHOLD_SPEED);
                            }
                        }
                        // Because the baseline moves only after a crossing, small moves add up.
                        // For example, three scrolls of 20 px reach 60 and trigger the app bar.
                        if (Math.abs(delta) > THRESHOLD_DISTANCE) {
                            mPreviousOffset = currentOffset;
                        }
                    }
                    // There is no RecyclerView here, so null is passed, with the vertical change
                    // since the last callback as dy.
                    fabScrollListener.onScrolled(null, 0, currentOffset - mPreviousOffsetForFab);
                    mPreviousOffsetForFab = currentOffset;
                }
            });
		}

	}

	/**
	 * SwipeRefresh の timer start
	 * @param timerSeconds タイマーの秒数
	 */
	private void startSwipeRefreshTimer(int timerSeconds) {
		// Any pending timer is cancelled first, so at most one is tracked.
		cancelSwipeRefreshTimer();
        // When the composite is null after onDestroy, no timer is started.
        if (mCompositeSubscription != null) {
            // Emits once after timerSeconds and delivers on the main thread; if the spinner is
            // still showing, it is hidden.
            mSwipeRefreshSubscription = Observable.timer(timerSeconds, TimeUnit.SECONDS)
                    .observeOn(IOScheduler.getScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CrashlyticsObserver<Long>() {
                        @Override
                        public void onNext(Long tick) {
                            super.onNext(tick);
                            // The reference is cleared because this timer has fired and needs no
                            // cancelling.
                            mSwipeRefreshSubscription = null;
                            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
            // Added to the composite so that onPause's clear also unsubscribes it.
            mCompositeSubscription.add(mSwipeRefreshSubscription);
        }
	}

	/**
	 * SwipeRefresh の timer cancel
	 */
	private void cancelSwipeRefreshTimer() {
		if (mCompositeSubscription != null && mSwipeRefreshSubscription != null) {
            // The timer is dropped from the composite and the reference is cleared.
            mCompositeSubscription.remove(mSwipeRefreshSubscription);
			mSwipeRefreshSubscription = null;
		}
	}

    //region 投稿確認

    /**
     * 投稿成功Event
     * @param event 投稿成功Event
     */
    @Subscribe
    public void postSuccess(PostSuccessEvent event) {
        // Only stores the post; it is shown at the next onResume. A later event replaces an
        // earlier one that was not yet shown.
        mPost = event.post;
    }

    /**
     * 投稿に成功した時の snackBar
     * @param anchorView anchorView
     * @param nggPost 成功した投稿
     */
    public void showPostSuccessSnackBar(View anchorView, NGGPost nggPost) {
        // Nothing is shown when the anchor, the post or its talk is missing.
        if (anchorView == null || nggPost == null || nggPost.getTalk() == null) {
            return;
        }
        // Empty text, because the built-in message view is hidden and a custom view supplies the
        // content.
        Snackbar snackBar = Snackbar.make(anchorView, "", Snackbar.LENGTH_LONG);

        // snackBar のデザインを取得して、メッセージ用のTextViewを INVISIBLE にしておく
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackBar.getView();
        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);

        // layout に toastView を add
        ReTalkToastView toastView = new ReTalkToastView(getContext());
        toastView.setTalk(null, nggPost.getTalk());
        toastView.setPostSuccessText(getString(R.string.label_twitter_timeline_post_success));
        toastView.setDismissBySelf(false);
        // Index 0 puts the toast view first in the snackbar layout, ahead of the hidden text view.
        layout.addView(toastView, 0);

        snackBar.show();
    }
    //endregion

    /**
     * TwitterTimeline用の Adapter
     */
    public class CustomTweetTimelineListAdapter extends NGGTwitterTimelineListAdapter {

        public CustomTweetTimelineListAdapter(Context context, Timeline<Tweet> timeline, int defStyle) {
            super(context, timeline, defStyle);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The listener is set again on every getView call, so a recycled row always opens the
            // tweet at its current position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tweet tweet = (Tweet) getItem(position);
                    // The activity receives only the id, so the tweet is put into
                    // TweetCacheManager first if it is not already cached.
                    if (TweetCacheManager.getInstance().hasTweet(tweet.getId()) == false) {
                        TweetCacheManager.getInstance().addTweet(tweet);
                    }
                    SharePostActivity.launchActivity(TwitterTimelineFragment.this.getContext(), tweet.getId());
                }
            });
            return view;
        }

    }

}
