/*
 * Shows a talk's images and videos as full-screen swipeable pages in a ViewPager, one
 * ImageFlickFragment per model object held by the inner adapter. The launchers put the talk id,
 * the post id and an optional origin flag into the Intent. onCreate reads them and asks the
 * presenter for the first models, through getModel when opened from search and through
 * doInitLoadImages otherwise. Presenter results arrive through the ImageFlickView callbacks, which
 * prepend or append models to the adapter. When the selected page comes within PRE_LOAD_COUNT of
 * either end, the activity requests more models keyed on the post id at that end. The
 * mArrivedFirstImage and mArrivedLastImage flags, set by onFirstImages and onLastImages, stop
 * further requests in that direction.
 */
package jp.ixsavel.view.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.view.talk.ImageModel;
import jp.ixsavel.model.view.talk.VideoModel;
import jp.ixsavel.presenters.ImageFlickPresenter;
import jp.ixsavel.presenters.views.ImageFlickView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.SnackbarUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.fragment.ImageFlickFragment;

/**
 * 画像のフリックビュー
 * FlickFragmentをViewPager上で表示することで実装。
 */
public class ImageFlickActivity extends BaseProgressBarActivity implements ImageFlickView, ImageFlickFragment
        .ImageFlickTapListener {
    /**
     * Intent extra keys. FROM_DETAIL removes the go-to-talk menu item. FROM_SEARCH changes the
     * navigation icon, makes navigation act as back, and switches the initial load to the
     * presenter's getModel.
     */
    public final static String POST_ID = "ImageFlickActivity.post_id";
    public final static String TALK_ID = "ImageFlickActivity.talk_id";
    public final static String FROM_DETAIL = "ImageFlickActivity.from.detail";
    public final static String FROM_SEARCH = "ImageFlickActivity.from.search";
    /**
     * Id of the save menu entry, which is added and removed at runtime by onInitButtons instead of
     * being inflated from XML; onOptionsItemSelected matches it as well.
     */
    private static final int SAVE_MENU_ID = 0;
    //プレロード数を３とする。つまり、残りが3になったときに先読みする
    private final static int PRE_LOAD_COUNT = 3;
    /**
     * Set in onCreate and also registered with the base class through setPresenter.
     */
    private ImageFlickPresenter mPresenter;
    private ImageFlickAdapter mAdapter;
    private ViewPager mViewPager;
    private String mTalkId;
    private int mPostId;
    /**
     * Written by onInitButtons, possibly before the menu exists, so onCreateOptionsMenu can replay
     * it.
     */
    private boolean mCanSave = false;
    private boolean mFromDetail = false;
    private Toolbar mToolbar;
    private Menu mMenu;
    /**
     * Last page seen by the listeners; used to find the video to pause when the user moves to
     * another page.
     */
    private int mCurrentPage;
    //リストの一番最後に到着しているか。
    private boolean mArrivedLastImage = false;
    //リストの一番最初に到着しているか。
    private boolean mArrivedFirstImage = false;

    /**
     * 通常起動。
     *
     * @param context
     * @param talkid
     * @param postid
     */
    public static void launchActivity(@NonNull Context context, String talkid, int postid) {
        // A null talk id starts nothing; each of the three launchers begins with this check.
        if (talkid == null) {
            return;
        }
        Intent intent = new Intent(context, ImageFlickActivity.class);
        intent.putExtra(POST_ID, postid);
        intent.putExtra(TALK_ID, talkid);
        AnimationUtil.startActivityAnimationOff(context);
        context.startActivity(intent);
    }

    /**
     * 投稿詳細から起動。
     *
     * @param context
     * @param talkid
     * @param postid
     */
    public static void launchActivityFromDetail(@NonNull Context context, String talkid, int postid) {
        if (talkid == null) {
            return;
        }
        Intent intent = new Intent(context, ImageFlickActivity.class);
        intent.putExtra(POST_ID, postid);
        intent.putExtra(TALK_ID, talkid);
        // Read in onCreate into mFromDetail, which makes onCreateOptionsMenu drop the go-to-talk
        // item.
        intent.putExtra(FROM_DETAIL, true);
        AnimationUtil.startActivityAnimationOff(context);
        context.startActivity(intent);
    }

    /**
     * 検索から起動。
     *
     * @param context
     * @param talkid
     * @param postid
     */
    public static void launchActivityFromSearch(Context context, String talkid, int postid) {
        if (talkid == null) {
            return;
        }
        Intent intent = new Intent(context, ImageFlickActivity.class);
        intent.putExtra(POST_ID, postid);
        intent.putExtra(TALK_ID, talkid);
        // Read in onCreate as fromSearch; it selects the back-arrow icon, back-press navigation
        // and the getModel initial load.
        intent.putExtra(FROM_SEARCH, true);
        AnimationUtil.startActivityAnimationOff(context);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_flick);

        // A missing post id reads as -1.
        mPostId = getIntent().getIntExtra(POST_ID, -1);
        mTalkId = getIntent().getStringExtra(TALK_ID);

        if (savedInstanceState != null) {
            mPostId = getIntent().getIntExtra(POST_ID, -1);
            mTalkId = getIntent().getStringExtra(TALK_ID);
        }
        mFromDetail = getIntent().getBooleanExtra(FROM_DETAIL, false);
        final boolean fromSearch = getIntent().getBooleanExtra(FROM_SEARCH, false);
        mPresenter = new ImageFlickPresenter(this, this);
        setPresenter(mPresenter);

        mViewPager = (ViewPager) findViewById(R.id.image_flick_view_pager);
        // ViewPager keeps this many pages alive on each side of the current one, so three
        // neighbours stay created and cached.
        mViewPager.setOffscreenPageLimit(PRE_LOAD_COUNT);
        mAdapter = new ImageFlickAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag, position is the leftmost visible page; when it differs from the
                // remembered page, that page's video is paused before the remembered page is
                // updated.
                if (mCurrentPage != position) {
                    pauseVideo(mCurrentPage);
                    mCurrentPage = position;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Prefetch check. With PRE_LOAD_COUNT 3, selecting page 3 requests earlier items
                // keyed on the post id at index 0. On a list of 20, selecting page 17 (20 - 17 =
                // 3) requests later items keyed on the post id at index 19. Both tests use
                // equality, so only that exact page triggers a request.
                int last = mAdapter.getCount();
                mCurrentPage = position;
                if (position - PRE_LOAD_COUNT == 0 && !mArrivedFirstImage) {
                    // The model at either end may be an image or a video, and both expose postId;
                    // any other type sends no request.
                    Object obj = mAdapter.getModel(0);
                    if (obj instanceof ImageModel) {
                        ImageModel model = (ImageModel) obj;
                        mPresenter.doPreLoadPreviousImages(mTalkId, model.postId());
                    } else if (obj instanceof VideoModel) {
                        VideoModel model = (VideoModel) obj;
                        mPresenter.doPreLoadPreviousImages(mTalkId, model.postId());
                    }
                } else if (last - position == PRE_LOAD_COUNT && !mArrivedLastImage) {
                    Object obj = mAdapter.getModel(last - 1);
                    if (obj instanceof ImageModel) {
                        ImageModel model = (ImageModel) obj;
                        mPresenter.doPreLoadNextImages(mTalkId, model.postId());
                    } else if (obj instanceof VideoModel) {
                        VideoModel model = (VideoModel) obj;
                        mPresenter.doPreLoadNextImages(mTalkId, model.postId());
                    }
                }
                // Selecting a page brings back the toolbar if a tap had hidden it.
                if (!isHeaderShown()) {
                    toggleHeader();
                }
                mPresenter.doSelectImage(mAdapter.getModel(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mToolbar = (Toolbar) findViewById(R.id.image_preview_header);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // From search the icon is a back arrow; otherwise it is a list icon that opens
        // ImageListActivity for the same talk.
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(this, fromSearch ? R.drawable.vector_arrow_back_white : R.drawable
                .talk_preview_btn_list_default));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromSearch) {
                    onBackPressed();
                } else {
                    // The talk is looked up only for its name; if it is not found, the generic
                    // album label is used instead.
                    NGGTalk talk = new TalkModelHandler(ImageFlickActivity.this).getTalk(mTalkId);
                    ImageListActivity.launchActivity(ImageFlickActivity.this, mTalkId, talk != null ? talk.getName() : getString(R.string.label_common_album));
                }
            }
        });
        //データの初期ロード
        if (fromSearch) {
            //DBにはないのでここでAPI取得が必要
            mPresenter.getModel(mTalkId, mPostId);
        } else {
            mPresenter.doInitLoadImages(mTalkId, mPostId);
        }
        //グロースログトラッキング
        LogTrackingManager.getManager(this).logTrackingView(this, "talk", "talk/photo");
    }


    @Override
    public void onResume() {
        super.onResume();
        // Full-screen while this screen is in front; onPause reverses both flags so the next
        // screen does not inherit them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (CommonUtils.isAndroid5Above()) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        mStartActivityAnimation = false;
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_preview, menu);
        mMenu = menu;
        // Opened from a post detail, so the go-to-talk item is dropped.
        if (mFromDetail) {
            menu.removeItem(R.id.go_to_talk_menu);
        }
        // onInitButtons may already have run while mMenu was null, storing only mCanSave;
        // replaying it here adds the save item once the menu is inflated.
        onInitButtons(mCanSave, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        final View view = findViewById(android.R.id.content);
        switch (id) {
            //トークで見る。投稿ポップアップ表示
            case R.id.go_to_talk_menu:
                mPresenter.doJumpToImagePost(getCurrentImageModel());
                break;
            //画像の保存
            case SAVE_MENU_ID:
                // Without save permission a snackbar explains why. With permission, only
                // ImageModel pages are saved and video pages do nothing.
                if(mCanSave) {
                    Object object = getCurrentImageModel();
                    if (object instanceof ImageModel) {
                        ImageModel image = (ImageModel) object;
                        mPresenter.doSaveImage(image.image());
                    }
                } else {
                    SnackbarUtil.showSnackBar(view, getString(R.string.cant_save_official_image));
                }
                break;
            //詳細を表示
            case R.id.show_detail_menu:
                Object obj = getCurrentImageModel();
                mPresenter.openDetail(mTalkId, obj, this);
                break;
        }
        return true;
    }

    /**
     * instantiateItem returns the fragment the adapter already holds for that page, or builds one
     * through getItem.
     */
    private void pauseVideo(int page) {
        ImageFlickFragment fragment = mAdapter.findFragmentByPosition(mViewPager, page);
        fragment.pauseVideo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The ids are re-read from the Intent and nothing is put into outState, so the launch
        // extras carry this screen's state.
        mPostId = getIntent().getIntExtra(POST_ID, -1);
        mTalkId = getIntent().getStringExtra(TALK_ID);
        super.onSaveInstanceState(outState);
    }

    private boolean isHeaderShown() {
        return mToolbar.getVisibility() == View.VISIBLE;
    }

    /**
     * isHeaderShown is read before the visibility changes. A visible toolbar therefore plays the
     * fade-up animation and becomes GONE, and a hidden one slides down and becomes VISIBLE.
     */
    private void toggleHeader() {
        mToolbar.startAnimation(AnimationUtils.loadAnimation(this, isHeaderShown() ? R.anim.anim_decelerate_header_slide_fade_up : R.anim.anim_decelerate_header_slide_fade_down));
        mToolbar.setVisibility(isHeaderShown() ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns null when the pager is empty, because getModel returns null past the end of the
     * list.
     */
    private Object getCurrentImageModel() {
        int page = mViewPager.getCurrentItem();
        return mAdapter.getModel(page);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 102 finishes this screen, whatever the result code.
        if (requestCode == 102) {
            finish();
        }
    }

    /*ImageフリックPresenterから**/
    @Override
    public void onSelectImage(int position) {
        // Jumps straight to the page without a smooth scroll.
        mViewPager.setCurrentItem(position, false);
    }

    @Override
    public void onInitLoadImages(List<Object> images) {
        mAdapter.addLast(images);
    }

    @Override
    public void onPreLoadPreviousImages(List<Object> paging) {
        // Prepending shifts every existing index by the batch size. For example, on page 3 with 10
        // earlier items received, the same item moves to index 13, so the pager is moved there
        // without animation.
        int currentPosition = mViewPager.getCurrentItem();
        mAdapter.addFirst(paging);
        //現在のポジションをリセット。
        //ビューが勝手に画像を追加して、カレントページがずれてしまうから。
        mViewPager.setCurrentItem(currentPosition + paging.size(), false);

        //先読みフラグをリセット
        mArrivedFirstImage = false;
    }

    /**
     * Set when the presenter reports that no earlier items remain. It blocks backward prefetch
     * until onPreLoadPreviousImages clears it again.
     */
    @Override
    public void onFirstImages() {
        //一番最初のイメージにきたフラグを立てる
        this.mArrivedFirstImage = true;
    }

    @Override
    public void onPreLoadNextImages(List<Object> paging) {
        int currentPosition = mViewPager.getCurrentItem();
        // Appending leaves existing indexes unchanged, so the saved position is restored as it
        // was.
        mAdapter.addLast(paging);
        //現在のポジションをリセット。
        //ビューが勝手に画像を追加して、カレントページがずれてしまうから。
        mViewPager.setCurrentItem(currentPosition, false);

        //先読みフラグをリセット
        mArrivedLastImage = false;
    }

    /**
     * Counterpart of onFirstImages for the end of the list; it blocks forward prefetch until
     * onPreLoadNextImages clears it.
     */
    @Override
    public void onLastImages() {
        //一番最後のイメージにきたフラグを立てる
        this.mArrivedLastImage = true;
    }

    @Override
    public void onSuccessSaveImage() {
        Toast.makeText(this, getString(R.string.label_common_save_image_success), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailureSaveImage() {
        Toast.makeText(this, getString(R.string.label_common_save_image_fail), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showCurrentImagePost(@NonNull String talkId, int postId) {
        BaseTimeLineActivity.launchActivityByPostId(this, talkId, postId, "mytalk");
    }

    @Override
    public void onInitButtons(boolean canSave, boolean isAuthor) {
        mCanSave = canSave;
        if (this.mMenu == null) {
            return;
        }
        if (mMenu.findItem(SAVE_MENU_ID) != null) {
            this.mMenu.removeItem(SAVE_MENU_ID);
        }
        if (canSave) {
            mMenu.add(0, SAVE_MENU_ID, mMenu.size(), getString(R.string.save_image));
        }
    }

    @Override
    public void onCreateModelError() {
        // A failed model request closes the screen.
        finish();
    }

    @Override
    public void onCreateModel(List<Object> models) {
        // Models that arrive before the adapter exists are dropped.
        if (mAdapter == null) {
            return;
        }
        mAdapter.addLast(models);
    }

    /**
     * 画像タップ時に呼ばれる。
     *
     * @return true...イベントを伝えない
     */
    @Override
    public boolean onTap() {
        // Each tap flips the toolbar between shown and hidden.
        toggleHeader();
        return false;
    }

    /**
     * ViewPager用のアダプター
     */
    public class ImageFlickAdapter extends FragmentStatePagerAdapter {
        /**
         * Page-ordered model list. Each entry is passed to ImageFlickFragment.newInstance; the
         * code here reads entries as ImageModel or VideoModel.
         */
        @NonNull
        private List<Object> mModels = new ArrayList<>();

        public ImageFlickAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a fresh fragment and attaches this activity as its tap listener, so
            // taps reach onTap.
            ImageFlickFragment frg = ImageFlickFragment.newInstance(mModels.get(position));
            frg.setTapListener(ImageFlickActivity.this);
            return frg;
        }

        public Object getModel(int position) {
            // An index past the end returns null instead of throwing; a negative index still
            // throws from List.get.
            if (position < mModels.size()) {
                return mModels.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return mModels.size();
        }

        /**
         * リスト上前方にデータを追加する。
         *
         * @param models
         */
        public void addFirst(List<Object> models) {
            // Inserting at index 0 keeps the batch's own order ahead of the existing items;
            // notifyDataSetChanged makes the pager re-read getCount.
            mModels.addAll(0, models);
            notifyDataSetChanged();
        }

        /**
         * リスト後方にデータを追加
         *
         * @param models
         */
        public void addLast(List<Object> models) {
            mModels.addAll(models);
            notifyDataSetChanged();
        }

        /**
         * The cast holds because getItem only builds ImageFlickFragment instances.
         */
        public ImageFlickFragment findFragmentByPosition(ViewPager pager, int position) {
            return (ImageFlickFragment) this.instantiateItem(pager, position);
        }
    }
}
