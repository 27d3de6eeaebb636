/*
 * The app's main screen: it runs only for a registered account and otherwise finishes at once.
 * onCreate sets up the toolbar, the FAB and the deep link from the launching intent, then asks the
 * presenter for user settings. The pager of home, server tabs, Twitter timeline and debug pages is
 * built when the presenter calls onLoadTabs. Other presenter callbacks fill the notification and
 * DM badges. Otto bus events, registered in onCreate and unregistered in onDestroy, drive Twitter
 * tab refreshes, the recent-talk tutorial and opening a talk. When the talk screen returns with
 * REQUEST_FROM_HOME, the home list scrolls back to the returned talk and the open guard is
 * cleared.
 */
package jp.ixsavel.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.growthpush.GrowthPush;
import com.jakewharton.rxbinding.view.RxView;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.adapter.TopTabPagerAdapter;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.api.excepotion.ApiError;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.manager.SoundManager;
import jp.ixsavel.model.api.TabDto;
import jp.ixsavel.presenters.MainViewPresenter;
import jp.ixsavel.presenters.views.IMainView;
import jp.ixsavel.presenters.views.PagerView;
import jp.ixsavel.presenters.views.TabView;
import jp.ixsavel.reset.model.event.ClickedHomeTalkEvent;
import jp.ixsavel.reset.model.event.PushNotificationEvent;
import jp.ixsavel.reset.model.event.RecentTalkEvent;
import jp.ixsavel.reset.model.event.TwitterRegisterStatusEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.DebugUtil;
import jp.ixsavel.utils.GrowthPushUtil;
import jp.ixsavel.utils.RecommendUtil;
import jp.ixsavel.utils.TwitterUtil;
import jp.ixsavel.utils.UrlUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.activity.talk.SearchActivity;
import jp.ixsavel.view.activity.talk.SharePostActivity;
import jp.ixsavel.view.component.dialog.MemberTalkDialog;
import jp.ixsavel.view.conversation.ConversationListActivity;
import jp.ixsavel.view.fragment.DebugFragment;
import jp.ixsavel.view.fragment.TabPageFragment;
import jp.ixsavel.view.fragment.TwitterTimelineFragment;
import jp.ixsavel.view.fragment.TwitterTimelineSettingFragment;
import jp.ixsavel.view.fragment.talk.HomeFragment;
import jp.ixsavel.view.notification.NotificationsActivity;
import jp.ixsavel.view.toptab.home.FabScrollListener;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Besides the presenter's IMainView callbacks, it takes FAB show/hide callbacks from the home
 * list's scroll listener.
 */
public class MainActivity extends BaseProgressBarActivity implements IMainView, FabScrollListener.Callback {
    /**
     * Intent extra holding the home list position the talk screen returns. It is read with a
     * default of 0 in onActivityResult.
     */
    public static final String BACK_TALK_POSITION = "MainActivity.back.talk.position";
    /**
     * Intent extra holding the on-screen top, in pixels, of the returned talk. It is compared
     * against the app bar offset and screen height.
     */
    public static final String BACK_TALK_TOP = "MainActivity.back.talk.top";
    /**
     * Intent extra holding the NGGTalk put by IntentBuilder.build and read back in
     * showCreatedTalkView.
     */
    public static final String MAIN_TALK = "MainActivity.main.talk";
    /**
     * Request code for the talk screen opened from home. onActivityResult handles it only when the
     * result is RESULT_OK.
     */
    public static final int REQUEST_FROM_HOME = 1;

