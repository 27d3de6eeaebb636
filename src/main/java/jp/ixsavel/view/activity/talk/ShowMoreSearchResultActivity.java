/*
 * Shows the full list for one category of search results, users, talks or hashtags, and pages in
 * further user or talk results as the list is scrolled. Callers build the launch intent with
 * IntentBuilder; onCreate reads the extras back, chooses the first non-empty category in the order
 * users, talks, hashtags, and fills the adapter. A scroll listener calls loadNext when the loading
 * footer becomes fully visible, and the presenter answers through onLoadMoreUserResult,
 * onLoadMoreTalkResult or onSearchError. mIsLoading and the two page counters are shared by these
 * callbacks to keep one request in flight and to retry the same page after a failure.
 */
package jp.ixsavel.view.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.search.SearchRefineResultAdapter;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.view.search.SearchTalkResult;
import jp.ixsavel.model.view.search.SearchUserResult;
import jp.ixsavel.presenters.ShowMoreSearchResultPresenter;
import jp.ixsavel.presenters.views.IShowMoreSearchResultView;
import jp.ixsavel.view.activity.BaseProgressBarActivity;

public class ShowMoreSearchResultActivity extends BaseProgressBarActivity implements IShowMoreSearchResultView {
    private static final String USERS = "ShowMoreSearchResultActivity.users";
    private static final String QUERY = "ShowMoreSearchResultActivity.query";
    private static final String HASH_TAGS = "ShowMoreSearchResultActivity.hashTags";
    private static final String NEXT = "ShowMoreSearchResultActivity.next";
    private static final String TALKS = "ShowMoreSearchResultActivity.talks";

    private ArrayList<NGGUser> mUsers;
    private ArrayList<NGGTalk> mTalks;
    private ShowMoreSearchResultPresenter mPresenter;
    private SearchRefineResultAdapter mAdapter;
    /**
     * Page numbers for the next request; both start at 0, so the first loadNext asks for page 1.
     */
    private int mUserPageCount = 0;
    private int mTalkPageCount = 0;
    /**
     * True from loadNext until a result or error arrives, or until the activity pauses.
     */
    private boolean mIsLoading = false;
    /**
     * Overwritten in onCreate by the QUERY extra, which is null when the builder had an empty
     * query.
     */
    private String mQuery = "";

    /**
     * Collects the search results and writes them as extras; only build touches the intent, so the
     * setters can be called in any order.
     */
    public static class IntentBuilder {
        private boolean hasNext = false;
        private String query;
        private ArrayList<NGGUser> users;
        private ArrayList<NGGTalk> talks;
        private ArrayList<String> hashTags;
        private Intent intent;

        public IntentBuilder(Context context) {
            intent = new Intent(context, ShowMoreSearchResultActivity.class);
        }

        public IntentBuilder query(String query) {
            this.query = query;
            return this;
        }

        public IntentBuilder hasNext(boolean hasNext) {
            this.hasNext = hasNext;
            return this;
        }

        public IntentBuilder users(ArrayList<NGGUser> users) {
            this.users = users;
            return this;
        }

        public IntentBuilder talks(ArrayList<NGGTalk> talks) {
            this.talks = talks;
            return this;
        }

        /**
         * Copies into an ArrayList because the string list extra needs one; a null list throws
         * here.
         */
        public IntentBuilder hashTags(List<String> hashTags) {
            this.hashTags = new ArrayList<>(hashTags);
            return this;
        }

        public Intent build() {
            // An empty or null query is left out, and onCreate then reads null.
            if (!TextUtils.isEmpty(query)) {
                intent.putExtra(QUERY, query);
            }
            // Always written, so the receiver's false default only applies to intents not made
            // here.
            intent.putExtra(NEXT, hasNext);
            if (users != null) {
                intent.putParcelableArrayListExtra(USERS, users);
            }
            if (talks != null) {
                intent.putParcelableArrayListExtra(TALKS, talks);
            }
            if (hashTags != null) {
                intent.putStringArrayListExtra(HASH_TAGS, hashTags);
            }
            return intent;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_more);
        mUsers = getIntent().getParcelableArrayListExtra(USERS);
        mTalks = getIntent().getParcelableArrayListExtra(TALKS);
        ArrayList<String> hashTags = getIntent().getStringArrayListExtra(HASH_TAGS);
        mQuery = getIntent().getStringExtra(QUERY);
        boolean hasNext = getIntent().getBooleanExtra(NEXT, false);

