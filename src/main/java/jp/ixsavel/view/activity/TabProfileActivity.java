/*
 * Shows one user's profile in a TabProfileFragment, with a toolbar and a status-bar strip drawn
 * over it. onCreate takes the user from a serialized OldUser extra or from a user id, works out
 * whether the profile belongs to the login user, and installs the fragment. The fragment then
 * calls back into scrollHeader and setTitle. The options menu is chosen by that ownership flag,
 * and an API call adds a direct-message item once it returns. Event-bus registration spans
 * onCreate to onDestroy, so follow events can be logged with the launch referrer.
 */
package jp.ixsavel.view.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.UserApi;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.data.model.User;
import jp.ixsavel.data.model.request.type.UserInfo;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.reset.model.event.UserFollowStatusEvent;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.talk.ReportActivity;
import jp.ixsavel.view.conversation.ConversationActivity;
import jp.ixsavel.view.fragment.TabProfileFragment;
import jp.ixsavel.view.fragment.TabProfileListener;

import rx.android.schedulers.AndroidSchedulers;

public class TabProfileActivity extends BaseSecondaryActivity implements TabProfileListener {

    /**
     * 呼び出し元でユーザオブジェクトを取得できない場合はuserIdを指定して起動する
     */
    public static final String EXTRA_USER_ID = "TabProfileActivity.user_id";
    /**
     * When this serialized OldUser is present, it takes priority over EXTRA_USER_ID, and its
     * userId becomes mUserId.
     */
    private static final String EXTRA_USER_DTO = "TabProfileActivity.user_dto";
    /**
     * The category and page id are forwarded only when the fragment is built from a user id, never
     * from the OldUser extra.
     */
    private static final String EXTRA_TRACKING_FORM_CATEGORY = "TabProfileActivity.tracking_from_category";
    private static final String EXTRA_TRACKING_FROM_PAGE_ID = "TabProfileActivity.tracking_from_page_id";
    /**
     * Read into mReferrer, which only sendFollowLog uses.
     */
    private static final String EXTRA_TRACKING_REFERER = "TabProfileActivity.tracking_referer";
    private static final String TAB_PROFILE_FRAGMENT_TAG = "tab_profile_fragment";
    private String mUserId;
    private OldUser mUserDto;
    private String mReferrer;
    /**
     * Stays 0 below Android 5. It is passed to every TabProfileFragment factory so the fragment
     * can offset its content under the status bar.
     */
    private int mStatusBarHeight;
    private View mStatusBarView;
    private TextView mTitleTextView;
    /**
     * Opaque black. Comparing the views' backgrounds against it tells the fade methods whether a
     * change is needed.
     */
    private int mToolbarColor;
    private int mToolbarHeight;

