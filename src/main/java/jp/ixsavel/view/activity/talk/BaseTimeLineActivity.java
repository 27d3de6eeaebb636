/*
 * Shows a talk's timeline either as a vertical pager over the home talk list or as one tagged
 * timeline fragment for a single talk. onCreate reads the launch type and builds one of the two,
 * and onWindowFocusChanged measures the display and calls expand, which starts the timeline load.
 * A right-side drawer holds a per-talk function fragment with comment, talk-menu and watcher tabs.
 * Drawer callbacks, toolbar buttons and bus events keep the drawer lock mode, button alphas and
 * timeline alpha matched to the selected tab. finish hands the list position and anchor offset
 * back to the caller, collapsing first after an animated open.
 */
package jp.ixsavel.view.activity.talk;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.helpers.TwitterRegisterHelper;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.reset.model.event.CommentBadgeEvent;
import jp.ixsavel.reset.model.event.ViewPagerScrolledEvent;
import jp.ixsavel.reset.model.event.ViewPagerSelectedEvent;
import jp.ixsavel.reset.provider.database.DatabaseManager;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.FrescoUtil;
import jp.ixsavel.utils.PermissionUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.component.InterceptTouchLayout;
import jp.ixsavel.view.fragment.talk.TalkFunctionFragment;
import jp.ixsavel.view.fragment.talk.TimeLineFragment;
import jp.ixsavel.view.listener.DrawerController;
import jp.ixsavel.view.listener.TalkMenuLoadListener;
import jp.ixsavel.view.timeline.viewpager.ScrollDirectionListener;
import jp.ixsavel.view.timeline.viewpager.TalkPagerAdapter;
import jp.ixsavel.view.timeline.viewpager.VerticalViewPager;
import jp.ixsavel.view.toptab.home.animator.ActivityExpandAnimator;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Acts as the drawer controller for its fragments, receives the scroll direction through scrollTo,
 * and answers onPaging and setPageable for the vertical pager. onLoadTalkMenu installs the
 * drawer's function fragment once a talk is known.
 */
public class BaseTimeLineActivity extends BaseProgressBarActivity implements DrawerController, ScrollDirectionListener.Callback, VerticalViewPager.Callback, TalkMenuLoadListener {
    /**
     * Intent extra keys read back in onCreate. The private keys are only ever written by the
     * static launch helpers below. ANIMATE_POSITION carries the vertical touch position used as
     * the anchor of the expand and collapse animations.
     */
    public static final String POST_ID = "BaseTimeLineActivity.postid";
    public static final String TALK_ID = "BaseTimeLineActivity.talkid";
    public static final String TALK = "BaseTimeLineActivity.talk";
    public static final String LAUNCH_TYPE = "BaseTimeLineActivity.launch.type";
    public static final String COMMENT_ID = "BaseTimeLineActivity.commendId";
    private static final String TALK_REFERRER = "BaseTimeLineActivity.referrer";
    private static final String TALK_POSITION = "BaseTimeLineActivity.talk.position";
    public static final String ANIMATE_POSITION = "BaseTimeLineActivity.animate.position";
    private static final String FRAGMENT_TAG = "BaseTimelineActivity.single.talk.fragment";
    private static final String START_WITH_KEYBOARD = "BaseTimeLineActivity.talk.startWithKeyboard";
    /**
     * Permission request codes matched in onRequestPermissionsResult, where a granted result is
     * forwarded to the matching request method of the timeline fragment.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_IMAGE_GALLERY = 2;
    private static final int REQUEST_VIDEO_GALLERY = 3;
    /**
     * One pool for the whole activity, handed out by getRecycledViewPool and emptied in onDestroy.
     */
    private final RecyclerView.RecycledViewPool mRecycledViewPool = new RecyclerView.RecycledViewPool();
    protected View mDummyHeader;
    /**
     * onCreate overwrites this with the referrer extra. A list launch never sets that extra, so
     * the field is then null and not the empty string.
     */
    protected String mTrackingReferrer = "";
    private VerticalViewPager mVerticalViewPager;
    private TalkPagerAdapter mPagerAdapter;
    private Toolbar mToolbar;
    private View mWatcherButton;
    private View mCommentLayout;
    private View mTalkMenuButton;
    private DrawerLayout mTalkDrawer;
    private String mCurrentTalkId;
    private int mStatusBarHeight;
    private float mDisplayAspectRatio;
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Page-scroll offset in pixels past which onPageScrolled starts sliding the dummy header up;
     * computed by setCollapseStartPosition from the display size.
     */
    private float mDummyCollapseStartPosition;
    private int mSelectedTalkListPosition;
    private List<NGGTalk> mTalkList = new ArrayList<>();
    /**
     * Anchor y of the expand and collapse animations. onPageSelected moves it one row per page
     * change, and finish returns it to the caller truncated to an int.
     */
    private float mTouchPositionY = 0.0f;
    /**
     * Set once expand has completed, so repeated window focus changes do not expand or reload
     * again; cleared in onDestroy.
     */
    private boolean mIsActive;
    /**
     * Lets finish complete only after the collapse animation has run, when the screen was opened
     * with one.
     */
    private boolean mIsAnimationFinished = false;
    /**
     * Guards collapse so a second back press or finish call during the animation does not start
     * another one.
     */
    private boolean mIsAnimating = false;
    private boolean mOpenWithAnimation = false;
    /**
     * True while the vertical pager is dragging or settling; setPageable ignores calls during that
     * time.
     */
    private boolean mIsPaging = false;
    /**
     * Set at the start of onDestroy so late onLoadTalkMenu callbacks do not commit fragment
     * transactions on a dead activity.
     */
    private boolean mIsDestroyed = false;
    /**
     * Last value passed to scrollTo; onPageScrolled only moves the dummy header when it equals 1.
     */
    private int mScrollDirection;
    private TalkFunctionFragment mCurrentTalkFunctionFragment;
    private TimeLineFragment mCurrentTalkFragment;
    private TwitterRegisterHelper mTwitterRegisterHelper;
    /**
     * Drawer tab index before the latest tab selection, used as the "from" tab when logging a
     * flick.
     */
    private int mPrePosition = 0;
    private SimpleDraweeView mCommentMark;
    private AlertDialog mTalkMenuTutorialDialog;

