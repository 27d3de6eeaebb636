/*
 * Lists a talk's images and videos in a RecyclerView with a reversed linear layout. It requests
 * the first batch from the presenter on creation and further batches when the user scrolls to the
 * last item. The talk id comes from the Intent, or from saved state on recreation; the title comes
 * only from the Intent. Presenter callbacks append models to the adapter. onPagingFinished clears
 * isLoading so the next page can be requested, and onEmptyImageList reveals the empty-state text.
 */
package jp.ixsavel.view.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.ImageListAdapter;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.view.talk.ImageModel;
import jp.ixsavel.model.view.talk.VideoModel;
import jp.ixsavel.presenters.ImageListPresenter;
import jp.ixsavel.presenters.views.ImageListView;
import jp.ixsavel.view.activity.BaseSecondaryActivity;

/**
 * 画像リストを提示するアクティビティ
 */
public class ImageListActivity extends BaseSecondaryActivity implements ImageListView{
    //トークID
    private static final String TALK_ID = "ImageListActivity.talk.id";
    //トークタイトル
    private static final String TALK_TITLE = "ImageListActivity.talk.title";

    //トークID
    private String mTalkId;

    private ImageListPresenter mPresenter;
    private ImageListAdapter mAdapter;

    //ページング
    private boolean isLoading = false;

    /**
     * アクティビティの起動を行う
     *
     * @param context
     * @param talkId    選択されたトークID
     * @param talkTitle トークタイトル
     */
    public static void launchActivity(Context context, @NonNull String talkId, @NonNull String talkTitle) {

        // The talk id drives every presenter request, and the title is shown in the toolbar by
        // initToolbar.
        Intent intent = new Intent(context, ImageListActivity.class);
        intent.putExtra(TALK_ID, talkId);
        intent.putExtra(TALK_TITLE, talkTitle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_list);

        //データの取得
        this.mTalkId = getIntent().getStringExtra(TALK_ID);

        //ToolBar初期化. (トークタイトルは遷移前画面から引き渡されるため非同期処理は要らない)
        initToolbar();

        // On recreation, the saved talk id overrides the Intent's. This runs after initToolbar,
        // which reads only the title.
        if (savedInstanceState != null) {
            //インスタンスステートからトークIDの復元
            mTalkId = savedInstanceState.getString(TALK_ID);
        }

        //Presenter初期化
        this.mPresenter = new ImageListPresenter(this, this);
        setPresenter(mPresenter);

        //最初のデータのリクエスト
        mPresenter.loadTalkImageList(mTalkId);

        //RecyclerViewの設定
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout puts adapter position 0 at the bottom, so the item at getItemCount() - 1
        // sits at the visual top; scrolling that item fully into view triggers paging.
        layoutManager.setReverseLayout(true);
        //画像一覧
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.image_list_recycler_view);
        recyclerView.setLayoutManager(layoutManager);

        //ページング
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // bottom >= 0 skips an empty list. findLastCompletelyVisibleItemPosition returns
                // -1 (NO_POSITION) when no item is fully visible, which never equals a valid
                // bottom.
                int bottom = layoutManager.getItemCount() - 1;
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                if (bottom >= 0 && bottom == lastVisibleItem) {
                    //ロード中の重複リクエストを防ぐ
                    if (!isLoading) {
                        isLoading = true;
                        // The next page is keyed on the post id of the final model in the
                        // adapter's getSubList result, whether that model is an image or a video.
                        List<Object> subList = mAdapter.getSubList(lastVisibleItem);
                        if (subList.size() == 0) return;
                        Object obj = subList.get(subList.size() - 1);
                        if (obj instanceof ImageModel) {
                            ImageModel model = (ImageModel) obj;
                            // Only post ids above 3 request another page.
                            if (3 < model.postId()) {
                                mPresenter.doPaging(mTalkId, model.postId());
                            }
                        } else if (obj instanceof VideoModel) {
                            VideoModel model = (VideoModel) obj;
                            if (3 < model.postId()) {
                                mPresenter.doPaging(mTalkId, model.postId());
                            }
                        }


                    }
                }
            }
        });
        //アダプター
        this.mAdapter = new ImageListAdapter();
        recyclerView.setAdapter(mAdapter);

        //グロースログトラッキング
        LogTrackingManager.getManager(this).logTrackingView(this, "talk", "talk/photolist");
    }

    /**
     * ToolBarの設定を行う
     */
    private void initToolbar() {
        // The title comes straight from the Intent, so no load is needed before the toolbar is
        // drawn.
        setGrayStatusBar();
        //トークタイトル取得
        String talkTitle = getIntent().getStringExtra(ImageListActivity.TALK_TITLE);
        //トークタイトル設定
        setToolBarTitle(talkTitle);
        //テキストカラーのセット
        mToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_black));
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the talk id so that onCreate can restore it after recreation.
        outState.putString(TALK_ID, mTalkId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Base-class flag; set true here, while ImageFlickActivity clears it before going back.
        this.mStartActivityAnimation = true;
        super.onBackPressed();
    }

    @Override
    public void onLoadImageList(List<Object> models) {
        // The first batch and later pages are both appended in arrival order.
        this.mAdapter.addItems(models);
    }

    @Override
    public void onPagingImageList(List<Object> models) {
        this.mAdapter.addItems(models);
    }

    @Override
    public void onPagingFinished() {
        //ロード終了 再びページングできるようになる
        isLoading = false;
    }

    @Override
    public void onEmptyImageList() {
        // Shows the empty-state text; nothing in this screen hides it again.
        findViewById(R.id.image_list_empty_text_view).setVisibility(View.VISIBLE);
    }
}
