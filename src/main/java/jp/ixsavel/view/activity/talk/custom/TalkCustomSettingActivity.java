/*
 * Lets the user pick a background image and a colour for one talk, preview the choice full screen,
 * and save it through TalkCustomSettingViewPresenter. The talk setting either comes with the
 * launching Intent or is loaded by the presenter, and the lists are built from it together with
 * the global lists in ApplicationConst.talkCustomGlobalSetting. Two horizontal lists show the same
 * backgrounds: a scaled, paged one in normal mode and a snapped full-screen one in preview, and
 * animatePreview swaps between them. Taps, colour picks and deletions arrive as bus events while
 * the screen is resumed, and presenter callbacks reload the setting after each server change.
 * Saving sends the chosen colour and the page on screen, then finishes with RESULT_OK.
 */
package jp.ixsavel.view.activity.talk.custom;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.adapter.TalkCustomBackgroundSettingAdapter;
import jp.ixsavel.adapter.TalkCustomColorSelectionAdapter;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.api.excepotion.ApiError;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.Color;
import jp.ixsavel.data.model.CustomBackground;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.helpers.custom.FullScreenPageAdapterHelper;
import jp.ixsavel.helpers.custom.PageAdapterHelper;
import jp.ixsavel.helpers.custom.PageScaleHelper;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.manager.ImageManager;
import jp.ixsavel.model.request.TalkCustomUiSettingUpdate;
import jp.ixsavel.presenters.TalkCustomSettingViewPresenter;
import jp.ixsavel.presenters.views.TalkCustomSettingView;
import jp.ixsavel.reset.model.event.ColorSelectionAnimationEvent;
import jp.ixsavel.reset.model.event.ColorSelectionEvent;
import jp.ixsavel.reset.model.event.TalkCustomBackgroundCloseButtonEvent;
import jp.ixsavel.reset.model.event.TalkCustomBackgroundEvent;
import jp.ixsavel.reset.model.event.TalkCustomDeleteEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.PermissionUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.activity.ImageGalleryActivity;
import jp.ixsavel.view.timeline.custom.ScrollControlLayoutManager;
import jp.ixsavel.view.timeline.custom.TalkCustomBackgroundViewHolder;
import jp.ixsavel.view.timeline.custom.TalkCustomColorSelectionViewHolder;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Acts as the view for its presenter. Server results come back through the TalkCustomSettingView
 * callbacks near the end, which either dismiss the progress dialog shown before the request or
 * start another load.
 */
public class TalkCustomSettingActivity extends BaseProgressBarActivity implements TalkCustomSettingView {
    /**
     * Extra keys read in onCreate and written by IntentBuilder. All three are optional, but with
     * neither a setting nor a talk code nothing is loaded and the lists get no adapters.
     */
    public static final String TALK_UI_SETTING = "jp.ixsavel.TalkCustomSettingActivity.talkUiSetting";
    public static final String TALK_CODE = "jp.ixsavel.TalkCustomSettingActivity.talkCode";
    public static final String TALK_NAME = "jp.ixsavel.TalkCustomSettingActivity.talkName";

    private Toolbar mToolbar;
    private TextView mSaveTextView;
    private TextView mCameraRollButton;
    private TextView mTalkTitle;
    private View mTalkCustomToolbar;
    /**
     * Null until the Intent carries it or onLoadTalkUiSetting delivers it; the lists are only
     * built once it is set.
     */
    private TalkUiSetting mTalkUiSetting;
    /**
     * Colour of the small talk toolbar, also used to tint the main toolbar and status bar in
     * preview; it starts from the setting and changes on each ColorSelectionEvent.
     */
    private Color mCurrentTalkColor;

    private RecyclerView mBackgroundRecyclerView;
    /**
     * Preview list showing the same backgrounds as the normal list; every add, remove and reload
     * below is applied to both adapters so their positions match.
     */
    private RecyclerView mFullscreenBackgroundRecyclerView;
    private TalkCustomBackgroundSettingAdapter mTalkCustomBackgroundSettingAdapter;
    private TalkCustomBackgroundSettingAdapter mFullscreenTalkCustomBackgroundSettingAdapter;

    /**
     * Layout manager of the normal list only; the full-screen list gets its own instance.
     */
    private ScrollControlLayoutManager mScrollControlLayoutManager;
    private RecyclerView mColorSelectionRecyclerView;
    private TalkCustomColorSelectionAdapter mTalkCustomColorSelectionAdapter;
    /**
     * Scales the pages of the normal list; its scale is SCALE in normal mode and 1 while
     * previewing.
     */
    private PageScaleHelper mPageScaleHelper;

    private AlertDialog mTalkCustomTutorialDialog;

    private Button mPreviewButton;
    private TalkCustomSettingViewPresenter mPresenter;
    private String mTalkCode;
    private String mTalkName;
    /**
     * Page to scroll to after the next reload, -1 for none; a delete sets it and
     * onLoadTalkUiSetting clears it once used.
     */
    private int mScrollToPosition = -1;
    /**
     * Becomes true only when the enlarge animation ends and false when the shrink animation ends;
     * it picks the list that save reads and makes back leave the preview.
     */
    private boolean mFullScreenMode = false;
    /**
     * Request built up while the screen is open: the colour fields come from the initial setting
     * and each colour pick, and the background is put in only when saving.
     */
    private final TalkCustomUiSettingUpdate mTalkCustomUiSettingUpdate = new TalkCustomUiSettingUpdate();
    private NGGUser mUser;
    /**
     * Uri of the image last added from the trim screen, kept so its local placeholder can be
     * removed after the upload and the reload can scroll to the newest custom background.
     */
    private Uri mUploadedImageUri;

    private View mColorSelectionLayout;
    private View mTutorialLayout;
    private View mLeftArrow;
    private View mRightArrow;
    /**
     * Arrow nudge timer of the colour tutorial, kept so that a scroll on the colour list can stop
     * it.
     */
    private Subscription mColorTutorialSubscription;

    private static final int ANIMATION_DURATION = 300;

    /**
     * Page sizes shared through static fields with the page helpers built in
     * initTalkCustomBackground. initSize replaces the first two with pixel sizes from dimension
     * resources, so it has to run before any helper is created.
     */
    public static int SHOWN_PAGE_WIDTH = 40;
    public static int PAGE_MARGIN = 32;
    public static float SCALE = 0.86f;
    /**
     * Keeps its literal value; it goes to FullScreenPageAdapterHelper and is used as a negative
     * scroll offset when entering preview.
     */
    public static int FULLSCREEN_PAGE_MARGIN = 10;

