/*
 * Lists the retalks of a post passed in through the intent, paging through RetalkPresenter with
 * ApplicationConst.LIST_LIMIT items per request. The first page is requested from offset 0 in
 * onCreate. After that, scrolling to the last item requests the next page, but only while no load
 * is in flight and the presenter has supplied a next offset. The presenter reports back through
 * onLoadReTalkSucceed and onLoadReTalkFailed, which update mOffset and clear mIsLoading. A missing
 * post closes the screen.
 */
package jp.ixsavel.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.RetalkListAdapter;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.presenters.RetalkPresenter;
import jp.ixsavel.presenters.views.IRetalkView;

/**
 * リトーク一覧画面
 */
public class RetalkListActivity extends BaseProgressBarActivity implements IRetalkView {

    /**
     * Intent extra key under which launchActivity stores the post as a Parcelable.
     */
    private static final String POST = "RetalkListActivity.post";

    private RetalkListAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private NGGPost mPost;
    private RetalkPresenter mPresenter;

    /**
     * Next page offset as returned by the presenter; it is null before the first response and
     * whenever the presenter returns null, and null stops all further page requests.
     */
    private Integer mOffset;
    /**
     * Set while a page request is in flight so repeated scroll events cannot send duplicate
     * requests.
     */
    private boolean mIsLoading = false;

    public static void launchActivity(Context context, NGGPost post)
        {
            // Both a context and a post are required; otherwise nothing is launched.
            if (null == context || null == post) return;

            Intent intent = new Intent(context, RetalkListActivity.class);
            intent.putExtra(POST, post);
            context.startActivity(intent);
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_retalk_list);

            mPost = getIntent().getExtras().getParcelable(POST);
            mPresenter = new RetalkPresenter(this, this);

            setPresenter(mPresenter);

            if (null != mPost) {
                initToolbar();

                initRecyclerView();
                // The presenter must hold the post before the first load, which starts at offset
                // 0.
                mPresenter.setPost(mPost);
                // 初期化
                mPresenter.loadReTalkList(0, ApplicationConst.LIST_LIMIT);
            }
            else {
                // Without a post there is nothing to list, so the screen closes at once; the
                // tracking call below still runs.
                onBackPressed();
            }

            LogTrackingManager.getManager(this).logTrackingView(this, "talk", "talk/rt/list");
        }

    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.retalk_list_toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_black));
        String retalkTitle;
        // A count is shown only when it is non-null and positive: rtCount 3 gives "3 " followed by
        // the label, while null or 0 shows the label alone.
        if (null != mPost.getRtCount() && mPost.getRtCount() > 0)
            retalkTitle = mPost.getRtCount() + " " + getString(R.string.label_common_retalk_en);
        else
            retalkTitle = getString(R.string.label_common_retalk_en);
        toolbar.setTitle(retalkTitle);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
                {
                    onBackPressed();
                }
        });
    }

    /**
     * RecyclerView初期化
     */
    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.retalk_list);
        mAdapter = new RetalkListAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    // The next page is requested once the last adapter item is visible: with 20
                    // items, a last visible position of 19 triggers loadRetalks, provided no load
                    // is running and an offset exists.
                    int lastPage = layoutManager.findLastVisibleItemPosition();

                    if (mAdapter.getItemCount() - 1 == lastPage && !mIsLoading && null != mOffset) {
                        loadRetalks();
                    }
                }
        });
    }

    /**
     *リトーク読み込み
     */
    private void loadRetalks() {
        if (null == mOffset) return;
        mPresenter.loadReTalkList(mOffset, ApplicationConst.LIST_LIMIT);
        // The flag is set once the request has been issued and is cleared by either presenter
        // callback.
        mIsLoading = true;
    }

    @Override
    public void onLoadReTalkSucceed(List<NGGPost> reTalkPosts, Integer offset)
        {
            // Stores the offset for the next page; a null value here ends paging.
            mOffset = offset;
            if (null != mAdapter) {
                mAdapter.setReTalkPosts(reTalkPosts);
            }
            mIsLoading = false;
        }

    @Override
    public void onLoadReTalkFailed(Throwable e)
        {
            // The offset is left unchanged, so scrolling to the end again retries the same page.
            mIsLoading = false;
        }
}