    private TopTabPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Last notification unread count, so the sound plays only on a rise. For example 2 then 3
     * plays, but 3 then 3 does not.
     */
    private int mPreviousCount = 0;
    /**
     * Latest count from RecentTalkEvent. The recent-talk tutorial is shown only while this is
     * above zero.
     */
    private int mCurrentRecentTalkCount = 0;
    /**
     * Set by openTalk to ignore further talk clicks. It is cleared only when a REQUEST_FROM_HOME
     * result comes back OK.
     */
    private boolean mIsOpened = false;
    /**
     * Set once the tabs are built, so onResume stops asking the presenter for user settings again.
     */
    private boolean mHasInitTabs = false;
    private boolean mFirstStart = true;
    private View mRecentTalkTutorialLayout;
    /**
     * True while a tutorial fade animation runs. Both show and hide of the tutorial return early
     * meanwhile, so two fades never overlap.
     */
    private boolean mIsFabAnimating = false;
    /**
     * Set by the /showTop deep link before the pager exists. initTabAndPager consumes it once to
     * jump to page 1.
     */
    private boolean mMoveToTopPage = false;
    /**
     * Marks a Twitter refresh that arrived while not resumed. onResume performs the refresh and
     * clears the flag.
     */
    private boolean mTwitterTimelineReset = false;
    private FloatingActionButton mFab;
    private MainViewPresenter mPresenter;
    private TextView mUnreadNotiCount;
    private TextView mUnreadDMCount;
    private SoundManager mSoundManager;
    private AlertDialog mTalkCustomTutorialDialog;
    private TwitterTimelineSettingFragment mTwitterTimelineSettingFragment;
    /**
     * Screen height in pixels, taken in onCreate. onActivityResult uses it as the bottom edge of
     * visible content.
     */
    private int mContentBottom;
    /**
     * Set to totalScrollRange minus verticalOffset. The offset is 0 when expanded and reaches
     * minus the range when collapsed. With a range of 100 this gives 100 expanded and 200 fully
     * collapsed.
     */
    private int mAppbarOffset;
    /**
     * Last pager scroll state, read by onPageSelected to tell a settle-onto-home from other
     * selections.
     */
    private int mScrollState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registering before the login check keeps the bus pairing balanced. onDestroy always
        // unregisters, even after the early finish below.
        BusProvider.getInstance().register(this);
        // An unregistered account finishes here, so the presenter, FAB and the other fields stay
        // null.
        if (!isLogin()) {
            finish();
            return;
        }
        setRedStatusBar();
        mPresenter = new MainViewPresenter(this, this);
        setPresenter(mPresenter);
        sendDeviceToken(new UserModelHandler(this));