    /**
     * Decides the theme and how onCreate builds the content. Launching by talk id alone also uses
     * TALK_ID_AND_POST_ID; the missing post id then reads as -1 and openTalk leaves it out.
     */
    public enum LAUNCH_BY {
        TALK,
        TALK_ID_AND_POST_ID,
        TALK_LIST
    }

    /**
     * Opens a single talk from a talk object; onCreate finishes at once if the talk extra is null.
     */
    public static void launchActivity(Context from, NGGTalk talk, String referrer) {
        Intent intent = new Intent(from, BaseTimeLineActivity.class);
        intent.putExtra(TALK, talk);
        intent.putExtra(TALK_REFERRER, referrer);
        intent.putExtra(LAUNCH_TYPE, LAUNCH_BY.TALK);
        from.startActivity(intent);
    }

    /**
     * Notification entry point: the referrer is fixed to "notifications". openTalk passes the
     * comment id to the timeline only when it is positive.
     */
    public static void launchActivityByCommentId(Context from, NGGTalk talk, int notificationCommentId) {
        Intent intent = new Intent(from, BaseTimeLineActivity.class);
        intent.putExtra(TALK, talk);
        intent.putExtra(COMMENT_ID, notificationCommentId);
        intent.putExtra(TALK_REFERRER, "notifications");
        intent.putExtra(LAUNCH_TYPE, LAUNCH_BY.TALK);
        from.startActivity(intent);
    }

    /**
     * Same as the five-argument overload with the keyboard left closed.
     */
    public static void launchActivityByPostId(Context from, String talkId, int postId, String referrer) {
        launchActivityByPostId(from, talkId, postId, false, referrer);
    }

    public static void launchActivityByPostId(Context from, String talkId, int postId, boolean startWithKeyboard, String referrer) {
        Intent intent = new Intent(from, BaseTimeLineActivity.class);
        intent.putExtra(TALK_ID, talkId);
        intent.putExtra(POST_ID, postId);
        intent.putExtra(START_WITH_KEYBOARD, startWithKeyboard);
        intent.putExtra(TALK_REFERRER, referrer);
        intent.putExtra(LAUNCH_TYPE, LAUNCH_BY.TALK_ID_AND_POST_ID);
        from.startActivity(intent);
    }

    public static void launchActivityByTalkId(Context from, String talkId, String referrer) {
        launchActivityByTalkId(from, talkId, false, referrer);
    }

    /**
     * No POST_ID extra is written, so onCreate reads -1 and the timeline opens without a target
     * post.
     */
    public static void launchActivityByTalkId(Context from, String talkId, boolean startWithKeyboard, String referrer) {
        Intent intent = new Intent(from, BaseTimeLineActivity.class);
        intent.putExtra(TALK_ID, talkId);
        intent.putExtra(START_WITH_KEYBOARD, startWithKeyboard);
        intent.putExtra(TALK_REFERRER, referrer);
        intent.putExtra(LAUNCH_TYPE, LAUNCH_BY.TALK_ID_AND_POST_ID);
        from.startActivity(intent);
    }