    /**
     * Each tracking extra is added only when non-null, so the fragment receives null for any value
     * left out.
     */
    public static void launchActivityWithUserId(Context context, String userId, @Nullable String trackingFromCategory, @Nullable String trackingFromPageId) {
        Intent intent = new Intent(context, TabProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        if (trackingFromCategory != null) {
            intent.putExtra(EXTRA_TRACKING_FORM_CATEGORY, trackingFromCategory);
        }
        if (trackingFromPageId != null) {
            intent.putExtra(EXTRA_TRACKING_FROM_PAGE_ID, trackingFromPageId);
        }
        AnimationUtil.startSlideActivityAnimation(context, intent);
        context.startActivity(intent);
    }

    /**
     * Adds only a non-empty referer and no category or page id, so the fragment built from this
     * launch gets null for both.
     */
    public static void launchActivityWithUserId(Context context, String userId, @Nullable String referer) {
        Intent intent = new Intent(context, TabProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        if (!TextUtils.isEmpty(referer)) {
            intent.putExtra(EXTRA_TRACKING_REFERER, referer);
        }
        AnimationUtil.startSlideActivityAnimation(context, intent);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab_profile);

        // On Android 5+ the layout extends behind a translucent status bar, so the bar's height is
        // measured for the fragment.
        if (CommonUtils.isAndroid5Above()) {
            getWindow().getDecorView().setSystemUiVisibility(View
                    .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(
                    ContextCompat.getColor(this, R.color.black_alpha_20));
            mStatusBarHeight = ViewUtil.getStatusBarHeight(this);
        } else {
            mStatusBarHeight = 0;
        }

        // The DTO is checked first. Only when it is absent does the plain user-id extra supply
        // mUserId.
        mUserDto = (OldUser) getIntent().getSerializableExtra(EXTRA_USER_DTO);
        if (mUserDto == null) {
            mUserId = getIntent().getStringExtra(EXTRA_USER_ID);
        } else {
            mUserId = mUserDto.userId;
        }

        // If neither extra yields an id, mMine stays false and the menu for other users is
        // inflated.
        if (mUserId != null) {
            mMine = UserUtil.loadLoginUserId(this).equals(mUserId);
        }

        mReferrer = getIntent().getStringExtra(EXTRA_TRACKING_REFERER);
        // setTitle checks mTitleTextView for null because the fragment can call back before that
        // view has been looked up.
        setTabProfileFragment();
        mTitleTextView = (TextView) findViewById(R.id.toolbar_title);
        mStatusBarView = findViewById(R.id.profile_status_bar_view);
        // Both views are raised above the fragment container so they draw over the scrolling
        // profile.
        mToolbar.bringToFront();
        mStatusBarView.bringToFront();
        mToolbarHeight = getResources().getDimensionPixelSize(R.dimen.profile_toolbar_height);
        mToolbarColor = ContextCompat.getColor(this, R.color.black);
        // sendFollowLog receives events only while registered. onDestroy unregisters this
        // activity.
        BusProvider.getInstance().register(this);
        sendPushTracking();
    }

    /**
     * Picks a factory in this order: the OldUser, then the id with tracking extras, then the id
     * alone. With neither, no fragment is attached. The tag lets blockUser find the fragment
     * again.
     */
    private void setTabProfileFragment() {
        Fragment tabProfile = null;
        if (mUserDto != null) {
            tabProfile = TabProfileFragment.newInstance(mStatusBarHeight, mUserDto);
        } else if (mUserId != null) {
            if (getIntent() != null) {
                String category = getIntent().getStringExtra(EXTRA_TRACKING_FORM_CATEGORY);
                String pageId = getIntent().getStringExtra(EXTRA_TRACKING_FROM_PAGE_ID);
                tabProfile = TabProfileFragment.newInstance(mStatusBarHeight, mUserId, category, pageId);
            } else {
                tabProfile = TabProfileFragment.newInstance(mStatusBarHeight, mUserId);
            }
        }
        if (tabProfile != null) {
            ((TabProfileFragment) tabProfile).setTabProfileListener(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.profile_layout, tabProfile, TAB_PROFILE_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Last value passed to scrollHeader. The difference from it gives the scroll direction.
     */
    private int previousScrollY = 0;

    /**
     * Moves the toolbar by scroll position. Inside the band headerHeight < -scrollY < headerHeight
     * + mToolbarHeight it tracks the scroll; outside it, it snaps by direction. Equal consecutive
     * values change nothing except previousScrollY.
     */
    @Override
    public void scrollHeader(int scrollY, int headerHeight) {
        final float upperScrollDownLimit = mToolbarHeight + headerHeight;
        final float lowerScrollDownLimit = headerHeight;
        // Example with headerHeight 300 and toolbar height 56: scrollY -320 lies in the band, and
        // translation = -(356 - 320) = -36. At -300 the translation reaches -56, and at -356 it
        // reaches 0.
        if (-scrollY > lowerScrollDownLimit && -scrollY < upperScrollDownLimit) {
            mToolbar.setTranslationY(-(upperScrollDownLimit + scrollY));
            if (CommonUtils.isAndroid5Above()) {
                fadeInStatusBarView();
            }
        } else if (scrollY - previousScrollY > 0) {
            if (mToolbar.getY() < -mToolbarHeight // スクロールダウンでのツールバー位置の上限
                            || -scrollY < upperScrollDownLimit) {
                mToolbar.setY(-mToolbarHeight);
                fadeInStatusBarView();
                fadeInToolbarView();
            }
        } else if (scrollY - previousScrollY < 0) {
            if (mToolbar.getY() > 0 // スクロールアップでのツールバー位置の下限
                            || -scrollY > lowerScrollDownLimit) {
                mToolbar.setY(0);
                fadeOutStatusBarView();
                fadeOutToolbar();
            }
        }

        // Recorded after every branch, the band included, so the next call compares against this
        // event.
        previousScrollY = scrollY;
    }

    /**
     * Sets the color at once, with no animation. The check skips a repeat when the view is already
     * opaque.
     */
    private void fadeInStatusBarView() {
        if (ViewUtil.getBackgroundColor(mStatusBarView) != mToolbarColor) {
            mStatusBarView.setBackgroundColor(mToolbarColor);
        }
    }

    /**
     * Restores the title's full alpha together with the background, matching what fadeOutToolbar
     * animates away.
     */
    private void fadeInToolbarView() {
        if (ViewUtil.getBackgroundColor(mToolbar) != mToolbarColor) {
            mToolbar.setBackgroundColor(mToolbarColor);
            mTitleTextView.setAlpha(1.0f);
        }
    }

    /**
     * Animates only from the exact toolbar color, so a view already fading or transparent is not
     * restarted on every scroll event.
     */
    private void fadeOutStatusBarView() {
        if (ViewUtil.getBackgroundColor(mStatusBarView) == mToolbarColor) {
            AnimationUtil.colorAnimation(mStatusBarView, mToolbarColor, Color.TRANSPARENT, COLOR_ANIMATION_DURATION);
        }
    }

    /**
     * Duration of the title fade and of the color animations, so the title and the background
     * finish together.
     */
    private final int COLOR_ANIMATION_DURATION = 200;

    private void fadeOutToolbar() {
        if (ViewUtil.getBackgroundColor(mToolbar) == mToolbarColor) {
            AnimationUtil.colorAnimation(mToolbar, mToolbarColor, Color.TRANSPARENT, COLOR_ANIMATION_DURATION);
            mTitleTextView.animate().alpha(0.0f).setDuration(COLOR_ANIMATION_DURATION).start();
        }
    }

    /**
     * Events arriving while this screen is not resumed are dropped. Only a follow, not an
     * unfollow, with a non-empty referrer is logged, under the "profile" source.
     */
    @Subscribe
    public void sendFollowLog(UserFollowStatusEvent event) {
        if (!mIsResumed) {
            return;
        }

        if (event.follow && !TextUtils.isEmpty(mReferrer)) {
            AnswersLogManager.getInstance().followUser(mReferrer, "profile");
        }
    }

    /**
     * Called by the fragment through TabProfileListener to put the user's name in the custom
     * toolbar title.
     */
    @Override
    public void setTitle(String title) {
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    /**
     * Set in onCreate before the menu is built. It selects the mine or others menu resource.
     */
    private boolean mMine = false;

    /**
     * The menu is inflated and returned right away. The DM item is added later to the captured
     * menu, when the user request returns on the main thread, and only if DM is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (mMine) {
            getMenuInflater().inflate(R.menu.menu_profile_mine, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_profile_others, menu);
        }
        ApiClient client = ApiClient.getClient(this);
        // Requests only the DM conversation and DM-enabled info for this user.
        List<String> userInfo = Arrays.asList(UserInfo.DM_CONVERSATION.name(), UserInfo.ENABLE_DM_CONVERSATION.name());
        UserApi userApi = client.getRetrofit().create(UserApi.class);

        mCompositeSubscription.add(userApi.getUser(mUserId, userInfo)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<ApiResponse<User>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(final ApiResponse<User> response) {
                        super.onNext(response);
                        if (response.data == null) {
                            return;
                        }
                        final User user = response.data;
                        // enableDmConversation is a nullable Boolean, and null counts as disabled.
                        // An empty mUserId also leaves the menu unchanged.
                        if (user.enableDmConversation == null || !user.enableDmConversation || TextUtils.isEmpty(mUserId)) {
                            return;
                        }

                        // The item is added under DM_MENU_ID and then looked up by that same id to
                        // set its icon, display flag and click handler.
                        menu.add(0, DM_MENU_ID, 0, getString(R.string.direct_message));
                        MenuItem dmItem = menu.findItem(DM_MENU_ID);
                        dmItem.setIcon(ContextCompat.getDrawable(TabProfileActivity.this, R.drawable.dm_icon_white));
                        dmItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM); // 余裕があればツールバーに表示する
                        dmItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // An existing DM conversation is opened by its code. Otherwise the
                                // builder gets the user so a conversation with them can be
                                // started.
                                if (user.dmConversation != null) {
                                    ConversationActivity.IntentBuilder builder = new ConversationActivity.IntentBuilder(TabProfileActivity.this);
                                    startActivity(builder
                                            .code(user.dmConversation.code)
                                            .build());
                                } else {
                                    ConversationActivity.IntentBuilder builder = new ConversationActivity.IntentBuilder(TabProfileActivity.this);
                                    startActivity(builder
                                            .user(user)
                                            .build());
                                }
                                // Returning false lets the click continue to
                                // onOptionsItemSelected, where this id falls to the default case.
                                return false;
                            }
                        });
                    }
                }));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Id of the runtime DM item. findItem returns the first match, so it must differ from every id
     * in both inflated menus.
     */
    private final int DM_MENU_ID = 3;

    /**
     * Only the settings entry returns true at once. Every other case, including home, still passes
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_profile_setting:
                AppSettingActivity.launchActivity(this);
                return true;
            case R.id.action_qr_code:
                QrCodeViewerActivity.startActivity(this);
                break;
            case R.id.menu_block:
                blockUser();
                break;
            case R.id.menu_report:
                startActivity(new ReportActivity.IntentBuilder(this).fromProfile(true).userId(mUserId).build());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After super finishes the screen, an activity that was the root of its task starts
     * MainActivity, so leaving does not empty the task. The inherited mStartActivityAnimation flag
     * is cleared first.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isTaskRoot()) {
            mStartActivityAnimation = false;
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Unregistering before super mirrors the register call in onCreate.
     */
    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Does nothing without a user id. Otherwise it asks for confirmation; cancel has no listener.
     * After a successful block, the tagged fragment reloads its view.
     */
    private void blockUser() {
        if (TextUtils.isEmpty(mUserId)) {
            return;
        }
        AlertUtil.showAlert(this, null, getString(R.string.label_block_attention), getString(R.string.block),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCompositeSubscription.add(new UserModelHandler(TabProfileActivity.this)
                                .requestRelationBlock(mUserId)
                                .subscribe(new CrashlyticsObserver<NGGUser>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                    }

                                    @Override
                                    public void onNext(NGGUser nggUser) {
                                        super.onNext(nggUser);
                                        Fragment tabProfile = getSupportFragmentManager()
                                                .findFragmentByTag(TAB_PROFILE_FRAGMENT_TAG);
                                        // Also false when no fragment was attached, so the refresh
                                        // is skipped.
                                        if (tabProfile instanceof TabProfileFragment) {
                                            ((TabProfileFragment) tabProfile).
                                                    refreshProfileView();
                                        }
                                    }
                                }));
                    }
                },
                getString(R.string.cancel), null);
    }

}
