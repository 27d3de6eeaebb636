/*
 * Shows the post feed for one hashtag. The activity passes network work to HashTagFeedPresenter
 * and renders the results in HashTagFeedAdapter through the HashTagFeedView callbacks. onCreate
 * reads the tag from the intent and loads the first page plus related tags, and pull-to-refresh
 * reloads both. Scrolling asks for older pages with loadMore true, so those results are appended
 * rather than replacing the list. Like and retalk events from the bus are logged and forwarded to
 * the presenter, and the bus registration lasts from onCreate to onDestroy.
 */
package jp.ixsavel.view.hashtag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Subscribe;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.data.model.request.type.ListDirection;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.manager.NGGLifecycleListener;
import jp.ixsavel.reset.model.event.LikeEvent;
import jp.ixsavel.reset.model.event.ReTalkFromDialogEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.component.ReTalkToastView;

public class HashTagFeedActivity extends BaseProgressBarActivity implements HashTagFeedView {
    /**
     * Intent extra key. IntentBuilder writes it, and currentHashTag and onCreate read it.
     */
    public final static String HASHTAG = "jp.ixsavel.HashTagFeedActivity.hashtag";
    /**
     * Label sent with the like and retalk analytics and passed to the retalk toast.
     */
    private final String REFERRER = "hashtag-feed";

    public String currentHashTag() {
        return getIntent().getStringExtra(HASHTAG);
    }

    private HashTagFeedAdapter mAdapter;
    private HashTagFeedPresenter mPresenter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag_feed);
        mPresenter = new HashTagFeedPresenter(this, this);
        setPresenter(mPresenter);

        // The dialog stays up until onLoadFeed, onLoadMoreFeed or onLoadError dismisses it.
        showProgressDialog();

        // Registration happens before the empty-tag check, so an activity that finishes at once
        // still unregisters in onDestroy.
        BusProvider.getInstance().register(this);

        String hashTag = getIntent().getStringExtra(HASHTAG);
        if (TextUtils.isEmpty(hashTag)) {
            // finish does not leave onCreate, so the return skips setup for the empty tag.
            finish();
            return;
        }
        initToolbar(hashTag);
        initList(hashTag);

        // First page: PREV direction, no delimiter, and loadMore false, so the result goes to
        // onLoadFeed and replaces the adapter's posts.
        mPresenter.loadFeed(hashTag, ListDirection.PREV, null, false);
        mPresenter.loadRelatedHashTags(hashTag);
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    private void initToolbar(String hashTag) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_hashtag);
        toolbar.setTitle("#" + hashTag);
        // setElevation is only called when CommonUtils reports Android 5 or above.
        if (CommonUtils.isAndroid5Above())
            toolbar.setElevation(getResources().getDimensionPixelOffset(R.dimen.dp4));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initList(final String hashTag) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        //更新時の表示
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.app_red));
        //更新時のイベントをセット
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh repeats the onCreate requests. The new first page replaces the feed, and
                // the related tags are fetched again.
                mPresenter.loadFeed(hashTag, ListDirection.PREV, null, false);
                mPresenter.loadRelatedHashTags(hashTag);
                // Hides the spinner after 3000 ms even if no response has come. A successful
                // onLoadFeed can hide it earlier.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });
        // RecyclerView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.talk_post_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new HashTagFeedAdapter();
        recyclerView.setAdapter(mAdapter);
        // The listener passes the delimiter id for the next older page. loadMore true sends that
        // page to onLoadMoreFeed, which appends it.
        recyclerView.addOnScrollListener(new HashTagFeedScrollListener(mAdapter) {
            @Override
            void onLoadPrev(Long delimiterId) {
                mPresenter.loadFeed(hashTag, ListDirection.PREV, delimiterId, true);
            }
        });
    }

    /**
     * The new like total is not shown on this screen.
     */
    @Override
    public void onLiked(int totalCount) {
    }

    @Override
    public void onLoadFeed(HashTagFeedAdapter.TalkPostResponse response) {
        mSwipeRefreshLayout.setRefreshing(false);
        dismissProgressDialog();
        // An empty page hides the list and shows the empty view. The return skips setPosts, so the
        // adapter keeps whatever it showed before.
        if (response.posts.size() == 0) {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            return;
        } else {
            findViewById(R.id.empty_view).setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        mAdapter.setPosts(response);
    }

    @Override
    public void onLoadRelatedHashTags(List<String> hashTags) {
        mAdapter.setRelatedHashTags(hashTags);
    }

    @Override
    public void onLoadMoreFeed(HashTagFeedAdapter.TalkPostResponse response) {
        // The append path leaves the refresh spinner and view visibility as they were.
        dismissProgressDialog();
        mAdapter.addPosts(response);
    }

    @Override
    public void onLoadError() {
        dismissProgressDialog();
        // On error, the list and the empty view are both made visible.
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
    }

    @Override
    public void onReTalked(String talkId, String talkName, Long postId) {
        ((ReTalkToastView) findViewById(R.id.retalk_toast)).setTalk(talkId, talkName, postId, REFERRER);
    }

    @Subscribe
    public void onLikePost(LikeEvent event) {
        // The reaction is logged under this screen's referrer before the presenter sends the like.
        AnswersLogManager.getInstance().sendLikeReaction(REFERRER);
        mPresenter.LikePost(event.talkCode, event.postId, event.count);
    }

    @Subscribe
    public void onRetalkPost(ReTalkFromDialogEvent event) {
        AnswersLogManager.getInstance().sendRetalkReaction(REFERRER);
        // Logs the retalk and forwards the target talk, the post and its talk code. On success the
        // presenter calls back to onReTalked.
        mPresenter.retalkPost(event.reTalkedTalkId, event.reTalkedTalkName, event.postId, event.talkCode);
    }

    public static class IntentBuilder {
        private Intent mIntent;
        private String mHashTag;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, HashTagFeedActivity.class);
        }

        public IntentBuilder hashTag(String hashTag) {
            this.mHashTag = hashTag;
            return this;
        }

        /**
         * The extra is only added when the tag is non-empty and differs from
         * NGGLifecycleListener.getCurrentHashTag(). Otherwise the intent has no HASHTAG, and
         * onCreate finishes the activity immediately. For example, building for the tag that is
         * already current opens a screen that closes itself.
         */
        public Intent build() {
            if (!TextUtils.isEmpty(mHashTag) &&
                    !NGGLifecycleListener.getCurrentHashTag().equals(mHashTag)) {
                mIntent.putExtra(HASHTAG, mHashTag);
            }
            return mIntent;
        }
    }
}