    /**
     * List entry point: only the index and touch y travel in the intent, and onCreate takes the
     * talks from IxsavelApplication.getHomeTalkList. The result comes back under
     * MainActivity.REQUEST_FROM_HOME, and the zero transition leaves the visible opening to the
     * expand animation.
     */
    public static void launchActivity(Activity from, int selectedPosition, float position) {
        Intent intent = new Intent(from, BaseTimeLineActivity.class);
        intent.putExtra(TALK_POSITION, selectedPosition);
        intent.putExtra(ANIMATE_POSITION, position);
        intent.putExtra(LAUNCH_TYPE, LAUNCH_BY.TALK_LIST);
        from.startActivityForResult(intent, MainActivity.REQUEST_FROM_HOME);
        from.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before super.onCreate for the window to use it. List launches
        // get the transparent timeline theme; every other case, including a missing launch type,
        // gets the default one.
        LAUNCH_BY launchBy = (LAUNCH_BY) getIntent().getSerializableExtra(BaseTimeLineActivity.LAUNCH_TYPE);
        setTheme(launchBy == LAUNCH_BY.TALK_LIST ? R.style.TransparentTimelineTheme : R.style.DefaultTimelineTheme);
        super.onCreate(savedInstanceState);

        if (launchBy == LAUNCH_BY.TALK_LIST) {
            mTalkList = IxsavelApplication.getHomeTalkList();
        }

        setContentView(R.layout.activity_timeline);
        if (CommonUtils.isSDK17Above()) {
            getWindow().setFlags(0x01000000, 0x01000000);
        }
        NGGTalk talk = getIntent().getParcelableExtra(TALK);
        mDummyHeader = findViewById(R.id.dummy_header);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mWatcherButton = findViewById(R.id.watcher_button);
        mCommentLayout = findViewById(R.id.comment_layout);

        mCommentMark = (SimpleDraweeView) findViewById(R.id.comment_mark_image_view);
        mTalkMenuButton = findViewById(R.id.talk_menu_button);
        mTrackingReferrer = getIntent().getStringExtra(TALK_REFERRER);
        // Defaults to -1 when no anchor was passed; onPageSelected later resets any negative value
        // to the dummy header's height.
        mTouchPositionY = getIntent().getFloatExtra(ANIMATE_POSITION, -1);
        mSelectedTalkListPosition = getIntent().getIntExtra(TALK_POSITION, 0);
        String talkId = getIntent().getStringExtra(BaseTimeLineActivity.TALK_ID);
        int postId = getIntent().getIntExtra(BaseTimeLineActivity.POST_ID, -1);
        int commentId = getIntent().getIntExtra(BaseTimeLineActivity.COMMENT_ID, -1);
        boolean startWithKeyboard = getIntent().getBooleanExtra(START_WITH_KEYBOARD, false);

        initToolbar();
        initTalkDrawer();
        // A null launch type opens no content, but the keyboard listener below is still installed.
        if (launchBy != null) {
            switch (launchBy) {
                case TALK_LIST:
                    // Guards a stale or short home list, for example position 5 with only 3 talks.
                    // mOpenWithAnimation is still false here, so finish skips the collapse and
                    // returns its result straight away.
                    if (mTalkList == null || mSelectedTalkListPosition >= mTalkList.size()) {
                        finish();
                        return;
                    }
                    mCurrentTalkId = mTalkList.get(mSelectedTalkListPosition).getTalkId();
                    // Switches finish, onBackPressed and expand onto the animated paths.
                    mOpenWithAnimation = true;
                    initViewPager(mSelectedTalkListPosition);
                    LogTrackingManager.getManager(BaseTimeLineActivity.this).logTrackingView(BaseTimeLineActivity.this, "talk", "talk");
                    break;
                case TALK:
                    if (talk == null) {
                        finish();
                        return;
                    }
                    mCurrentTalkId = talk.getTalkId();
                    // Returns right after showing the content, so a launch from a talk object
                    // never installs the keyboard listener below.
                    openTalk(mCurrentTalkId, postId, commentId, startWithKeyboard);
                    // expand checks this visibility; a visible parent on a non-animated launch
                    // takes the path that loads without animating.
                    findViewById(R.id.parent).setVisibility(View.VISIBLE);
                    return;
                case TALK_ID_AND_POST_ID:
                    // A missing talk id makes openTalk return without adding a fragment, though
                    // the parent is still shown.
                    openTalk(talkId, postId, commentId, startWithKeyboard);
                    findViewById(R.id.parent).setVisibility(View.VISIBLE);
                    break;

            }
        }

        // On every keyboard show or hide, the current paged timeline rechecks its next view
        // position. getCurrentFragment is null without a pager, so single-talk launches ignore the
        // keyboard here.
        setKeyboardListener(new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                TimeLineFragment timelineFrag = getCurrentFragment();
                if (null != timelineFrag) {
                    timelineFrag.checkToNextViewPosition();
                }
            }
        });
    }

    /**
     * Drops the image memory cache and clears the database cache on every trim level, not only on
     * severe ones.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        FrescoUtil.removeAllMemoryCached();
        DatabaseManager dbManager = new DatabaseManager(this);
        dbManager.cacheClear();
    }

    /**
     * The navigation icon only closes the drawer and starts fully transparent, since
     * setCloseButtonAlpha shows it only while the drawer is fully open. One shared listener routes
     * each button click by view identity to the matching tab of the function fragment.
     */
    private void initToolbar() {
        if (mToolbar == null) {
            return;
        }
        mToolbar.setNavigationIcon(R.drawable.cancel_white);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTalkDrawer != null) {
                    mTalkDrawer.closeDrawer(Gravity.END);
                }
            }
        });
        setCloseButtonAlpha(0);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until onLoadTalkMenu has created the function fragment.
                if (mCurrentTalkFunctionFragment == null) {
                    return;
                }
                if (v == mWatcherButton) {
                    AnswersLogManager.getInstance().sendTalkRoomButtonCount(getCurrentTabName(), "Watcher");
                    mCurrentTalkFunctionFragment.setWatcher();
                } else if (v == mCommentLayout) {
                    AnswersLogManager.getInstance().sendTalkRoomButtonCount(getCurrentTabName(), "Comment");
                    mCurrentTalkFunctionFragment.setComment();
                } else if (v == mTalkMenuButton) {
                    AnswersLogManager.getInstance().sendTalkRoomButtonCount(getCurrentTabName(), "TalkMenu");
                    mCurrentTalkFunctionFragment.setTalkMenu();
                }
            }
        };
        mWatcherButton.setOnClickListener(onClick);
        mCommentLayout.setOnClickListener(onClick);
        mTalkMenuButton.setOnClickListener(onClick);
    }

    /**
     * Wires the drawer at the end edge to the function fragment: its state decides paging, lock
     * mode, toolbar alphas and the fading of the timeline behind it.
     */
    private void initTalkDrawer() {
        mTalkDrawer = (DrawerLayout) findViewById(R.id.timeline_drawerlayout);
        mTalkDrawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                AnswersLogManager.getInstance().sendTalkRoomFlickCount("Talk", getCurrentTabName());
                mCurrentTalkFragment = getTimelineFragment();
                if(mCurrentTalkFragment == null) {
                    return;
                }
                // Stops vertical paging while the drawer is open, so swipes act on the drawer
                // content instead.
                setPageable(false);
                if (mCurrentTalkFunctionFragment != null) {
                    mCurrentTalkFragment.openDrawer(mCurrentTalkFunctionFragment.getCurrentPosition() == 0);
                    // Tab 0 (comments) leaves the drawer unlocked so it can be swiped closed; any
                    // other tab locks it open so horizontal swipes stay inside the tabs.
                    if(mCurrentTalkFunctionFragment.getCurrentPosition() == 0) {
                        mTalkDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    } else {
                        mTalkDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                    }

                    setToolbarAlpha(false, mCurrentTalkFunctionFragment.getCurrentPosition());
                    setCloseButtonAlpha(1f);
                    mCurrentTalkFunctionFragment.refreshTalkMenu();
                    if(mCurrentTalkFunctionFragment.getCurrentPosition() == 0) {
                        mCurrentTalkFragment.openDrawer(true);
                        mCommentMark.setVisibility(View.INVISIBLE);
                    }

                    // Shows the talk-menu tutorial on every open until the user has confirmed it
                    // once.
                    showTalkMenuTutorial();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Unlocks the drawer in case a non-comment tab had locked it open, then restores
                // the timeline to full opacity.
                mTalkDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mCurrentTalkFragment = getTimelineFragment();
                if(mCurrentTalkFragment == null) {
                    return;
                }
                mCurrentTalkFragment.setTimelineAlpha(1f);
                mTalkDrawer.bringToFront();
                setCloseButtonAlpha(0f);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Keeps the toolbar above the sliding drawer on every frame. On versions below
                // Android 5 the parent is asked to lay out again so the new child order takes
                // effect.
                mToolbar.bringToFront();
                if(!CommonUtils.isAndroid5Above()) {
                    if(mToolbar.getParent() != null) {
                        mToolbar.getParent().requestLayout();
                    }
                }
                mCurrentTalkFragment = getTimelineFragment();
                if(mCurrentTalkFragment == null) {
                    return;
                }
                mCurrentTalkFragment.showToolbar(false);
                // The first 30 percent of the slide fades the timeline out linearly: offset 0.15
                // gives alpha 1 - 0.15 / 0.3 = 0.5. Beyond 0.3 the timeline stays fully
                // transparent.
                if (slideOffset >= 0 && slideOffset <= 0.3f) {
                    float alpha = 1 - (slideOffset / 0.3f);
                    mCurrentTalkFragment.setTimelineAlpha(alpha);
                    if(alpha >= 1f) {
                        mTalkDrawer.bringToFront();
                    }
                } else {
                    mCurrentTalkFragment.setTimelineAlpha(0f);
                }

                // Any offset other than exactly 1 dims all three buttons, and the close icon is
                // only visible when the drawer is fully open. At 1 the current tab's button is
                // highlighted.
                setToolbarAlpha(slideOffset != 1, mCurrentTalkFunctionFragment != null ? mCurrentTalkFunctionFragment.getCurrentPosition() : 0);
                setCloseButtonAlpha(slideOffset == 1 ? 1f : 0f);
            }
        });
    }

    /**
     * Builds the full-screen tutorial dialog once and reuses it, then loops a hand animation. The
     * interval fires at once and then every 3600 ms, and each cycle takes 3000 ms: 600 ms move
     * out, 500 ms pause, 400 ms fade in, run twice.
     */
    private void showTalkMenuTutorial() {
        if(AppSettingUtil.loadTalkMenuTutorial(this)) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if(mTalkMenuTutorialDialog == null) {
            mTalkMenuTutorialDialog = builder
                    .setView(R.layout.view_talk_menu_tutorial)
                    .setCancelable(false)
                    .create();
        }
        // The window can only be resized and given a transparent background after show, once the
        // dialog has its window set up.
        mTalkMenuTutorialDialog.show();

        if( mTalkMenuTutorialDialog.getWindow() != null) {
            mTalkMenuTutorialDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            mTalkMenuTutorialDialog.getWindow().setLayout(ViewUtil.getScreenWidth(), ViewUtil.getScreenHeight());
        }

        final View handView = mTalkMenuTutorialDialog.findViewById(R.id.hand_view);
        int arrowViewWith = getResources().getDimensionPixelSize(R.dimen.dp204);
        // With the arrow at 204 dp and the hand offset at 80 / 3, about 26.7 dp, the hand starts
        // at 26.7 dp. It moves right to 102 + 26.7, about 128.7 dp, then left to -(102 - 26.7),
        // about -75.3 dp.
        final int arrowViewMarginLeft = arrowViewWith / 2;
        final int handViewWith = getResources().getDimensionPixelSize(R.dimen.dp80) / 3;
        final Subscription subscription = Observable.interval(0, 3600, TimeUnit.MILLISECONDS)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        handView.setTranslationX(handViewWith);
                        animateTutorial(handView, handViewWith, arrowViewMarginLeft + handViewWith,
                                new AnimationUtil.SimpleAnimatorListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        animateTutorial(handView, handViewWith, -(arrowViewMarginLeft - handViewWith), null);
                                    }
                                });
                    }
                });
        // Tracked in the inherited composite subscription so the loop is stopped with the
        // activity's other subscriptions.
        mCompositeSubscription.add(subscription);

        View ok = mTalkMenuTutorialDialog.findViewById(R.id.ok_button);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTalkMenuTutorialDialog.dismiss();
                    // Saving the flag makes the early return above skip the tutorial from now on.
                    // Removing the subscription from the composite also unsubscribes it, which
                    // stops the hand loop.
                    AppSettingUtil.saveTalkMenuTutorial(BaseTimeLineActivity.this, true);
                    mCompositeSubscription.remove(subscription);
                }
            });
        }

        // Stretches the layout root to the screen size as well, so the tutorial fills the window
        // set above.
        View view = mTalkMenuTutorialDialog.findViewById(R.id.talk_menu_tutorial_layout);
        if(view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = ViewUtil.getScreenWidth();
            params.height = ViewUtil.getScreenHeight();
            view.setLayoutParams(params);
        }
    }

    /**
     * Slides the hand to animateWith while fading it out over 600 ms. At the end it resets the
     * hand to its start offset at 1.1 scale, waits 500 ms, then scales and fades it back in over
     * 400 ms and calls listener, which may be null.
     */
    private void animateTutorial(final View handView, final int handViewWith, int animateWith, final AnimationUtil.SimpleAnimatorListener listener) {
        handView.animate().translationX(animateWith)
                .alpha(0)
                .setDuration(600)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimationUtil.SimpleAnimatorListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        handView.setAlpha(0f);
                        handView.setTranslationX(handViewWith);
                        handView.setScaleX(1.1f);
                        handView.setScaleY(1.1f);
                        handView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handView.animate().scaleX(1).scaleY(1).alpha(1)
                                        .setDuration(400)
                                        .setListener(listener)
                                        .start();
                            }
                        }, 500);
                    }
                })
                .start();
    }

    /**
     * Returns "" until the function fragment exists, so early button clicks and drawer events log
     * an empty tab name.
     */
    private String getCurrentTabName() {
        if (mCurrentTalkFunctionFragment != null) {
            return getTabName(mCurrentTalkFunctionFragment.getCurrentPosition());
        }
        return "";
    }


    /**
     * Installs the drawer's function fragment for a talk and lays out the toolbar buttons to match
     * the user's rights. Tagging by talk id makes repeated calls for the same talk a no-op.
     * commitAllowingStateLoss lets the call still go through when it arrives after the state has
     * been saved.
     */
    @Override
    public void onLoadTalkMenu(NGGTalk talk) {
        if (mIsDestroyed) {
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag(talk.getTalkId()) != null) {
            return;
        }
        mCurrentTalkFunctionFragment = TalkFunctionFragment.newInstance(talk, mTrackingReferrer);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.timeline_comment_view, mCurrentTalkFunctionFragment, talk.getTalkId())
                .commitAllowingStateLoss();

        // The watcher button is shown only when the talk grants the watcher right.
        mWatcherButton.setVisibility(talk.hasWatherRight(this) ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTalkMenuButton.getLayoutParams();
        // Old anchoring rules are removed before new ones are added, because RelativeLayout would
        // otherwise combine the conflicting rules. Without the watcher button, the talk menu
        // button sits at the parent's right edge; with it, left of the watcher button.
        if (mWatcherButton.getVisibility() == View.GONE) {
            ViewUtil.removeRule(params, RelativeLayout.LEFT_OF);
            if(CommonUtils.isSDK17Above()) {
                ViewUtil.removeRule(params, RelativeLayout.ALIGN_START);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mTalkMenuButton.setLayoutParams(params);
        } else {
            ViewUtil.removeRule(params, RelativeLayout.ALIGN_PARENT_RIGHT);
            if(CommonUtils.isSDK17Above()) {
                ViewUtil.removeRule(params, RelativeLayout.ALIGN_PARENT_END);
            }
            params.addRule(RelativeLayout.LEFT_OF, R.id.watcher_button);
            mTalkMenuButton.setLayoutParams(params);
        }
        // Highlights the comment button and dims the others, matching the tab index 0 the new
        // fragment starts on.
        setToolbarAlpha(true, 0);
    }

    @Override
    public void toggle() {
        toggle(true);
    }

    @Override
    public void toggle(boolean animation) {
        if (mTalkDrawer == null) {
            return;
        }
        if (mTalkDrawer.isDrawerOpen(Gravity.END)) {
            mTalkDrawer.closeDrawer(Gravity.END, animation);
        } else {
            mTalkDrawer.openDrawer(Gravity.END, animation);
        }
    }

    public boolean isTalkDrawerOpen() {
        boolean open = false;
        if (mTalkDrawer != null) {
            open = mTalkDrawer.isDrawerOpen(Gravity.END);
        }
        return open;
    }

    public void changeLockMode(int lockMode) {
        if (mTalkDrawer != null) {
            mTalkDrawer.setDrawerLockMode(lockMode);
        }
    }

    /**
     * The tab is selected before the drawer opens, so onDrawerOpened sees the right position when
     * it sets the lock mode and alphas. Does nothing until onLoadTalkMenu has run.
     */
    public void openComment() {
        if (mCurrentTalkFunctionFragment != null) {
            mCurrentTalkFunctionFragment.setComment();
            mTalkDrawer.openDrawer(Gravity.END);
        }
    }

    public void openTalkMenu() {
        if (mCurrentTalkFunctionFragment != null) {
            mCurrentTalkFunctionFragment.setTalkMenu();
            mTalkDrawer.openDrawer(Gravity.END);
        }
    }

    public void openWatcherList() {
        if (mCurrentTalkFunctionFragment != null) {
            mCurrentTalkFunctionFragment.setWatcher();
            mTalkDrawer.openDrawer(Gravity.END);
        }
    }

    protected void openTalk(String talkId, int postId) {
        openTalk(talkId, postId, -1, false);
    }

    /**
     * Places a single timeline fragment, used when there is no pager. Only positive post and
     * comment ids are added, so the -1 defaults never reach the fragment. The fixed tag lets
     * getTimelineFragment and onBackPressed find it later.
     */
    protected void openTalk(String talkId, int postId, int commentId, boolean startWithKeyboard) {
        if (TextUtils.isEmpty(talkId)) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        TimeLineFragment timelineFragment = TimeLineFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("talkId", talkId);
        if (postId > 0) {
            args.putInt("postId", postId);
        }
        if (commentId > 0) {
            args.putInt("commentId", commentId);
        }
        args.putBoolean("start_talk_watch", true);
        args.putBoolean("start_with_keyboard", startWithKeyboard);
        timelineFragment.setArguments(args);
        fragmentManager.beginTransaction()
                .replace(R.id.parent, timelineFragment,
                        FRAGMENT_TAG)
                .commit();
        LogTrackingManager.getManager(BaseTimeLineActivity.this).logTrackingView(BaseTimeLineActivity.this, "talk", "talk");
    }

    public RecyclerView.RecycledViewPool getRecycledViewPool() {
        return mRecycledViewPool;
    }

    /**
     * Forwards every result, even a cancelled one, to the social-login helper once it exists. Only
     * successful video results go on to the timeline fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mTwitterRegisterHelper != null) {
            mTwitterRegisterHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        mCurrentTalkFragment = getTimelineFragment();
        if(mCurrentTalkFragment == null) {
            return;
        }
        switch (requestCode) {
            case TimeLineFragment.VIDEO_REQUEST:
                mCurrentTalkFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Permission Check
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TimeLineFragment timelineFragment = getTimelineFragment();
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    timelineFragment.requestCamera();
                }
                break;
            case REQUEST_IMAGE_GALLERY:
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    timelineFragment.requestImageGallery();
                }
                break;
            case REQUEST_VIDEO_GALLERY:
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    timelineFragment.requestVideoGallery();
                }
                break;

        }
    }

    /**
     * An open drawer is only closed. Otherwise the timeline handles back first and then, on an
     * animated open, collapse starts. The super call ends in finish, which returns early while the
     * collapse runs; the collapse's end callback calls finish again to complete.
     */
    @Override
    public void onBackPressed() {
        TimeLineFragment fragment = getCurrentFragment();

        if (fragment == null) {
            fragment = (TimeLineFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }

        if (fragment != null && mTalkDrawer != null && mTalkDrawer.isDrawerOpen(Gravity.END)) {
            toggle();
            return;
        }

        //MainActivity이전에 Activity가 없다면 MainActivity를 실행한다.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        if (fragment != null) {
            fragment.onBackPressed();
        }
        if (mOpenWithAnimation) {
            collapse();
        }

        super.onBackPressed();
    }

    /**
     * Runs on every focus change. setCollapseStartPosition needs the aspect ratio that
     * setDisplaySizes has just computed, and expand returns early once it has already completed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setDisplaySizes();
        setCollapseStartPosition();
        expand();
    }

    @Override
    protected void onResume() {
        // Registered before super.onResume and unregistered in onPause, so bus events only arrive
        // while the screen is resumed.
        BusProvider.getInstance().register(this);
        super.onResume();

        View view = this.findViewById(android.R.id.content);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // APIレベルにより取得方を変える
        if (CommonUtils.isAndroid5Above()) {
            int contentHeight = ViewUtil.getScreenHeight();

            // When content is shorter than the screen, its height is forced up to the screen
            // height on Android 5 and above, or screen minus status bar below that, and the
            // timeline loads again.
            if (view.getHeight() < contentHeight) {
                layoutParams.height = contentHeight;
                view.setLayoutParams(layoutParams);
                loadTimeline();
            }
        } else {
            int contentHeight = ViewUtil.getScreenHeight() - ViewUtil.getStatusBarHeight(this);

            if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                if (layoutParams.height < contentHeight && layoutParams.height < contentHeight) {
                    layoutParams.height = contentHeight;
                    view.setLayoutParams(layoutParams);
                    loadTimeline();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so fragment callbacks arriving during teardown see it.
        mIsDestroyed = true;
        mRecycledViewPool.clear();
        super.onDestroy();
        mIsActive = false;
    }

    @Override
    public void finish() {
        // During an animated session the first finish only starts the collapse, and collapse calls
        // finish again once mIsAnimationFinished is true.
        if (!mIsAnimationFinished && mOpenWithAnimation) {
            collapse();
            return;
        }

        Intent resultData = new Intent();
        Bundle data = new Bundle();
        // The caller gets the final list index and anchor y, truncated: a y of 412.7 is returned
        // as 412.
        data.putInt("MainActivity.back.talk.position", mSelectedTalkListPosition);
        data.putInt("MainActivity.back.talk.top", (int) mTouchPositionY);
        resultData.putExtras(data);
        setResult(RESULT_OK, resultData);
        clear();
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * A negative position builds a one-page pager from the current talk id; otherwise the pager
     * gets the whole home list, opened at that index.
     */
    private void initViewPager(int selectedTalkListPosition) {
        mVerticalViewPager = (VerticalViewPager) findViewById(R.id.vertical_viewpager);
        mPagerAdapter = new TalkPagerAdapter(getSupportFragmentManager());
        if (selectedTalkListPosition < 0) {
            mPagerAdapter.addTalkId(mCurrentTalkId);
        } else {
            mPagerAdapter.addTalks(mTalkList);
        }
        mVerticalViewPager.setAdapter(mPagerAdapter);
        mVerticalViewPager.setCurrentItem(selectedTalkListPosition < 0 ? 0 : selectedTalkListPosition);
        mVerticalViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private boolean mFirstTime = true;

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mCurrentTalkFragment == null) {
                    mCurrentTalkFragment = getCurrentFragment();
                }

                // When the pager settles, the drawer's function fragment follows the newly
                // selected talk. mSelectedTalkListPosition was already updated in onPageSelected.
                // mIsPaging is cleared before setPageable so that call is not ignored, then the
                // dummy header is hidden and the timeline loads.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (mCurrentTalkFragment != null) {
                        onLoadTalkMenu(mTalkList.get(mSelectedTalkListPosition));
                    }
                    mIsPaging = false;
                    mDummyHeader.setVisibility(View.INVISIBLE);
                    setPageable(false);
                    ((InterceptTouchLayout) findViewById(R.id.parent)).setPaging(false);
                    loadTimeline();
                }

                // Marks paging and tells the parent touch layout, so setPageable and the parent's
                // touch handling stay out of the way until the pager is idle.
                if (state == ViewPager.SCROLL_STATE_SETTLING || state == ViewPager.SCROLL_STATE_DRAGGING) {
                    mIsPaging = true;
                    ((InterceptTouchLayout) findViewById(R.id.parent)).setPaging(true);
                    setPageable(false);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                setPageable(false);
                // direction 1: scrolling toward the bottom
                if(positionOffsetPixels > 0 && position >=  mSelectedTalkListPosition && mDummyHeader.getVisibility() == View.INVISIBLE && mScrollDirection == 1) {
                    mDummyHeader.setVisibility(View.VISIBLE);
                    mDummyHeader.setTranslationY(0);
                }

                // Past the collapse start, the header moves up by the extra offset times the
                // aspect ratio. Start 981.8 and ratio 1.711 give an offset of 1100 a translation
                // of about -(118.2 × 1.711), about -202.
                if (positionOffsetPixels > mDummyCollapseStartPosition && mScrollDirection == 1) {
                    mDummyHeader.setTranslationY(-((positionOffsetPixels - mDummyCollapseStartPosition) * mDisplayAspectRatio));
                }
                mCurrentTalkFragment = getCurrentFragment();

                // Starts the timeline on the first scroll callback only, because the first page
                // may be shown without a page-selected event.
                if (mCurrentTalkFragment != null && mFirstTime) {
                    mFirstTime = false;
                    mCurrentTalkFragment.timelineStart();
                }
            }

            @Override
            public void onPageSelected(final int position) {
                setPageable(false);
                mCurrentTalkFragment = getCurrentFragment();

                // Moves the anchor one row up or down per selection, whatever the distance jumped.
                // On a 1920 px display with a 240 px row, y = 1800 moving down becomes 2040 and is
                // clamped to 1920 - 240 = 1680; a negative y resets to the header's height.
                if (position > mSelectedTalkListPosition) {
                    mTouchPositionY += getResources().getDimensionPixelSize(R.dimen.height_80);
                } else if (position < mSelectedTalkListPosition) {
                    mTouchPositionY -= getResources().getDimensionPixelSize(R.dimen.height_80);
                }
                if (mTouchPositionY < 0) {
                    mTouchPositionY = mDummyHeader.getHeight();
                }
                // The display height may still be 0 if focus has not arrived yet, and the clamp
                // below would then always fire.
                if (mDisplayHeight <= 0) {
                    setDisplaySizes();
                }

                if (mTouchPositionY > mDisplayHeight) {
                    mTouchPositionY = mDisplayHeight - getResources().getDimensionPixelSize(R.dimen.height_80);
                }
                mSelectedTalkListPosition = position;

                if (mCurrentTalkFragment != null) {
                    mCurrentTalkFragment.timelineStart();
                }

                LogTrackingManager.getManager(BaseTimeLineActivity.this).logTrackingView(BaseTimeLineActivity.this, "talk", "talk");
                sendNextTalkTracking(position);
            }
        });

    }

    /**
     * Returns null when there is no pager, that is, for every single-talk launch; otherwise the
     * fragment for the pager's current item.
     */
    private TimeLineFragment getCurrentFragment() {
        if (mPagerAdapter == null) {
            return null;
        }
        return (TimeLineFragment) mPagerAdapter.instantiateItem(mVerticalViewPager, mVerticalViewPager.getCurrentItem());
    }

    /**
     * Prefers the paged fragment and falls back to the tagged single-talk fragment placed by
     * openTalk.
     */
    public TimeLineFragment getTimelineFragment() {
        TimeLineFragment currentFragment = getCurrentFragment();
        return currentFragment == null ? (TimeLineFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) : currentFragment;
    }

    public String getTrackingReferrer() {
        return mTrackingReferrer;
    }

    private void setCollapseStartPosition() {
        // Width minus toolbar height divided by the aspect ratio. With a width of 1080, a toolbar
        // of 168 and a ratio of 1.711: 1080 - 98.2 = 981.8.
        mDummyCollapseStartPosition = mDisplayWidth - getResources().getDimensionPixelSize(R.dimen.toolbar_height) / mDisplayAspectRatio;
    }

    private void setDisplaySizes() {
        Point newDisplaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(newDisplaySize);
        mStatusBarHeight = ViewUtil.getStatusBarHeight(this);
        // Height without the status bar over width: a 1080 × 1920 screen with a 72 px bar gives
        // 1848 / 1080, about 1.711.
        mDisplayAspectRatio = (float) (newDisplaySize.y - mStatusBarHeight) / (float) newDisplaySize.x;
        mDisplayHeight = newDisplaySize.y;
        mDisplayWidth = newDisplaySize.x;
    }

    private void expand() {
        if (mIsActive) {
            return;
        }
        final View view = findViewById(android.R.id.content);

        // A non-animated open with visible content fixes the content height at its measured value
        // and loads right away. Any other case, including an animated list open, expands from
        // mTouchPositionY and loads only when the animation ends.
        if (!mOpenWithAnimation && findViewById(R.id.parent).getVisibility() == View.VISIBLE) {
            mIsActive = true;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = view.getHeight();
            view.setLayoutParams(layoutParams);
            loadTimeline();
            mToolbar.setAlpha(1);
        } else {
            new ActivityExpandAnimator(new ActivityExpandAnimator.AnimationListener() {
                @Override
                public void onFinishAnimating() {
                    mIsActive = true;
                    loadTimeline();
                    mToolbar.setAlpha(1);
                }
            }).expand(view, mTouchPositionY);
        }
    }

    /**
     * Only a paged timeline is loaded here; without a pager this does nothing.
     */
    private void loadTimeline() {
        if (getCurrentFragment() == null) {
            return;
        }
        getCurrentFragment().startLoad();
    }

    /**
     * Hides the toolbars and shrinks the content back towards mTouchPositionY. The end callback
     * marks the animation finished before calling finish, so that call returns the result instead
     * of collapsing again.
     */
    private void collapse() {
        if (mIsAnimating) {
            return;
        }
        mIsAnimating = true;
        if (mCurrentTalkFragment != null) {
            mCurrentTalkFragment.showToolbar(false);
        }
        View view = findViewById(android.R.id.content);
        mToolbar.setAlpha(0);
        new ActivityExpandAnimator(new ActivityExpandAnimator.AnimationListener() {
            @Override
            public void onFinishAnimating() {
                mIsAnimating = false;
                mIsAnimationFinished = true;
                finish();
            }
        }).collapse(view, mTouchPositionY);
    }

    /**
     * Shown only in pager mode for an in-range item, and only for the main talk while the
     * first-post setting is still set. The setting is not changed here.
     */
    public void showWelcomeAlert() {
        if (mVerticalViewPager == null) {
            return;
        }
        int currentItem = mVerticalViewPager.getCurrentItem();
        if (currentItem >= mTalkList.size()) {
            return;
        }
        final NGGTalk talk = mTalkList.get(currentItem);
        if (talk.isMainTalk() && AppSettingUtil.isFistTimeSendPost(this)) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(R.layout.view_welcome_main_talk)
                    .setCancelable(false)
                    .create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            dialog.show();
            View ok = dialog.findViewById(R.id.ok_button);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    LogTrackingManager.getManager(v.getContext()).logTrackingClickWithTalkId(v.getContext(), talk.getTalkId(), "talk", "talk/tutorial" );
                }
            });
            LogTrackingManager.getManager(this).logTrackingView(this, "talk", "talk/tutorial");
        }
    }

    /**
     * Creates the helper once and reuses it; the results of the screens it opens come back through
     * onActivityResult.
     */
    public void twitterRegister() {
        if (mTwitterRegisterHelper == null) {
            mTwitterRegisterHelper = TwitterRegisterHelper.createHelper(this, mCompositeSubscription);
        }
        mTwitterRegisterHelper.twitterCertificate();
    }

    /**
     * Clearing the sizes makes a later onPageSelected measure the display again.
     */
    private void clear() {
        mDisplayHeight = 0;
        mDisplayWidth = 0;
    }

    /**
     * Advances to the next page; the pager keeps the item within its page count.
     */
    @Override
    public void onPaging() {
        if (mVerticalViewPager == null) {
            return;
        }
        mVerticalViewPager.setCurrentItem(mVerticalViewPager.getCurrentItem() + 1);
    }

    @Override
    public void setPageable(boolean pageable) {
        // Ignored without a pager and while a page scroll is in progress, so fragments cannot
        // toggle paging in the middle of a swipe.
        if (mVerticalViewPager == null || mIsPaging) {
            return;
        }
        mVerticalViewPager.setPageable(pageable);
    }

    @Override
    public void scrollTo(int direction) {
        mScrollDirection = direction;
    }

    /**
     * Treats the keyboard as open when the root view is taller than the visible window frame by
     * more than the height_80 dimension. The listener fires only when that state flips; wasOpened
     * starts false, so a first layout without a keyboard stays silent. Each call adds another
     * global layout listener.
     */
    public final void setKeyboardListener(final OnKeyboardVisibilityListener listener) {
        final View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect r = new Rect();
            private boolean wasOpened;
            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight() - r.height();
                boolean isOpen;
                if (heightDiff > getResources().getDimensionPixelSize(R.dimen.height_80)) {
                    isOpen = true;
                } else {
                    isOpen = false;
                }
                if (isOpen == wasOpened) {
                    // Ignore global layout changes unless the visibility
                    // changes
                    return;
                }
                wasOpened = isOpen;
                listener.onVisibilityChanged(isOpen);
            }
        });
    }

    private void sendNextTalkTracking(int position) {
        // Out-of-range positions and a null list are ignored, so single-page pagers log nothing.
        if(mTalkList == null || position < 0 || position >= mTalkList.size()) {
            return;
        }

        final NGGTalk nextTalk = mTalkList.get(position);

        LogTrackingManager.getManager(this)
                .logTrackingClickWithTalkId(
                        this, nextTalk.getTalkId(),
                        "talk",
                        "talk",
                        "next_talk");
    }

    /**
     * Logs the move from the previous tab to the new one and applies the same lock rule as
     * onDrawerOpened. Moving to the comment tab also opens the timeline's drawer state and hides
     * the new-comment badge.
     */
    @Subscribe
    public void talkFunctionPageSelected(ViewPagerSelectedEvent event) {
        AnswersLogManager.getInstance().sendTalkRoomFlickCount(getTabName(mPrePosition), getTabName(event.position));
        mPrePosition = event.position;
        if(mTalkDrawer != null) {
            if(event.position == 0) {
                mTalkDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                mTalkDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            }
        }
        mCurrentTalkFragment = getTimelineFragment();
        if(mCurrentTalkFragment == null) {
            return;
        }
         if(event.position == 0) {
            mCurrentTalkFragment.openDrawer(true);
             mCommentMark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ignored while the drawer is closed. A zero offset means the tab pager has settled, so the
     * current tab's button is highlighted instead of all three dimmed.
     */
    @Subscribe
    public void talkFunctionPageScrolled(ViewPagerScrolledEvent event) {
        if(mTalkDrawer == null || !mTalkDrawer.isDrawerOpen(Gravity.END)) {
            return;
        }
        setToolbarAlpha(event.positionOffset != 0, event.position);
    }

    /**
     * Tab order is 0 comment, 1 talk menu, 2 watcher, as in getTabName. While scrolling every
     * button is at 0.3; otherwise only the current tab's button is fully opaque.
     */
    private void setToolbarAlpha(boolean isScrolling, int position) {
        if(isScrolling) {
            mTalkMenuButton.setAlpha(0.3f);
            mCommentLayout.setAlpha(0.3f);
            mWatcherButton.setAlpha(0.3f);
        } else {
            mTalkMenuButton.setAlpha(position == 1 ? 1f : 0.3f);
            mCommentLayout.setAlpha(position == 0 ? 1f : 0.3f);
            mWatcherButton.setAlpha(position == 2 ? 1f : 0.3f);
        }
    }

    /**
     * Maps 0 to 1 onto the drawable's 0 to 255 range: 0.5 becomes 127.
     */
    private void setCloseButtonAlpha(float alpha) {
        if(mToolbar.getNavigationIcon() != null) {
            mToolbar.getNavigationIcon().setAlpha((int)(255 * alpha));
        }
    }

    @Subscribe
    public void handleCommentBadgeEvent(CommentBadgeEvent event) {
        // The badge tint is updated only when the event carries a color; visibility always follows
        // hasNewComment.
        if(event.color != null) {
            mCommentMark.getHierarchy().setBackgroundImage(new ColorDrawable(event.color.rgba.getColor()));
        }
        mCommentMark.setVisibility(event.hasNewComment ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Unknown positions map to "", which is also what getCurrentTabName returns before the
     * function fragment exists.
     */
    private String getTabName(int position) {
        switch (position) {
            case 0:
                return "Comment";
            case 1:
                return "TalkMenu";
            case 2:
                return "Watcher";
            default:
                return "";
        }
    }

    /**
     * Called by setKeyboardListener only when the keyboard's estimated open state changes.
     */
    public interface OnKeyboardVisibilityListener {

        void onVisibilityChanged(boolean visible);
    }
}
