/*
 * Shows the "read more" list described by a ReadMoreDto from the Intent, using its title, section
 * id, additional URL and isMoreLayout flag. The presenter loads pages, first in onCreate, then
 * when the last item scrolls fully into view, and again after a pull-to-refresh. mIsLoading stops
 * duplicate paging requests until onFinishLoading. mIsRefreshing marks a manual refresh: the
 * spinner is shown only in that case, and touches on the list are swallowed until loading
 * finishes.
 */
package jp.ixsavel.view.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.model.view.dto.ReadMoreDto;
import jp.ixsavel.presenters.MoreTalkPresenter;
import jp.ixsavel.presenters.views.LayoutsView;
import jp.ixsavel.utils.GrowthPushUtil;
import jp.ixsavel.view.activity.BaseSecondaryActivity;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.component.DividerDecoration;
import jp.ixsavel.view.toptab.trend.LayoutsListAdapter;

//トークの「もっと見る」一覧
public class MoreTalkActivity extends BaseSecondaryActivity implements SwipeRefreshLayout.OnRefreshListener,
        LayoutsView {
    /**
     * Extra key for the Serializable ReadMoreDto; onCreate reads it and dereferences it
     * immediately, so launching without it is not supported.
     */
    public static final String BUNDLE_READ_MORE = "jp.ixsavel.bundle.read_more";
    protected ReadMoreDto mReadMoreDto;
    protected LayoutsListAdapter mAdapter;

    private MoreTalkPresenter mPresenter;

    private boolean mIsLoading = false;
    private boolean mIsRefreshing = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static void launchActivity(Context context, ReadMoreDto readMoreDto) {
        Intent intent = new Intent(context, MoreTalkActivity.class);
        intent.putExtra(BUNDLE_READ_MORE, readMoreDto);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the launching Intent to GrowthPushUtil before the screen is built.
        GrowthPushUtil.sendGrowthPushOpenRate(getIntent());
        mReadMoreDto = (ReadMoreDto) getIntent().getSerializableExtra(BUNDLE_READ_MORE);
        setContentView(R.layout.activity_more_talk);

        //SwipeRefreshLayoutの設定
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.more_talk_swipe_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.app_red, R.color.app_pink);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        setToolBarTitle(mReadMoreDto.title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_common);
        toolbar.setNavigationIcon(R.drawable.vector_arrow_back_white);

        mPresenter = new MoreTalkPresenter(this, this);
        setPresenter(mPresenter);
        mAdapter = new LayoutsListAdapter();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.more_talk_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        //スクロールのリスナー
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Normal (non-reversed) layout, so the last adapter item is at the bottom. When it
                // is fully visible, that item is handed to the presenter as the paging key.
                int bottom = layoutManager.getItemCount() - 1;
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                if (bottom >= 0 && bottom == lastVisibleItem) {
                    //ロード中の重複リクエストを防ぐ
                    if (!mIsLoading) {
                        mIsLoading = true;
                        Object object = mAdapter.getItem(lastVisibleItem);
                        mPresenter.doPaging(object);
                    }
                }
            }
        });
        //リフレッシュ中はタッチ操作を効かなくしておく
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes touch events while a refresh is running.
                return mIsRefreshing;
            }
        });
        //区切り線
        recyclerView.addItemDecoration(new DividerDecoration(this, false));
        //SWLの許可
        mSwipeRefreshLayout.setEnabled(mReadMoreDto.isMoreLayout);
        // The initial load uses the same arguments as onRefresh.
        mPresenter.loadNext(mReadMoreDto.sectionId, mReadMoreDto.additionalUrl, mReadMoreDto.isMoreLayout);
    }

    @Override
    public void onBackPressed() {
        // When this is the task's only activity, MainActivity is started first so that going back
        // lands there instead of leaving the app.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onStartLoading() {
        //手動ロードの場合のみ
        if (mIsRefreshing) {
            // Only a manual refresh shows the spinner; scroll paging loads show none.
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onFinishLoading() {
        // Clears the refresh state and spinner; mIsLoading is reset in every case.
        if (mIsRefreshing) {
            mSwipeRefreshLayout.setRefreshing(false);
            mIsRefreshing = false;
        }
        mIsLoading = false; //ロード終了 再びページングできるようになる
    }

    @Override
    public void onRefresh() {
        // mIsRefreshing is set before loading so that onStartLoading shows the spinner and touches
        // are blocked. Clearing the items first makes the reloaded list replace the old one.
        mIsRefreshing = true; //リフレッシュの開始
        mAdapter.clearItems(); //リストのクリア
        mPresenter.loadNext(mReadMoreDto.sectionId, mReadMoreDto.additionalUrl, mReadMoreDto.isMoreLayout); //データ読み込み開始
    }

    @Override
    public void onLoadItems(List<Object> objects) {
        // Appends each loaded batch in arrival order.
        mAdapter.addItems(objects);
    }

    @Override
    public void onLoadHashTags(List<String> hashTags) {

    }
}