        mPresenter = new ShowMoreSearchResultPresenter(this, this);
        setPresenter(mPresenter);
        Toolbar toolbar = (Toolbar)findViewById(R.id.search_more_toolbar);
        // The title follows the same priority as the adapter choice below: users, then talks,
        // otherwise hashtags.
        toolbar.setTitle(mUsers != null && mUsers.size() > 0 ? getString(R.string.user)
                : getString(mTalks != null && mTalks.size() > 0 ? R.string.talk : R.string.hash_tag));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
        if (mUsers != null && mUsers.size() > 0) {
            mAdapter = new SearchRefineResultAdapter();
            mAdapter.addUserList(mUsers, hasNext);
            LogTrackingManager.getManager(this).logTrackingView(this, "search", "search/result/user");
        } else if (mTalks != null && mTalks.size() > 0) {
            mAdapter = new SearchRefineResultAdapter();
            mAdapter.addTalkList(mTalks, hasNext);
            LogTrackingManager.getManager(this).logTrackingView(this, "search", "search/result/talk");
        } else if (hashTags != null && hashTags.size() > 0) {
            mAdapter = new SearchRefineResultAdapter();
            mAdapter.setHashTagList(hashTags);
        } else {
            finish();
        }
        RecyclerView resultList = (RecyclerView)findViewById(R.id.search_more_results);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(mAdapter);
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mIsLoading) {
                    return;
                }
                LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
                // E.g. with 21 rows the footer is at position 20, so loading starts only when
                // position 20 is fully visible and has the footer view type.
                int countItem = manager.getItemCount();
                int lastVisiblePosition = manager.findLastCompletelyVisibleItemPosition();
                int itemViewType = recyclerView.getAdapter().getItemViewType(lastVisiblePosition);
                // load the next page once the last row, the loading footer, is fully shown
                boolean loadMore = (countItem - 1) == lastVisiblePosition && itemViewType == SearchRefineResultAdapter.LOADING_FOOTER;
                if (loadMore) {
                    loadNext();
                }
            }
        });
    }

    @Override protected void onPause() {
        super.onPause();
        // Clears the flag so a request still pending when the screen paused does not block loading
        // after it resumes.
        mIsLoading = false;
    }

    private void loadNext() {
        // Blocks a second request while one is pending, since onScrolled fires many times during
        // one scroll.
        if (mIsLoading || mPresenter == null) {
            return;
        }
        if (mUsers != null && mUsers.size() > 0) {
            // The page is advanced before the request and stepped back in onSearchError, e.g. 0 to
            // 1 here, back to 0 on failure, so the next scroll asks for page 1 again.
            mUserPageCount += 1;
            mPresenter.loadNextUser(mQuery, mUserPageCount);
        } else if (mTalks != null && mTalks.size() > 0) {
            mTalkPageCount += 1;
            mPresenter.loadNextTalk(mQuery, mTalkPageCount);
        } else {
            finish();
        }
        mIsLoading = true;
    }

    @Override public void onSearchError() {
        // Uses the same category test as loadNext, so the counter that was advanced is the one
        // rolled back.
        if (mUsers != null && mUsers.size() > 0) {
            mUserPageCount -= 1;
        } else if (mTalks != null && mTalks.size() > 0) {
            mTalkPageCount -= 1;
        }
        mIsLoading = false;
    }

    @Override public void onLoadMoreTalkResult(SearchTalkResult talkResult) {
        if (mAdapter == null) {
            return;
        }
        // The new page and its hasNext flag are appended through the adapter; the loading flag is
        // only cleared when an adapter exists.
        mIsLoading = false;
        mAdapter.addTalkList(talkResult.talkList, talkResult.hasNext);
    }

    @Override public void onLoadMoreUserResult(SearchUserResult searchUserResult) {
        if (mAdapter == null) {
            return;
        }
        mIsLoading = false;
        mAdapter.addUserList(searchUserResult.userList, searchUserResult.hasNext);
    }
}