        initToolbar();
        // Taken from the layout and may be null; every use below checks for that.
        mTwitterTimelineSettingFragment = (TwitterTimelineSettingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.twitter_timeline_setting_fragment);
        GrowthPush.getInstance().setTag("system_showmain");
        Intent intent = getIntent();
        //Growthpush
        GrowthPushUtil.sendGrowthPushOpenRate(intent);
        // The deep link path picks the action. Unknown paths are sent to the server to be turned
        // into an app scheme.
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            if ("/showMyTalk".equals(uri.getPath())) {
                // mViewPager is assigned only in initTabAndPager, so this selects a page only when
                // the pager already exists.
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(0);
                }
            } else if ("/showTop".equals(uri.getPath())) {
                // The pager is not built yet, so the jump to the top tab is deferred to
                // initTabAndPager.
                mMoveToTopPage = true;
            } else if ("/postRequest".equals(uri.getPath())) {
                // The link URI is forwarded as ACTION_SEND data to the share-post screen.
                Intent shareIntent = new Intent(this, SharePostActivity.class);
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setData(uri);
                startActivity(shareIntent);
            } else {
                // The progress dialog is dismissed by convertUrl2Scheme's callback, whether it
                // succeeds or fails.
                showProgressDialog();
                convertUrl2Scheme(uri.toString());
            }
        }
        // The tabs are built when the presenter answers through onLoadTabs.
        mPresenter.loadUserSetting();
        initFab();
        initRecentTalkTutorial();
        // Cleared again in onDestroy, together with the stop tracking.
        IxsavelApplication.keepScocketConnection = true;
        // A plain "normal" launch is logged only when no push launch was tracked and no start has
        // been sent yet.
        if (!sendPushTracking()) {
            if (mHasSentAppStartTracking == false) {
                LogTrackingManager.getManager(this).logTrackingLaunchApp(this, "normal", null, null, null);
            }
        }
        mContentBottom = ViewUtil.getScreenHeight();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing counts as having seen the update popup, so it is recorded and faded out.
        dismissUpdatePopup();
    }

    @Override
    protected void onDestroy() {
        //ソケット接続を切断
        IxsavelApplication.keepScocketConnection = false;
        LogTrackingManager.getManager(this).logTrackingStopApp(this);
        // Clearing the inherited start flag lets the next creation log a launch again.
        mHasSentAppStartTracking = false;
        BusProvider.getInstance().unregister(this);
        // The sound manager is created lazily, only when the notification count rises, so it may
        // still be null here.
        if (mSoundManager != null)
            mSoundManager.release();
        super.onDestroy();
    }

    /**
     * Page order is home at 0, the server tabs at 1..n, then the Twitter timeline, then any debug
     * pages. With two server tabs, home is 0, the tabs are 1 and 2, Twitter is 3 and the count is
     * 4. The tabPosition check below relies on this order.
     */
    private void initTabAndPager(final List<TabDto> tabs) {
        // Set first so that onResume stops reloading the settings, even while the pager is still
        // being built.
        mHasInitTabs = true;
        mPagerAdapter = new TopTabPagerAdapter(getSupportFragmentManager());
        mPagerAdapter.addFragment(HomeFragment.newInstance(), getResources().getString(R.string.home));
        if (tabs != null && tabs.size() > 0) {
            for (TabDto tabDto : tabs) {
                mPagerAdapter.addFragment(TabPageFragment.newInstance(tabDto.url, tabDto.category), tabDto.title);
            }
        }
        mPagerAdapter.addFragment(TwitterTimelineFragment.newInstance(), TwitterUtil.getTwitterUserName(this));

        // Debug builds can append the old fixed tabs and a tools page after the Twitter page.
        if (ApplicationConst.IS_DEBUG) {
            if (DebugUtil.getLoadOldTabs(this)) {
                mPagerAdapter.addFragment(TabPageFragment.newInstance("/published/top/v2", ""), "総合");
                mPagerAdapter.addFragment(TabPageFragment.newInstance("/published/official", ""), "オフィシャル");
                mPagerAdapter.addFragment(TabPageFragment.newInstance("/published/general", ""), "一般");
            }
            if (DebugUtil.loadDebugToolsFlag(this)) {
                mPagerAdapter.addFragment(new DebugFragment(), "Debug Tools");
            }
        }
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // The listener is added before setAdapter, so the first selection is also seen.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With the timeline enabled and Twitter linked, the Twitter page is only logged.
                // Otherwise the setting overlay is shown and the FAB hidden on that page, and the
                // overlay is hidden on every other page.
                if (UserUtil.loadTwitterTimelineFlag(MainActivity.this) && UserUtil.isLoginWithTwitter(MainActivity.this)) {
                    if (position < mPagerAdapter.getCount() && mPagerAdapter.getItem(position) instanceof TwitterTimelineFragment) {
                        LogTrackingManager.getManager(MainActivity.this).logTrackingView(MainActivity.this, "top", "top/twitter");
                    }
                } else {
                    if (position < mPagerAdapter.getCount() && mPagerAdapter.getItem(position) instanceof TwitterTimelineFragment) {
                        if (mTwitterTimelineSettingFragment != null) {
                            mTwitterTimelineSettingFragment.show();
                        }
                        if (mFab != null && mFab.isShown()) {
                            mFab.hide();
                        }
                        LogTrackingManager.getManager(MainActivity.this).logTrackingView(MainActivity.this, "top", "top/twitter/connect");
                    } else {
                        if (mTwitterTimelineSettingFragment != null) {
                            mTwitterTimelineSettingFragment.hide();
                        }
                    }
                }
                // Home brings back the FAB and the tutorial.
                if (position == 0) {
                    showRecentTalkTutorial();
                    if (mFab != null) {
                        mFab.show();
                    }
                    LogTrackingManager.getManager(MainActivity.this).logTrackingView(MainActivity.this, "home", "home");
                } else if (tabs != null) {
                    // Maps a pager position to a server tab index. With two tabs, position 2 gives
                    // 1 and fades out the tutorial. Position 3, the Twitter page, gives 2, which
                    // is out of range, so nothing happens here.
                    int tabPosition = position - 1;
                    if (tabPosition >= 0 && tabPosition < tabs.size()) {
                        hideRecentTalkTutorial(false);
                        if (position < mPagerAdapter.getCount() && mPagerAdapter.getItem(position) instanceof TabPageFragment) {
                            LogTrackingManager.getManager(MainActivity.this).logTrackingView(MainActivity.this, "top", "top");
                        }
                    }
                }
                // ホームへ移動し終わる時、ページ選択を通知する
                if (mScrollState == ViewPager.SCROLL_STATE_SETTLING && position == 0) {
                    // Only a selection made while the pager is settling onto page 0 notifies the
                    // home page. A selection made in the idle state does not.
                    Fragment currentFragment = mPagerAdapter.getItem(position);
                    if (currentFragment != null && currentFragment instanceof PagerView) {
                        ((PagerView) currentFragment).onPageSelected();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Kept for the settling check in onPageSelected.
                mScrollState = state;
            }
        });
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(0);
        // Keeps up to three pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(3);
        if (AppSettingUtil.isFirstTimeLaunch(this) && !AppSettingUtil.isShownFindFriendHeader(this)) {
            //新規登録後、ホームを設置
            ((HomeFragment) mPagerAdapter.instantiateItem(mViewPager, 0)).setFindFriendHeader();
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        if (mPagerAdapter.getCount() == 1) {
            tabLayout.setVisibility(View.GONE);
        }
        tabLayout.setupWithViewPager(mViewPager);
        // Selecting a tab moves the pager and dismisses the update popup. Reselecting a tab
        // scrolls its page to the top when it is a TabView.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
                dismissUpdatePopup();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (mPagerAdapter.getItem(position) instanceof TabView) {
                    ((TabView) mPagerAdapter.getItem(position)).scrollToTop();
                }
            }
        });
        ((AppBarLayout) findViewById(R.id.app_bar_layout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // For example, a range of 100 and an offset of -40 store 140.
                mAppbarOffset = appBarLayout.getTotalScrollRange() - verticalOffset;
            }
        });
        // The deep-link flag is consumed once. Page 1 is the first server tab, or Twitter when
        // there are none, and the jump is made without animation.
        if (mMoveToTopPage) {
            mMoveToTopPage = false;
            if (mViewPager != null && mPagerAdapter.getCount() > 1) {
                mViewPager.setCurrentItem(1, false);
            }
        }
    }

    /**
     * Runs after a Twitter registration change, because the Twitter tab's title is the linked user
     * name.
     */
    private void refreshTwitterTimeline() {
        if (mTwitterTimelineSettingFragment != null) {
            mTwitterTimelineSettingFragment.fresh();
        }
        // タイトルが変わるので、Adapterを更新
        if (mPagerAdapter != null && mViewPager != null) {
            // Only the first TwitterTimelineFragment is retitled, and the loop stops there.
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                if (!(mPagerAdapter.getItem(i) instanceof TwitterTimelineFragment)) {
                    continue;
                }

                TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
                // The tab strip can hold fewer tabs than the adapter, so the index is checked
                // first.
                if (i < tabLayout.getTabCount()) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        tab.setText(TwitterUtil.getTwitterUserName(this));
                    }
                }
                break;
            }
            mPagerAdapter.notifyDataSetChanged();
            // Only when the timeline is not both enabled and linked, and the Twitter page is
            // current, is the setting overlay shown again.
            if (UserUtil.loadTwitterTimelineFlag(this) && UserUtil.isLoginWithTwitter(this)) {
            } else {
                int currentPosition = mViewPager.getCurrentItem();
                if (currentPosition < mPagerAdapter.getCount() && mPagerAdapter.getItem(currentPosition) instanceof TwitterTimelineFragment) {
                    if (mTwitterTimelineSettingFragment != null) {
                        mTwitterTimelineSettingFragment.show();
                    }
                }
            }
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        toolbar.setLogo(R.drawable.icon_toolbar);
        // The empty title leaves only the logo in the toolbar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * Acts only while the popup is visible and not yet recorded. It saves the shown state and
     * fades the popup to GONE. It is called on pause, on tab selection and on FAB clicks.
     */
    private void dismissUpdatePopup() {
        View updatePopup = findViewById(R.id.update_popup);
        if (updatePopup != null && updatePopup.getVisibility() == View.VISIBLE && !AppSettingUtil.hasShownUpdatePopup(this)) {
            AppSettingUtil.showUpdatePopup(this);
            AnimationUtil.fadeOut(updatePopup, 500, new AnimationUtil.GoneAnimator(updatePopup));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are requested again on each resume until tabs exist.
        if (!mHasInitTabs) {
            mPresenter.loadUserSetting();
        }
        // Badge counts are refreshed on every resume.
        mPresenter.loadNotificationUnreadCount();
        mPresenter.loadDirectMessageUnreadCount();
        mFirstStart = false;
        // Applies a Twitter refresh that arrived while this screen was in the background.
        if (mTwitterTimelineReset) {
            mTwitterTimelineReset = false;
            refreshTwitterTimeline();
        }
        // On first launch, before the find-friend header is shown, the created-talk dialog takes
        // priority. Otherwise the talk-custom tutorial shows on each resume until one of its
        // buttons saves the popup flag.
        if (AppSettingUtil.isFirstTimeLaunch(this) && !AppSettingUtil.isShownFindFriendHeader(this)) {
            showCreatedTalkView();
        } else if (!AppSettingUtil.loadTalkCustomTutorialPopup(this)) {
            showTalkCustomTutorial();
        }
        //Show update popup
        if (!AppSettingUtil.isFirstTimeLaunch(this) && !AppSettingUtil.hasShownUpdatePopup(this)) {
            View updatePopup = findViewById(R.id.update_popup);
            // With no popup view, the method returns here and skips saveRecommendStatus below.
            if (updatePopup == null)
                return;
            AnimationUtil.fadeIn(updatePopup, 500, 1500);
            updatePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppSettingUtil.showUpdatePopup(view.getContext());
                    AnimationUtil.fadeOut(view, 500, new AnimationUtil.GoneAnimator(view));
                }
            });
        }
        AppSettingUtil.saveRecommendStatus(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK go only to the Twitter setting fragment.
        if (resultCode != Activity.RESULT_OK) {
            if (mTwitterTimelineSettingFragment != null) {
                mTwitterTimelineSettingFragment.onActivityResult(requestCode, resultCode, data);
            }
            return;
        }
        switch (requestCode) {
            case REQUEST_FROM_HOME:
                // ScrollView位置を調整する

                // Adapterがnullの場合は、そのまま返す
                if (mPagerAdapter == null) {
                    return;
                }

                // 戻ってくるpositionを取得する
                int backTalkPosition = data.getIntExtra(BACK_TALK_POSITION, 0);
                // Without the find-friend header, the position sent by openTalk was lowered by
                // one, so it is raised again. A click on row 5 is sent as 4 and comes back as 5.
                if (!AppSettingUtil.isShownFindFriendHeader(this)) {
                    backTalkPosition += 1;
                }
                if (backTalkPosition < 0)
                    backTalkPosition = 0;

                // 戻ってくるTopの場所を取得する
                int backTalkTop = data.getIntExtra(BACK_TALK_TOP, 0);

                // ツールバーの高さ
                int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);

                // ホームのFragmentが取得が出来ない場合は、そのまま返す
                if (!(mPagerAdapter.instantiateItem(mViewPager, 0) instanceof HomeFragment))
                    return;

                // A talk above the bottom of app bar plus toolbar is scrolled to offset 0. With an
                // offset of 200 and a toolbar of 56, the sum 256 exceeds a top of 120, so the row
                // is pinned at the top.
                HomeFragment homeFragment = (HomeFragment) mPagerAdapter.instantiateItem(mViewPager, 0);
                //AppBarLayoutの場所 + ToolbarHeightとバッグトークの場所を比べる
                if ((mAppbarOffset + toolbarHeight) > backTalkTop) {
                    homeFragment.scrollTo(backTalkPosition, 0);
                }
                //バッグトークが画面外の下にある場合、AppBarLayoutを畳んでスクロールする
                else if (mContentBottom < (backTalkTop + toolbarHeight + mAppbarOffset)) {
                    // For a talk below the screen, the bar is collapsed and the row placed item
                    // plus header height above the bottom. A bottom of 1920 with 200 and 80 gives
                    // an offset of 1640. A talk already on screen is left where it is.
                    AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
                    appBarLayout.setExpanded(false);
                    int homeItemHeight = getResources().getDimensionPixelSize(R.dimen.home_item_height);
                    int homeRecentTalkHeaderHeight = getResources().getDimensionPixelSize(R.dimen.height_80);
                    homeFragment.scrollTo(backTalkPosition, mContentBottom - (homeItemHeight + homeRecentTalkHeaderHeight));
                }
                // Clears the guard so openTalk accepts clicks again.
                mIsOpened = false;
                mPresenter.highlightItem(homeFragment, backTalkPosition);
                break;
            default:
                // OK results for other request codes are also forwarded to the Twitter setting
                // fragment.
                if (mTwitterTimelineSettingFragment != null) {
                    mTwitterTimelineSettingFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    private void showCreatedTalkView() {
        // The talk comes from IntentBuilder's extra. Without it, nothing is shown.
        final NGGTalk nggTalk = (NGGTalk) getIntent().getParcelableExtra(MAIN_TALK);
        if (nggTalk == null)
            return;
        // The dialog cannot be cancelled, so its OK button is the only way out, and it records the
        // dialog as shown.
        if (AppSettingUtil.isFirstTimeShowCreatedTalk(this)) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setView(R.layout.view_created_talk)
                    .setCancelable(false)
                    .create();
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
            // Views are looked up after show(), because the dialog's content exists only from then
            // on.
            TextView talkName = (TextView) alertDialog.findViewById(R.id.created_talk_name);
            talkName.setText(nggTalk.getName());
            SimpleDraweeView thumbnail = (SimpleDraweeView) alertDialog.findViewById(R.id.created_talk_thumbnail);
            thumbnail.setImageURI(Uri.parse(nggTalk.getThumbnail()));
            View okButton = alertDialog.findViewById(R.id.ok_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    AppSettingUtil.saveCreatedTalkShowStatus(view.getContext(), false);
                }
            });
        }
    }

    private void showTalkCustomTutorial() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is built once and reused on later resumes. Its buttons are rebound each time.
        if (mTalkCustomTutorialDialog == null) {
            mTalkCustomTutorialDialog = builder
                    .setView(R.layout.view_talk_custom_tutorial_popup)
                    .setCancelable(false)
                    .create();
        }
        mTalkCustomTutorialDialog.show();
        if (mTalkCustomTutorialDialog.getWindow() != null) {
            mTalkCustomTutorialDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window is sized after show() so the fixed width and height apply.
            mTalkCustomTutorialDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.width_280), getResources().getDimensionPixelSize(R.dimen.height_370));
        }
        View openButton = mTalkCustomTutorialDialog.findViewById(R.id.open_button);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTalkCustomTutorialDialog.dismiss();
                // Both buttons save the popup flag so onResume stops showing it. Only open also
                // turns the setting on and opens the main talk.
                AppSettingUtil.saveTalkCustomTutorialPopup(MainActivity.this, true);
                AppSettingUtil.saveTalkCustomTutorialSetting(MainActivity.this, true);
                mPresenter.openMainTalkWithTalkCustom();
                AnswersLogManager.getInstance().sendTalkCustomHomeTutorialAction("tap");
            }
        });
        View cancelButton = mTalkCustomTutorialDialog.findViewById(R.id.close_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTalkCustomTutorialDialog.dismiss();
                AppSettingUtil.saveTalkCustomTutorialPopup(MainActivity.this, true);
                AnswersLogManager.getInstance().sendTalkCustomHomeTutorialAction("cancel");
            }
        });
        SimpleDraweeView view = (SimpleDraweeView) mTalkCustomTutorialDialog.findViewById(R.id.talk_tutorial_image);
        if (view != null) {
            view.setImageURI("asset:///tutorial/home/talk_custom_popup.png");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        initializeMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_search:
                startActivity(new SearchActivity.IntentBuilder(this).build());
                break;
            // These cases hide the badge, just as the action-view click listeners in
            // initializeMenu do.
            case R.id.menu_notification:
                NotificationsActivity.startActivity(MainActivity.this);
                mUnreadNotiCount.setVisibility(View.INVISIBLE);
                break;
            case R.id.menu_dm:
                startActivity(ConversationListActivity.getIntent(MainActivity.this));
                mUnreadDMCount.setVisibility(View.INVISIBLE);
                break;
            case R.id.menu_profile:
                // The profile screen is launched only while this activity is resumed.
                if (mIsResumed) {
                    TabProfileActivity.launchActivityWithUserId(this, UserUtil.loadLoginUserId(this), null);
                }
                break;
        }
        return true;
    }

    private void initializeMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem notifyItem = menu.findItem(R.id.menu_notification);
        MenuItemCompat.setActionView(notifyItem, R.layout.menu_notification_badge);
        // The badge views are kept in fields and start hidden. The count callbacks check them for
        // null because counts can arrive before the menu exists.
        mUnreadNotiCount = (TextView) MenuItemCompat.getActionView(notifyItem).findViewById(R.id.unread_count_badge);
        MenuItemCompat.getActionView(notifyItem).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NotificationsActivity.startActivity(MainActivity.this);
                        mUnreadNotiCount.setVisibility(View.INVISIBLE);
                    }
                }
        );
        mUnreadNotiCount.setVisibility(View.INVISIBLE);

        MenuItem profileItem = menu.findItem(R.id.menu_profile);
        profileItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                TabProfileActivity.launchActivityWithUserId(MainActivity.this, UserUtil.loadLoginUserId(MainActivity.this), null);
                return true;
            }
        });

        MenuItem dmItem = menu.findItem(R.id.menu_dm);
        MenuItemCompat.setActionView(dmItem, R.layout.menu_direct_message);
        mUnreadDMCount = (TextView) MenuItemCompat.getActionView(dmItem).findViewById(R.id.unread_count_badge);
        mUnreadDMCount.setVisibility(View.INVISIBLE);
        MenuItemCompat.getActionView(dmItem).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(ConversationListActivity.getIntent(MainActivity.this));
                        mUnreadDMCount.setVisibility(View.INVISIBLE);
                    }
                }
        );
    }

    private void initFab() {
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        // Only the first click in each 1500 ms window passes. Taps at 0, 600 and 1600 ms open the
        // talk list at 0 and 1600.
        RxView.clicks(mFab).throttleFirst(1500, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                dismissUpdatePopup();
                mPresenter.loadMemberTalkList();
                AnswersLogManager.getInstance().sendTabCenterPlusButton();
            }
        });
    }

    private void initRecentTalkTutorial() {
        // The tutorial is wired only while it has not been dismissed for good.
        if (!AppSettingUtil.shownRecentTalkTutorial(this)) {
            mRecentTalkTutorialLayout = findViewById(R.id.recent_talk_tutorial);
            if (mRecentTalkTutorialLayout == null) {
                return;
            }
            mRecentTalkTutorialLayout.findViewById(R.id.close_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Both close and tap hide the tutorial for good.
                            AppSettingUtil.saveLaunchStatus(MainActivity.this, false);
                            hideRecentTalkTutorial(true);
                        }
                    }
            );
            mRecentTalkTutorialLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppSettingUtil.saveLaunchStatus(MainActivity.this, false);
                            hideRecentTalkTutorial(true);
                            if (!(mPagerAdapter.instantiateItem(mViewPager, 0) instanceof HomeFragment))
                                return;
                            HomeFragment homeFragment = (HomeFragment) mPagerAdapter.instantiateItem(mViewPager, 0);
                            // Tapping the tutorial collapses the app bar and scrolls home to the
                            // bottom.
                            expandAppBarLayout(false, false);
                            homeFragment.scrollToBottom();
                        }
                    }
            );
            // This does nothing until a RecentTalkEvent reports a count above zero.
            showRecentTalkTutorial();
        }
    }

    @Override
    public void onLoadMemberTalkList(List<NGGTalk> talks) {
        if (talks == null) {
            return;
        }
        // One talk opens directly and several open a chooser dialog. An empty list does nothing.
        if (talks.size() == 1) {
            BaseTimeLineActivity.launchActivityByPostId(this, talks.get(0).getTalkId(), -1, true, null);
        } else if (talks.size() > 1) {
            openMemberTalkListDialog(talks);
        }
    }

    @Override
    public void onLoadUserSetting() {
        // Clears the recommend activation status only while the screen is resumed.
        if (mIsResumed) {
            RecommendUtil.saveActivateStatus(this, false);
        }
        if (mTwitterTimelineSettingFragment != null) {
            mTwitterTimelineSettingFragment.fresh();
        }
    }

    @Override
    public void onLoadUnreadNotiCount(Integer count) {
        // The sound plays only on a rise. mPreviousCount is updated even for 0, so the counts 3,
        // then 0, then 1 play twice. A zero count leaves the badge as it was.
        if (count > 0) {
            if (count > mPreviousCount) {
                if (mSoundManager == null) {
                    mSoundManager = new SoundManager(this);
                }
                mSoundManager.playNotificationSound();
            }
            if (mUnreadNotiCount != null) {
                mUnreadNotiCount.setText(String.valueOf(count));
                mUnreadNotiCount.setVisibility(View.VISIBLE);
            }
        }
        mPreviousCount = count;
    }

    @Override
    public void onLoadUnreadDmCount(Integer count) {
        if (count != null && count > 0 && mUnreadDMCount != null) {
            // The previous count is read back from the badge text, with empty text taken as 0.
            // Text "2" and a count of 3 play the sound, but only if the notification path has
            // already created the sound manager.
            String countStr = mUnreadDMCount.getText().toString();
            int previousCount = Integer.valueOf(countStr.equals("") ? "0" : countStr);
            if (previousCount < count && mSoundManager != null) {
                mSoundManager.playNotificationSound();
            }
            mUnreadDMCount.setText(String.valueOf(count));
            mUnreadDMCount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadTabs(List<TabDto> tabs) {
        initTabAndPager(tabs);
    }

    @Override
    public void onError(ApiError api) {
        // An error with an empty message is not shown.
        if (TextUtils.isEmpty(api.message)) {
            return;
        }
        Snackbar snackbar = Snackbar.make(findViewById(R.id.parent), api.message, Snackbar.LENGTH_SHORT);
        TextView snackBarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackBarText.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void openMemberTalkListDialog(List<NGGTalk> talks) {
        MemberTalkDialog.Builder builder = new MemberTalkDialog.Builder(this);
        builder.setTalk(talks);
        builder.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The FAB reappears 300 ms after the chooser closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFab.show();
                    }
                }, 300);
            }
        });
        builder.show();
    }

    private void convertUrl2Scheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CommonModelHandler commonModelHandler = new CommonModelHandler(this);
        // The subscription joins the composite subscription. The progress dialog opened in
        // onCreate is dismissed on both error and success.
        mCompositeSubscription.add(commonModelHandler.schemeUrl(url).subscribe(new CrashlyticsObserver<String>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                dismissProgressDialog();
            }

            @Override
            public void onNext(String scheme) {
                super.onNext(scheme);
                startSchemeWithDelay(scheme);
                dismissProgressDialog();
            }
        }));
    }

    private void startSchemeWithDelay(final String scheme) {
        if (TextUtils.isEmpty(scheme)) {
            return;
        }

        // Waits 500 ms, then starts the scheme on the main thread. An empty scheme is ignored.
        mCompositeSubscription.add(Observable.timer(500L, TimeUnit.MILLISECONDS)
                .observeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        super.onNext(aLong);
                        UrlUtil.startActivityWithScheme(MainActivity.this, scheme);
                    }
                }));
    }

    /**
     * Returns null until initFab has run.
     */
    public FloatingActionButton getFab() {
        return mFab;
    }

    /**
     * Scroll callbacks move the FAB and the tutorial together.
     */
    @Override
    public void onShown() {
        mFab.show();
        showRecentTalkTutorial();
    }

    @Override
    public void onHidden() {
        mFab.hide();
        hideRecentTalkTutorial(false);
    }

    private void showRecentTalkTutorial() {
        // Nothing is done without the tutorial layout or while a fade runs.
        if (mRecentTalkTutorialLayout == null || mIsFabAnimating) {
            return;
        }
        if (!AppSettingUtil.shownRecentTalkTutorial(this) && mCurrentRecentTalkCount > 0) {
            // A tutorial already fully visible is not faded in again.
            if (mRecentTalkTutorialLayout.getVisibility() == View.VISIBLE && mRecentTalkTutorialLayout.getAlpha() == 1) {
                return;
            }
            if (mRecentTalkTutorialLayout.getVisibility() != View.VISIBLE) {
                mRecentTalkTutorialLayout.setVisibility(View.VISIBLE);
            }
            AnimationUtil.fadeIn(mRecentTalkTutorialLayout, getAnimationListener());
        }
    }

    private void hideRecentTalkTutorial(boolean hasSaveStatus) {
        // An alpha of 0 means the tutorial is already hidden.
        if (mRecentTalkTutorialLayout == null || mIsFabAnimating || mRecentTalkTutorialLayout.getAlpha() == 0) {
            return;
        }
        // A saving hide records the tutorial as shown and removes it at once without animation. A
        // plain hide only fades it, so it can return later.
        if (hasSaveStatus) {
            AppSettingUtil.saveShownRecentTalkTutorial(this, true);
            mRecentTalkTutorialLayout.setVisibility(View.GONE);
        } else {
            AnimationUtil.fadeOut(mRecentTalkTutorialLayout, getAnimationListener());
        }
    }

    private Animator.AnimatorListener getAnimationListener() {
        // A new listener per fade toggles mIsFabAnimating at its start and end.
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIsFabAnimating = true;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                mIsFabAnimating = false;
            }
        };
    }

    public void expandAppBarLayout(boolean expand, boolean animation) {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        if (appBarLayout != null) {
            // Does nothing when the layout has no app bar.
            appBarLayout.setExpanded(expand, animation);
        }
    }

    private boolean isLogin() {
        AccountModelHandler accountModelHandler = new AccountModelHandler(this);
        // onCreate finishes the activity when this is false.
        return accountModelHandler.checkRegistered();
    }


    @Subscribe
    public void twitterRegister(TwitterRegisterStatusEvent twitterRegisterStatusEvent) {
        // Refreshes now while resumed, otherwise on the next onResume.
        if (twitterRegisterStatusEvent != null) {
            if (mIsResumed) {
                refreshTwitterTimeline();
            } else {
                mTwitterTimelineReset = true;
            }
        }
    }

    @Subscribe
    public void recentTalk(RecentTalkEvent event) {
        if (event != null) {
            // The tutorial is shown only while resumed and on the home page.
            mCurrentRecentTalkCount = event.recentTalkCount;
            if (mIsResumed && mViewPager.getCurrentItem() == 0) {
                showRecentTalkTutorial();
            }
        } else {
            mCurrentRecentTalkCount = 0;
        }
    }

    @Subscribe
    public void handleNotificationEvent(PushNotificationEvent event) {
        // In the background nothing is loaded; onResume reloads the counts anyway.
        if (mIsResumed) {
            mPresenter.loadNotificationUnreadCount();
        }
    }

    @Subscribe
    public void openTalk(ClickedHomeTalkEvent event) {
        // Only the first click counts until the talk screen returns OK.
        if (mIsOpened) {
            return;
        }
        mIsOpened = true;
        int position = 0;
        if (AppSettingUtil.isShownFindFriendHeader(this)) {
            position = event.clickedPosition;
        } else {
            // Without the header, the row index is lowered by one and then clamped at 0.
            position = event.clickedPosition - 1;
        }
        if (position < 0) {
            position = 0;
        }
        // The clicked row's screen y minus the status bar height. A y of 500 with a 72 px bar
        // sends 428.
        int location = event.location[1] - getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        BaseTimeLineActivity.launchActivity(this, position, location);
    }

    /**
     * Builds the launching intent for this screen. build always puts the MAIN_TALK extra, even
     * when no talk was set.
     */
    public static class IntentBuilder {
        private Intent mIntent;
        private NGGTalk mMainTalk;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, MainActivity.class);
        }

        public IntentBuilder mainTalk(NGGTalk mainTalk) {
            mMainTalk = mainTalk;
            return this;
        }

        public Intent build() {
            mIntent.putExtra(MAIN_TALK, mMainTalk);
            return mIntent;
        }
    }
}