    /**
     * REQUEST_IMAGE_GALLERY is also used as the permission request code, so a granted permission
     * result reopens the gallery.
     */
    private static final int REQUEST_IMAGE_GALLERY = 1000;
    private static final int REQUEST_IMAGE_TRIM = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_custom_setting);

        // Must run before initTalkCustomBackground, which reads the static sizes when building its
        // helpers.
        initSize();
        mTalkUiSetting = getIntent().getParcelableExtra(TALK_UI_SETTING);
        mTalkCode = getIntent().getStringExtra(TALK_CODE);
        mTalkName = getIntent().getStringExtra(TALK_NAME);
        mPresenter = new TalkCustomSettingViewPresenter(this, this);
        setPresenter(mPresenter);

        // A setting passed without a talk code still gives the code needed for loading, saving and
        // deleting.
        if (TextUtils.isEmpty(mTalkCode) && mTalkUiSetting != null) {
            mTalkCode = mTalkUiSetting.talkCode;
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mSaveTextView = (TextView)findViewById(R.id.save);

        mToolbar.setTitle(R.string.talk_custom_title);

        mCameraRollButton = (TextView)findViewById(R.id.camera_roll);

        // View.setElevation exists from Android 5.0 on; older versions only get the toolbar drawn
        // above its siblings.
        if (CommonUtils.isAndroid5Above()) {
            mToolbar.setElevation(getResources().getDimensionPixelOffset(R.dimen.dp4));
        }
        else {
            mToolbar.bringToFront();
        }

        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTalkCustomToolbar = findViewById(R.id.setting_talk_toolbar);
        if (CommonUtils.isAndroid5Above()) {
            mTalkCustomToolbar.setElevation(getResources().getDimensionPixelOffset(R.dimen.dp4));
        }

        mTalkTitle = (TextView)findViewById(R.id.talk_title);
        mTalkTitle.setText(mTalkName);

        // Both return early when no setting was passed; onLoadTalkUiSetting calls them again once
        // the setting has loaded.
        initTalkCustomBackground();
        initTalkCustomColorList();

        mCameraRollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At most five custom backgrounds: with five or more stored, a tap only shows an
                // alert, and with four it opens the gallery. The count comes from the setting's
                // list, so an image added locally but not yet reloaded is not counted.
                if (mTalkUiSetting != null && mTalkUiSetting.customBackgrounds != null &&  mTalkUiSetting.customBackgrounds.size() >= 5) {
                    AlertUtil.showConfirmAlert(TalkCustomSettingActivity.this,
                            getString(R.string.talk_custom_image_over_title),
                            getString(R.string.talk_custom_image_over_message),
                            getString(android.R.string.ok),
                            null, true);
                }
                else {
                    requestImageGallery();
                }
            }
        });

        // Only when no setting came with the Intent; the progress dialog stays up until
        // onLoadTalkUiSetting or onError dismisses it.
        if (mTalkUiSetting == null && !TextUtils.isEmpty(mTalkCode)) {
            showProgressDialog();
            mPresenter.loadTalkUiSetting(mTalkCode);
        }

        mPreviewButton = (Button) findViewById(R.id.preview_button);
        mPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animatePreview();
            }
        });

        mSaveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved page is read from whichever list is active: in preview, the last
                // visible item of the snapped full-screen list; in normal mode, the last
                // completely visible item of the scaled list. Nothing is saved while either list
                // lacks a layout manager.
                if (mFullscreenBackgroundRecyclerView != null && mBackgroundRecyclerView != null && mFullscreenBackgroundRecyclerView.getLayoutManager() != null && mBackgroundRecyclerView.getLayoutManager() != null) {
                    LinearLayoutManager linearLayoutManager;
                    Object background;
                    if (mFullScreenMode) {
                        linearLayoutManager = (LinearLayoutManager)mFullscreenBackgroundRecyclerView.getLayoutManager();
                        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
                        background = mFullscreenTalkCustomBackgroundSettingAdapter.getItem(lastPosition);
                    }
                    else {
                        linearLayoutManager = (LinearLayoutManager)mBackgroundRecyclerView.getLayoutManager();
                        int lastPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                        background = mTalkCustomBackgroundSettingAdapter.getItem(lastPosition);
                    }

                    // A Uri is a local image not yet uploaded, so it is sent as Base64 together
                    // with the request; any other item is stored in the request as the chosen
                    // background.
                    if (background instanceof Uri) {
                        showProgressDialog();
                        mPresenter.updateTalkCustomUiSetting(mTalkCode, ImageManager.imageBase64(TalkCustomSettingActivity.this, (Uri) background), mTalkCustomUiSettingUpdate);
                    } else {
                        mTalkCustomUiSettingUpdate.setBackground(background);
                        showProgressDialog();
                        mPresenter.updateTalkCustomUiSetting(mTalkCode, mTalkCustomUiSettingUpdate);
                    }

                    // Saving marks both tutorials as seen and logs the background and colour names
                    // currently held by the request.
                    AppSettingUtil.saveTalkCustomTutorialPopup(TalkCustomSettingActivity.this, true);
                    AppSettingUtil.saveTalkCustomTutorialSetting(TalkCustomSettingActivity.this, true);
                    AnswersLogManager.getInstance().sendTalkRoomSavedBackground(mTalkCustomUiSettingUpdate.backgroundName,
                            mTalkCustomUiSettingUpdate.colorName);
                }
            }
        });

        // The tutorial dialog opens half a second after creation and does nothing when it has
        // already been seen.
        mToolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTalkCustomTutorial();
            }
        }, 500);
    }

    @Override
    protected void onResume() {
        // Registered here and unregistered in onPause, so bus events are only handled while the
        // screen is resumed.
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops arrow nudges that may still be running from the colour tutorial.
        if (mLeftArrow != null) {
            mLeftArrow.animate().cancel();
        }

        if (mRightArrow != null) {
            mRightArrow.animate().cancel();
        }

        // Only view holders attached at this point are reached by the loop in
        // unregisterAllViewHolders.
        unregisterAllViewHolders(mFullscreenBackgroundRecyclerView);
        unregisterAllViewHolders(mBackgroundRecyclerView);
        unregisterAllViewHolders(mColorSelectionRecyclerView);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For both request codes, cancelled pickers and results without data are ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        if (requestCode == REQUEST_IMAGE_GALLERY) {
            // The gallery returns a file path under this extra; it is wrapped as a file Uri and
            // handed to the trim screen, whose result comes back with REQUEST_IMAGE_TRIM.
            String path = data.getStringExtra("jp.ixsavel.ImageGalleryActivity.original");
            if (TextUtils.isEmpty(path)) {
                Toast.makeText(this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            else {
                Uri uri = Uri.fromFile(new File(path));

                if (uri != null) {
                    startActivityForResult(new BackgroundImageTrimActivity.IntentBuilder(this).uri(uri).build(), REQUEST_IMAGE_TRIM);
                }
            }
        } else if (requestCode == REQUEST_IMAGE_TRIM) {
            // The trimmed image is put into both adapters as a local Uri and uploaded as Base64;
            // onSetTalkCustomBackground removes this Uri again once the server copy arrives
            // through the reload.
            Uri uri = data.getData();

            if (mTalkCustomBackgroundSettingAdapter != null && uri != null) {
                mTalkCustomBackgroundSettingAdapter.addUserCustomBackground(uri);
                mBackgroundRecyclerView.smoothScrollToPosition(mTalkCustomBackgroundSettingAdapter.getPosition(uri));

                showProgressDialog();
                mUploadedImageUri = uri;
                mPresenter.setTalkCustomBackground(mTalkCode, ImageManager.imageBase64(this, uri), false);
                mFullscreenTalkCustomBackgroundSettingAdapter.addUserCustomBackground(uri);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Retries only when the permission was granted; a denial leaves the screen unchanged.
        if (requestCode == REQUEST_IMAGE_GALLERY && PermissionUtil.isPermissionGranted(grantResults)) {
            requestImageGallery();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the preview. In normal mode leaving has to be confirmed, and only OK
        // runs the default back handling.
        if (mFullScreenMode) {
            animatePreview();
        }
        else {
            AlertUtil.showAlert(this, "", getString(R.string.talk_custom_close_confirm), getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            TalkCustomSettingActivity.super.onBackPressed();
                        }
                    }, getString(android.R.string.cancel), null);
        }
    }

    /**
     * Walks the children currently attached to the list: background holders are unregistered,
     * colour holders are unregistered and finished, and other holder types are skipped.
     */
    private void unregisterAllViewHolders(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        for (int index = 0; index < childCount; index++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(index));

            if (viewHolder instanceof TalkCustomBackgroundViewHolder) {
                ((TalkCustomBackgroundViewHolder)viewHolder).unregister();
            }
            else if (viewHolder instanceof TalkCustomColorSelectionViewHolder) {
                ((TalkCustomColorSelectionViewHolder) viewHolder).unregister();
                ((TalkCustomColorSelectionViewHolder) viewHolder).finish();
            }
        }
    }

    /**
     * Converts the page width and margin to pixels and creates the scale helper with them; SCALE
     * stays at 0.86.
     */
    private void initSize() {
        SHOWN_PAGE_WIDTH = getResources().getDimensionPixelSize(R.dimen.dp32);
        PAGE_MARGIN = getResources().getDimensionPixelSize(R.dimen.dp40);

        mPageScaleHelper = new PageScaleHelper(SCALE, PAGE_MARGIN, SHOWN_PAGE_WIDTH);
    }

    /**
     * Gives the normal list its layout manager even without a setting, so preview and save can
     * test for it. Adapters and the full-screen list are only made when both the setting and the
     * global setting exist.
     */
    private void initTalkCustomBackground() {
        mBackgroundRecyclerView = (RecyclerView)findViewById(R.id.background_list);
        mFullscreenBackgroundRecyclerView = (RecyclerView)findViewById(R.id.background_list_fullscreen);

        mScrollControlLayoutManager = new ScrollControlLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mBackgroundRecyclerView.setLayoutManager(mScrollControlLayoutManager);

        if (mTalkUiSetting == null) {
            return;
        }

        if (ApplicationConst.talkCustomGlobalSetting != null) {
            // Both adapters get the talk's own custom backgrounds and the global enabled
            // backgrounds; the normal one pages with the scaled sizes, the full-screen one with a
            // fixed margin.
            mTalkCustomBackgroundSettingAdapter = new TalkCustomBackgroundSettingAdapter(mTalkUiSetting.customBackgrounds, ApplicationConst.talkCustomGlobalSetting.enableTalkBackgrounds,
                    new PageAdapterHelper(TalkCustomSettingActivity.SCALE, TalkCustomSettingActivity.PAGE_MARGIN, TalkCustomSettingActivity.SHOWN_PAGE_WIDTH));
            mBackgroundRecyclerView.setAdapter(mTalkCustomBackgroundSettingAdapter);
            mPageScaleHelper.attachToRecyclerView(mBackgroundRecyclerView);

            // The normal list scrolls to the saved background after 500 ms, while the full-screen
            // list jumps there at once, so both start on the same page.
            final int position = mTalkCustomBackgroundSettingAdapter.getPosition(mTalkUiSetting.getBackground());
            mBackgroundRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBackgroundRecyclerView.smoothScrollToPosition(position);
                }
            }, 500);

            mFullscreenBackgroundRecyclerView.setLayoutManager(new ScrollControlLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mFullscreenTalkCustomBackgroundSettingAdapter = new TalkCustomBackgroundSettingAdapter(mTalkUiSetting != null ? mTalkUiSetting.customBackgrounds : null,
                    ApplicationConst.talkCustomGlobalSetting.enableTalkBackgrounds,
                    new FullScreenPageAdapterHelper(FULLSCREEN_PAGE_MARGIN));
            // Close buttons are hidden on full-screen pages.
            mFullscreenTalkCustomBackgroundSettingAdapter.setHideCloseButton(true);
            mFullscreenBackgroundRecyclerView.setAdapter(mFullscreenTalkCustomBackgroundSettingAdapter);

            // Makes the full-screen list settle on a page after a fling.
            LinearSnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(mFullscreenBackgroundRecyclerView);

            mFullscreenBackgroundRecyclerView.scrollToPosition(position);

            // keep the normal list aligned with the page shown in full screen
            mFullscreenBackgroundRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int lastPosition = ((LinearLayoutManager)mFullscreenBackgroundRecyclerView.getLayoutManager()).findLastVisibleItemPosition();

                        // Example with PAGE_MARGIN 80 px and SCALE 0.86: any later page uses
                        // (int)(80 × 0.14) = 11 px, while the first page with SHOWN_PAGE_WIDTH 64
                        // px uses 144 px.
                        int narrowPageMargin;
                        if (lastPosition == 0) {
                            narrowPageMargin = PAGE_MARGIN + SHOWN_PAGE_WIDTH;
                        }
                        else {
                            narrowPageMargin = (int) (PAGE_MARGIN * (1 - SCALE));
                        }

                        // The width of the normal list's last visible page is used for centring;
                        // without an attached view there the list is not realigned.
                        int position = ((LinearLayoutManager) mBackgroundRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                        View centerView = mBackgroundRecyclerView.getLayoutManager().findViewByPosition(position);

                        if (centerView != null) {
                            // Example: a 1080 px screen and an 800 px page give 140, so with the
                            // 11 px margin the page at lastPosition starts 129 px from the left
                            // edge.
                            int centerScreen = (ViewUtil.getScreenWidth() - centerView.getWidth()) / 2;
                            ((LinearLayoutManager) mBackgroundRecyclerView.getLayoutManager()).scrollToPositionWithOffset(lastPosition, centerScreen - narrowPageMargin);
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up the setting's colour in the global enabled colours by id, then selects and scrolls
     * to it; with colours A, B, C and current B the index is 1. The talk toolbar and the request
     * take the current colour at once, so saving without a pick keeps it.
     */
    private void initTalkCustomColorList() {
        mColorSelectionRecyclerView = (RecyclerView)findViewById(R.id.color_selection_list);
        mColorSelectionLayout = findViewById(R.id.color_selection_layout);

        if (mTalkUiSetting == null) {
            return;
        }

        mCurrentTalkColor = mTalkUiSetting.color;

        int defaultColorPosition = 0;
        if (ApplicationConst.talkCustomGlobalSetting != null) {
            if (ApplicationConst.talkCustomGlobalSetting.enableTalkColors != null && ApplicationConst.talkCustomGlobalSetting.enableTalkColors.size() > 0) {
                if (mCurrentTalkColor != null) {
                    mTalkCustomToolbar.setBackgroundColor(mCurrentTalkColor.rgba.getColor());
                    mTalkCustomUiSettingUpdate.colorId = mCurrentTalkColor.id;
                    mTalkCustomUiSettingUpdate.colorName = mCurrentTalkColor.name;

                    for (Color color : ApplicationConst.talkCustomGlobalSetting.enableTalkColors) {
                        if (mCurrentTalkColor.id.equals(color.id)) {
                            break;
                        }
                        ++defaultColorPosition;
                    }
                }
            }

            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            mColorSelectionRecyclerView.setLayoutManager(linearLayoutManager);
            mTalkCustomColorSelectionAdapter = new TalkCustomColorSelectionAdapter(ApplicationConst.talkCustomGlobalSetting.enableTalkColors);

            mColorSelectionRecyclerView.setAdapter(mTalkCustomColorSelectionAdapter);
            mTalkCustomColorSelectionAdapter.setSelectedPosition(defaultColorPosition);

            mColorSelectionRecyclerView.scrollToPosition(defaultColorPosition);

            // The colour tutorial is only set up once the colour list has its adapter.
            initTalkColorAnimation();
        }
    }

    /**
     * Shows arrows beside the colour list that nudge outwards every 1.5 s. The tutorial is marked
     * seen at the end of this method, so it appears only on the first opening even if the user
     * never scrolls.
     */
    private void initTalkColorAnimation() {
        mTutorialLayout = findViewById(R.id.tutorial_layout);
        mLeftArrow = findViewById(R.id.left_arrow);
        mRightArrow = findViewById(R.id.right_arrow);

        if (AppSettingUtil.loadTalkCustomColorTutorial(this)) {
            mTutorialLayout.setVisibility(View.GONE);
            return;
        }

        if (mColorSelectionRecyclerView != null) {
            mColorSelectionRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // While the tutorial is visible, a horizontal scroll of more than 25 px in one
                    // callback fades it out, drops the timer and cancels any running nudge.
                    if (mTutorialLayout.getVisibility() == View.VISIBLE && Math.abs(dx) > 25) {
                        AnimationUtil.fadeOut(mTutorialLayout);

                        // unsubscribe tutorial animation
                        if (mColorTutorialSubscription != null) {
                            mCompositeSubscription.remove(mColorTutorialSubscription);
                        }

                        mLeftArrow.animate().cancel();
                        mRightArrow.animate().cancel();
                    }
                }
            });
        }

        // The first tick comes at once, later ones every 1500 ms, delivered on the main thread
        // where the view animations must run.
        mColorTutorialSubscription = Observable.interval(0, 1500, TimeUnit.MILLISECONDS)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(final Long tick) {
                        // Below Android 5.0 the timer is dropped from the first tick above 30,
                        // which is tick 31 at 46.5 s; the nudge for that tick still runs.
                        if (!CommonUtils.isAndroid5Above() && tick > 30) {
                            if (mColorTutorialSubscription != null)
                            {
                                mCompositeSubscription.remove(mColorTutorialSubscription);
                            }
                        }

                        // Each arrow slides 40 px outwards over 300 ms and back over another 300
                        // ms, well inside the 1500 ms period. The listener is cleared on the
                        // return leg so the return does not trigger another one.
                        mLeftArrow.animate()
                                .setInterpolator(new DecelerateInterpolator())
                                .translationX(-40)
                                .setDuration(ANIMATION_DURATION)
                                .setListener(new AnimationUtil.SimpleAnimatorListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        mLeftArrow.animate()
                                                .setInterpolator(new DecelerateInterpolator())
                                                .translationX(0)
                                                .setDuration(ANIMATION_DURATION)
                                                .setListener(null)
                                                .start();
                                    }
                                }).start();
                        mRightArrow.animate()
                                .setInterpolator(new DecelerateInterpolator())
                                .translationX(40)
                                .setDuration(ANIMATION_DURATION)
                                .setListener(new AnimationUtil.SimpleAnimatorListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        mRightArrow.animate()
                                                .setInterpolator(new DecelerateInterpolator())
                                                .translationX(0)
                                                .setDuration(ANIMATION_DURATION)
                                                .setListener(null)
                                                .start();
                                    }
                                }).start();
                    }
                });
        // Held in mCompositeSubscription, the same container the scroll listener and the pre-5.0
        // check remove it from.
        mCompositeSubscription.add(mColorTutorialSubscription);

        AppSettingUtil.saveTalkCustomColorTutorial(this, true);
    }

    /**
     * Toggles the preview: a normal list scaled above 1 means the preview is on and it is shrunk
     * back, otherwise the centred page is enlarged to screen width. Both ways take 300 ms with an
     * overshooting interpolator, and mFullScreenMode changes only when the animation ends. Nothing
     * happens while the screen is not resumed or is finishing.
     */
    private void animatePreview() {
        if (mBackgroundRecyclerView == null || mBackgroundRecyclerView.getLayoutManager() == null || !mIsResumed || isFinishing()) {
            return;
        }

        // Stops a toggle still running, so the next one starts from the current scale.
        mBackgroundRecyclerView.animate().cancel();

        // depreview
        if (mBackgroundRecyclerView.getScaleX() > 1.0f || mBackgroundRecyclerView.getScaleY() > 1.0f) {
            // The last completely visible page is taken as the centred one, here and in the
            // enlarge branch.
            int position = ((LinearLayoutManager)mBackgroundRecyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            final View centerView = mBackgroundRecyclerView.getLayoutManager().findViewByPosition(position);

            mBackgroundRecyclerView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setListener(new AnimationUtil.SimpleAnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The lists are swapped back when the animation starts, so the normal
                            // list is visible for the whole shrink.
                            mBackgroundRecyclerView.setVisibility(View.VISIBLE);
                            mFullscreenBackgroundRecyclerView.setVisibility(View.INVISIBLE);
                            mBackgroundRecyclerView.bringToFront();
                            mColorSelectionLayout.bringToFront();

                            AnimationUtil.colorAnimation(mToolbar, ViewUtil.getBackgroundColor(mToolbar), ContextCompat.getColor(TalkCustomSettingActivity.this, R.color.smoke));
                            AnimationUtil.toolbarTextColorAnimation(mToolbar, android.graphics.Color.WHITE, ContextCompat.getColor(TalkCustomSettingActivity.this, R.color.text_black));

                            if (CommonUtils.isAndroid5Above()) {
                                AnimationUtil.statusBarColorAnimation(getWindow(),
                                        getWindow().getStatusBarColor(),
                                        ContextCompat.getColor(TalkCustomSettingActivity.this, R.color.blue_gray_lightest), ANIMATION_DURATION, null);
                            }

                            mToolbar.setNavigationIcon(ContextCompat.getDrawable(TalkCustomSettingActivity.this, R.drawable.vector_arrow_back_black));
                            mToolbar.setTitle(R.string.talk_custom_title);
                            mSaveTextView.setTextColor(ContextCompat.getColor(TalkCustomSettingActivity.this, R.color.text_red));

                            // The other pages stay hidden while shrinking and fade back in once it
                            // ends.
                            hideAllChildrenExcept(centerView);

                            AnimationUtil.fadeIn(mTalkCustomToolbar, ANIMATION_DURATION, new AnimationUtil.SimpleAnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    mTalkCustomToolbar.setVisibility(View.VISIBLE);
                                }
                            });

                            AnimationUtil.fadeIn(mCameraRollButton, ANIMATION_DURATION, new AnimationUtil.SimpleAnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    mCameraRollButton.setVisibility(View.VISIBLE);
                                    mCameraRollButton.bringToFront();
                                }
                            });
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // At the end the mode flag is cleared, close buttons return, the
                            // preview button is shown, and the pages are rescaled to SCALE.
                            animateChildrenExcept(centerView);

                            mFullScreenMode = false;
                            handleCloseButton(false);
                            mPreviewButton.setVisibility(View.VISIBLE);
                            mPreviewButton.bringToFront();
                            mPageScaleHelper.setScale(SCALE);
                            mPageScaleHelper.handleScroll();
                        }
                    })
                    .setInterpolator(new OvershootInterpolator(2))
                    .setDuration(ANIMATION_DURATION)
                    .start();
        }
        else {
            if (mBackgroundRecyclerView == null || mBackgroundRecyclerView.getLayoutManager() == null) {
                return;
            }

            int position = ((LinearLayoutManager)mBackgroundRecyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            final View centerView = mBackgroundRecyclerView.getLayoutManager().findViewByPosition(position);

            if (centerView != null) {
                // Example: a 720 × 1280 page on a 1080 × 2160 screen with a 72 px status bar gives
                // scaleX = 1080 / 720 = 1.5, a page height at screen width of 1280 / 720 × 1080 =
                // 1920, scaleY = 1920 / list height, and backgroundMargin = (2160 − 72 − 1920) / 2
                // = 84.
                final float pageWidth = centerView.getWidth();

                float scaledPageHeight = (centerView.getHeight() * 1.0f/centerView.getWidth()) * ViewUtil.getScreenWidth();

                int statusBarHeight = ViewUtil.getStatusBarHeight(TalkCustomSettingActivity.this);
                float backgroundHeight = (centerView.getHeight() * 1.0f/centerView.getWidth()) * ViewUtil.getScreenWidth();
                int backgroundMargin = (int) ((ViewUtil.getScreenHeight() - statusBarHeight - backgroundHeight) / 2);

                // In that example the full-screen list gets a 78 px top and a 90 px bottom margin,
                // 6 px higher than centred, and starts on the same page shifted left by
                // FULLSCREEN_PAGE_MARGIN.
                ViewUtil.setViewMargin(mFullscreenBackgroundRecyclerView, 0, backgroundMargin - 6, 0, backgroundMargin + 6);
                ((LinearLayoutManager)mFullscreenBackgroundRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, -FULLSCREEN_PAGE_MARGIN);

                // Rebinds the full-screen pages before that list becomes visible.
                mFullscreenTalkCustomBackgroundSettingAdapter.notifyDataSetChanged();

                mBackgroundRecyclerView.animate()
                        .scaleX(ViewUtil.getScreenWidth() * 1.0f / pageWidth)
                        .scaleY(scaledPageHeight/mBackgroundRecyclerView.getHeight())
                        .setListener(new AnimationUtil.SimpleAnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                mToolbar.bringToFront();
                                mPreviewButton.setVisibility(View.GONE);

                                // The talk toolbar and camera roll button fade out in 100 ms,
                                // faster than the 300 ms scale.
                                AnimationUtil.fadeOut(mTalkCustomToolbar, 100, new AnimationUtil.SimpleAnimatorListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        mTalkCustomToolbar.setVisibility(View.INVISIBLE);
                                    }
                                });

                                AnimationUtil.fadeOut(mCameraRollButton, 100, new AnimationUtil.SimpleAnimatorListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        mCameraRollButton.setVisibility(View.INVISIBLE);
                                    }
                                });

                                hideAllChildrenExcept(centerView);

                                // The toolbar and status bar take the talk colour only when one is
                                // set.
                                if (mCurrentTalkColor != null) {
                                    AnimationUtil.colorAnimation(mToolbar,
                                            ViewUtil.getBackgroundColor(mToolbar),
                                            mCurrentTalkColor.rgba.getColor());

                                    if (CommonUtils.isAndroid5Above()) {
                                        AnimationUtil.statusBarColorAnimation(getWindow(),
                                                getWindow().getStatusBarColor(),
                                                mCurrentTalkColor.rgba.getColor(), ANIMATION_DURATION, null);
                                    }
                                }

                                mToolbar.setTitleTextColor(android.graphics.Color.WHITE);
                                mToolbar.setTitle(mTalkName);
                                AnimationUtil.toolbarTextColorAnimation(mToolbar, ContextCompat.getColor(TalkCustomSettingActivity.this, R.color.text_black), android.graphics.Color.WHITE);

                                if (CommonUtils.isAndroid5Above()) {
                                    mToolbar.setNavigationIcon(ContextCompat.getDrawable(TalkCustomSettingActivity.this, R.drawable.vector_arrow_back_white));
                                }
                                else {
                                    // Before Android 5.0 the black arrow is tinted white; mutate()
                                    // keeps the tint off other users of the same drawable.
                                    Drawable drawable = ContextCompat.getDrawable(TalkCustomSettingActivity.this, R.drawable.vector_arrow_back_black);
                                    drawable.mutate().setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN);
                                    mToolbar.setNavigationIcon(drawable);
                                }

                                mSaveTextView.setTextColor(android.graphics.Color.WHITE);

                                handleCloseButton(true);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // All pages are shown again here because the normal list is hidden
                                // right after and the full-screen list takes its place.
                                showAllChildren();

                                mFullScreenMode = true;
                                mPageScaleHelper.setScale(1);
                                mPageScaleHelper.handleScroll();

                                mBackgroundRecyclerView.setVisibility(View.INVISIBLE);
                                mFullscreenBackgroundRecyclerView.setVisibility(View.VISIBLE);
                                mFullscreenBackgroundRecyclerView.bringToFront();
                                mToolbar.bringToFront();
                                mColorSelectionLayout.bringToFront();
                            }
                        }).setInterpolator(new OvershootInterpolator(2)).setDuration(ANIMATION_DURATION).start();
            }
        }

    }

    public Color getCurrentTalkColor() {
        return mCurrentTalkColor;
    }

    /**
     * Asks the presenter once and reuses the user afterwards; a null result means the presenter is
     * asked again on the next call.
     */
    public NGGUser getCurrentUser() {
        if (mUser == null) {
            mUser = mPresenter.getCurrentUser();
        }

        return mUser;
    }

    public View getFullscreenView() {
        return mFullscreenBackgroundRecyclerView;
    }

    public boolean isFullScreenMode() {
        return mFullScreenMode;
    }

    /**
     * Opens the gallery without camera. On Android 6.0 and later it first asks for storage read
     * permission when missing, and onRequestPermissionsResult calls this again once it is granted.
     */
    private void requestImageGallery() {
        Intent intent = new ImageGalleryActivity.IntentBuilder(this).hasCamera(false).build();
        if (CommonUtils.isAndroid6Above()) {
            if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {"android.permission.READ_EXTERNAL_STORAGE"}, REQUEST_IMAGE_GALLERY);
            }
            else {
                startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
            }
        }
        else {
            startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
        }
    }

    /**
     * Empties the normal list's recycled view pool, sets the flag on its adapter, and posts the
     * new state on the bus for view holders that listen to it.
     */
    private void handleCloseButton(boolean hide) {
        mBackgroundRecyclerView.getRecycledViewPool().clear();
        mTalkCustomBackgroundSettingAdapter.setHideCloseButton(hide);

        BusProvider.getInstance().post(new TalkCustomBackgroundCloseButtonEvent(hide));
    }

    /**
     * INVISIBLE keeps each page's place, so the list does not shift while pages are hidden; only
     * attached children are touched.
     */
    private void hideAllChildrenExcept(View view) {
        for (int index = 0; index < mBackgroundRecyclerView.getChildCount(); ++index) {
            if (view != mBackgroundRecyclerView.getChildAt(index)) {
                mBackgroundRecyclerView.getChildAt(index).setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showAllChildren() {
        for (int index = 0; index < mBackgroundRecyclerView.getChildCount(); ++index) {
            mBackgroundRecyclerView.getChildAt(index).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades every attached page except the given one from alpha 0 to 1 over 300 ms.
     */
    private void animateChildrenExcept(View view) {
        for (int index = 0; index < mBackgroundRecyclerView.getChildCount(); ++index) {
            if (view != mBackgroundRecyclerView.getChildAt(index)) {
                AnimationUtil.alphaAnimation(mBackgroundRecyclerView.getChildAt(index),
                        0,
                        1,
                        ANIMATION_DURATION,
                        0,
                        true);
            }
        }
    }

    /**
     * Shows a cancel-proof, full-screen tutorial dialog that cycles through images from the app's
     * assets until OK is tapped. It does nothing once the tutorial has been marked seen, and the
     * dialog object is reused if it already exists.
     */
    private void showTalkCustomTutorial() {
        if (AppSettingUtil.loadTalkCustomTutorial(this)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (mTalkCustomTutorialDialog == null) {
            mTalkCustomTutorialDialog = builder.setView(R.layout.view_talk_custom_tutorial)
                    .setCancelable(false)
                    .create();
        }
        mTalkCustomTutorialDialog.show();

        if (mTalkCustomTutorialDialog.getWindow() != null) {
            // A transparent background and screen-sized window let the tutorial layout cover the
            // whole screen.
            mTalkCustomTutorialDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            mTalkCustomTutorialDialog.getWindow().setLayout(ViewUtil.getScreenWidth(), ViewUtil.getScreenHeight());
        }

        final ImageView tutorialImage0 = (ImageView)mTalkCustomTutorialDialog.findViewById(R.id.tutorial_image_0);
        final ImageView tutorialImage1 = (ImageView)mTalkCustomTutorialDialog.findViewById(R.id.tutorial_image_1);
        final ViewSwitcher imageSwitcher = (ViewSwitcher)mTalkCustomTutorialDialog.findViewById(R.id.image_switcher);

        // Sized to half the screen height at a 640:1120 ratio; a 2160 px screen gives 1080 ×
        // (int)(1080 × 640 / 1120) = 617 px.
        ViewGroup.LayoutParams layoutParams = imageSwitcher.getLayoutParams();
        layoutParams.height = ViewUtil.getScreenHeight()/2;
        layoutParams.width = (int) (layoutParams.height * 640.0 / 1120.0);
        imageSwitcher.setLayoutParams(layoutParams);

        // Each asset named in the string array is decoded and its stream closed even if decoding
        // throws. Any IOException returns with the dialog already shown but without images or
        // timer.
        List<String> assetList = Arrays.asList(getResources().getStringArray(R.array.talk_custom_tutorial_images));
        final List<Drawable> images = new ArrayList<>();

        try {
            for (String asset : assetList) {
                InputStream stream = getAssets().open(asset);
                try {
                    images.add(Drawable.createFromStream(stream, null));
                } finally {
                    stream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Setting the first two images needs at least two assets in the array.
        tutorialImage0.setImageDrawable(images.get(0));
        tutorialImage1.setImageDrawable(images.get(1));

        final Subscription subscription = Observable.interval(0, 1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>() {
                    @Override
                    public void onNext(Long tick) {
                        // Each tick loads the next image into the hidden child and flips to it.
                        // Example with three images: tick 0 puts image 0 into the second child and
                        // shows it, tick 1 puts image 1 into the first child and flips back, and
                        // tick 3 returns to image 0.
                        int imageIndex = tick.intValue() % images.size();

                        if (imageSwitcher.getDisplayedChild() == 0) {
                            tutorialImage1.setImageDrawable(images.get(imageIndex));
                            imageSwitcher.showNext();
                        } else {
                            tutorialImage0.setImageDrawable(images.get(imageIndex));
                            imageSwitcher.showPrevious();
                        }
                    }
                });

        mCompositeSubscription.add(subscription);

        // OK closes the dialog, marks the tutorial seen and stops the slideshow.
        View okButton = mTalkCustomTutorialDialog.findViewById(R.id.ok_button);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTalkCustomTutorialDialog.dismiss();
                    AppSettingUtil.saveTalkCustomTutorial(TalkCustomSettingActivity.this, true);
                    mCompositeSubscription.remove(subscription);
                }
            });
        }

        View tutorialLayout = mTalkCustomTutorialDialog.findViewById(R.id.talk_custom_tutorial_layout);
        if (tutorialLayout != null) {
            ViewGroup.LayoutParams params = tutorialLayout.getLayoutParams();
            params.width = ViewUtil.getScreenWidth();
            params.height = ViewUtil.getScreenHeight();
            tutorialLayout.setLayoutParams(params);
        }
    }

    /**
     * After the lists exist, the global backgrounds and the talk's custom backgrounds are pushed
     * into both adapters; the scroll after an upload takes precedence over the one after a delete.
     */
    @Override
    public void onLoadTalkUiSetting(TalkUiSetting talkUiSetting) {
        // When the activity started without a setting, the lists are created from the loaded one.
        // The adapters exist only if initTalkCustomBackground created them, which requires the
        // global setting.
        if (mTalkCustomBackgroundSettingAdapter == null && talkUiSetting != null) {
            mTalkUiSetting = talkUiSetting;
            initTalkCustomBackground();
            initTalkCustomColorList();
        }

        // Without adapters there is nothing to refresh.
        if (mTalkCustomBackgroundSettingAdapter == null) {
            dismissProgressDialog();
            return;
        }

        if (ApplicationConst.talkCustomGlobalSetting != null && ApplicationConst.talkCustomGlobalSetting.enableTalkBackgrounds != null) {
            mTalkCustomBackgroundSettingAdapter.setBackgroundList(ApplicationConst.talkCustomGlobalSetting.enableTalkBackgrounds);
            mFullscreenTalkCustomBackgroundSettingAdapter.setBackgroundList(ApplicationConst.talkCustomGlobalSetting.enableTalkBackgrounds);
        }

        if (talkUiSetting != null) {
            mTalkUiSetting = talkUiSetting;
            mTalkCustomBackgroundSettingAdapter.setCustomBackgroundList(talkUiSetting.customBackgrounds);
            mFullscreenTalkCustomBackgroundSettingAdapter.setCustomBackgroundList(talkUiSetting.customBackgrounds);

            // After an upload the list moves to the last custom background, otherwise to the page
            // remembered by a delete; each marker is cleared after use.
            if (mUploadedImageUri != null && talkUiSetting.customBackgrounds != null && talkUiSetting.customBackgrounds.size() > 0) {
                mBackgroundRecyclerView.smoothScrollToPosition(mTalkCustomBackgroundSettingAdapter.getLastCustomBackgroundPosition());
                mUploadedImageUri = null;
            }
            else if (mScrollToPosition >= 0){
                mBackgroundRecyclerView.smoothScrollToPosition(mScrollToPosition);
                mScrollToPosition = -1;
            }
        }
        dismissProgressDialog();
    }

    /**
     * Finishes with RESULT_OK once the presenter reports the update done.
     */
    @Override
    public void onUpdateTalkCustomUiSetting(TalkUiSetting result) {
        dismissProgressDialog();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * The uploaded image now exists on the server, so the setting is reloaded and the local Uri
     * placeholder is removed from both adapters.
     */
    @Override
    public void onSetTalkCustomBackground(CustomBackground customBackground) {
        showProgressDialog();
        mPresenter.loadTalkUiSetting(mTalkCode);

        mTalkCustomBackgroundSettingAdapter.removeUserCustomBackground(mUploadedImageUri);
        mFullscreenTalkCustomBackgroundSettingAdapter.removeUserCustomBackground(mUploadedImageUri);
    }

    /**
     * Updates and deletes only trigger a reload; onLoadTalkUiSetting refreshes the lists and
     * dismisses the dialog.
     */
    @Override
    public void onUpdateTalkCustomBackground(CustomBackground customBackground) {
        mPresenter.loadTalkUiSetting(mTalkCode);
    }

    @Override
    public void onDeleteTalkCustomBackground(Long backgroundId) {
        mPresenter.loadTalkUiSetting(mTalkCode);
    }

    /**
     * Only an ApiError with a non-empty message is shown, as a snackbar; any other error just
     * dismisses the progress dialog.
     */
    @Override
    public void onError(Throwable e) {
        dismissProgressDialog();

        if (!(e instanceof ApiError)) {
            return;
        }

        ApiError apiError = (ApiError)e;
        if (TextUtils.isEmpty(apiError.message)) {
            return;
        }

        Snackbar snackbar = Snackbar.make(mBackgroundRecyclerView, apiError.message, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        // The snackbar text is set to white.
        TextView snackbarText = (TextView)snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(android.graphics.Color.WHITE);
        snackbar.show();
    }

    /**
     * Stores the picked colour in the request and as the current colour, recolours the talk
     * toolbar and moves the selection; in preview the main toolbar and status bar follow at once.
     */
    @Subscribe
    public void handleColorSelection(ColorSelectionEvent colorSelectionEvent) {
        mTalkCustomToolbar.setBackgroundColor(colorSelectionEvent.color.rgba.getColor());
        mTalkCustomUiSettingUpdate.colorId = colorSelectionEvent.color.id;
        mTalkCustomUiSettingUpdate.colorName = colorSelectionEvent.color.name;
        mCurrentTalkColor = colorSelectionEvent.color;

        mTalkCustomColorSelectionAdapter.setSelectedPosition(colorSelectionEvent.position);

        if (mFullScreenMode) {
            mToolbar.setBackgroundColor(colorSelectionEvent.color.rgba.getColor());

            if (CommonUtils.isAndroid5Above()) {
                getWindow().setStatusBarColor(colorSelectionEvent.color.rgba.getColor());
            }
        }
    }

    /**
     * Animates the colour change over 100 ms, in preview also on the main toolbar and status bar;
     * the request is only changed by handleColorSelection.
     */
    @Subscribe
    public void handleColorSelectionAnimation(ColorSelectionAnimationEvent colorSelectionAnimationEvent) {
        AnimationUtil.colorAnimation(mTalkCustomToolbar,
                ViewUtil.getBackgroundColor(mTalkCustomToolbar),
                colorSelectionAnimationEvent.color.rgba.getColor(),
                100);

        if (mFullScreenMode) {
            AnimationUtil.colorAnimation(mToolbar,
                    ViewUtil.getBackgroundColor(mToolbar),
                    colorSelectionAnimationEvent.color.rgba.getColor(),
                    100);

            if (CommonUtils.isAndroid5Above()) {
                AnimationUtil.statusBarColorAnimation(getWindow(),
                        getWindow().getStatusBarColor(),
                        colorSelectionAnimationEvent.color.rgba.getColor(), 100, null);
            }
        }
    }

    /**
     * A tap on a page other than the first completely visible one scrolls to it; a tap on that
     * page toggles the preview.
     */
    @Subscribe
    public void handleTalkCustomBackgroundEvent(TalkCustomBackgroundEvent talkCustomBackgroundEvent) {
        int position = ((LinearLayoutManager)mBackgroundRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        if (talkCustomBackgroundEvent.position != position) {
            mBackgroundRecyclerView.smoothScrollToPosition(talkCustomBackgroundEvent.position);
        }
        else {
            animatePreview();
        }
    }

    /**
     * Ignored without a talk code. A server background is deleted by id, and mScrollToPosition
     * keeps the page before it, so deleting the item at position 3 reloads and scrolls to 2.
     */
    @Subscribe
    public void handleTalkCustomDeleteEvent(final TalkCustomDeleteEvent deleteEvent) {
        if (!TextUtils.isEmpty(mTalkCode)) {
            // A local Uri that was not uploaded is removed only on the client, and no request is
            // sent. The progress dialog shown here is dismissed once the item is removed.
            if (deleteEvent.uri != null) {
                mUploadedImageUri = deleteEvent.uri;

                showProgressDialog();
                mTalkCustomBackgroundSettingAdapter.removeUserCustomBackground(deleteEvent.uri);
                mFullscreenTalkCustomBackgroundSettingAdapter.removeUserCustomBackground(deleteEvent.uri);
                dismissProgressDialog();
            }
            else if (deleteEvent.customBackground != null) {
                showProgressDialog();
                mScrollToPosition = deleteEvent.position - 1;
                mPresenter.deleteTalkCustomBackground(deleteEvent.customBackground.id.longValue());
            }
        }
    }

    /**
     * Puts only a non-null setting and a non-empty code and name into the Intent; build() fills
     * and returns the same Intent object on each call.
     */
    public static class IntentBuilder {
        private Intent mIntent;
        private String mTalkCode;
        private String mTalkName;
        private TalkUiSetting mTalkUiSetting;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, TalkCustomSettingActivity.class);
        }

        public IntentBuilder talkCode(String talkCode) {
            mTalkCode = talkCode;
            return this;
        }

        public IntentBuilder talkName(String talkName) {
            mTalkName = talkName;
            return this;
        }

        public IntentBuilder talkUiSetting(TalkUiSetting talkUiSetting) {
            mTalkUiSetting = talkUiSetting;
            return this;
        }

        public Intent build() {
            if (mTalkUiSetting != null) {
                mIntent.putExtra(TALK_UI_SETTING, mTalkUiSetting);
            }

            if (!TextUtils.isEmpty(mTalkCode)) {
                mIntent.putExtra(TALK_CODE, mTalkCode);
            }

            if (!TextUtils.isEmpty(mTalkName)) {
                mIntent.putExtra(TALK_NAME, mTalkName);
            }

            return mIntent;
        }
    }
}
