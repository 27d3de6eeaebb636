/*
 * Builds and runs the app's settings screen as one RecyclerView list of info rows, action rows,
 * headers and separators, all put together in createItemInfo from the login state and the stored
 * user settings. Taps come back through the adapter's click listener, which switches on each row's
 * type to open other screens, start Twitter or Facebook linking, confirm removal of a login
 * method, log out or clear the cache. Network work goes through AppSettingPresenter, which answers
 * through the AppSettingView callbacks at the end, most of them closing the progress dialog shown
 * before the request. Bus events about added login methods or changed user info only set mRefresh,
 * and the reload itself waits for the next onResume.
 */
package jp.ixsavel.view.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import jp.ixsavel.R;
import jp.ixsavel.adapter.AppSettingRecyclerAdapter;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.api.UserSettingDto;
import jp.ixsavel.presenters.AppSettingPresenter;
import jp.ixsavel.presenters.views.AppSettingView;
import jp.ixsavel.reset.model.entities.view.AppSettingActionDto;
import jp.ixsavel.reset.model.entities.view.AppSettingInfoDto;
import jp.ixsavel.reset.model.entities.view.CommonHeaderDto;
import jp.ixsavel.reset.model.entities.view.CommonSeparatorDto;
import jp.ixsavel.reset.model.event.AddLoginTypeMailEvent;
import jp.ixsavel.reset.model.event.AddLoginTypeTelephoneEvent;
import jp.ixsavel.reset.model.event.LoginUserInfoUpdatedEvent;
import jp.ixsavel.reset.model.event.TwitterRegisterStatusEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.reset.provider.sns.FacebookManager;
import jp.ixsavel.reset.provider.sns.TwitterManager;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.ApplicationInfoUtil;
import jp.ixsavel.utils.DebugUtil;
import jp.ixsavel.utils.SnackbarUtil;
import jp.ixsavel.utils.TwitterTimelineUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.WebViewUtil;
import jp.ixsavel.view.activity.registration.MailRegisterActivity;
import jp.ixsavel.view.activity.registration.RequestSmsCodeActivity;

/**
 * Acts both as the presenter's view and as the adapter's click listener, so the adapter built in
 * onCreate reports taps straight back here.
 */
public class AppSettingActivity extends BaseProgressBarActivity
        implements AppSettingView, AppSettingRecyclerAdapter.ItemClickListener {
    /**
     * Row types for AppSettingInfoDto items, matched in clickedOnInfoItem. They share the numbers
     * 1 to 5 with the action types below, but the two sets never clash because each set is only
     * compared inside its own callback, which receives its own DTO class.
     */
    public static final int TYPE_ACCOUNT_INFO = 1;
    public static final int TYPE_TELEPHONE_INFO = 2;
    public static final int TYPE_MAIL_INFO = 3;
    public static final int TYPE_TWITTER_INFO = 4;
    public static final int TYPE_FACEBOOK_INFO = 5;
    /**
     * Row types for AppSettingActionDto items, matched in clickedOnActionItem. A new row needs a
     * constant here, a createActionItem call in createItemInfo and a case in the switch; a type
     * with no case falls to default and does nothing.
     */
    private static final int TYPE_UER_FIND_ACTION = 1;
    private static final int TYPE_PUSH_NOTIFICATION_ACTION = 2;
    private static final int TYPE_BLOCK_USER_ACTION = 3;
    private static final int TYPE_NEW_NOTIFICATION_ACTION = 4;
    private static final int TYPE_HELP_ACTION = 5;
    private static final int TYPE_PASSWORD_ACTION = 6;
    private static final int TYPE_ABOUT_755_ACTION = 7;
    private static final int TYPE_SUPPORT_ACTION = 8;
    private static final int TYPE_LOGOUT_ACTION = 9;
    private static final int TYPE_ACCOUNT_REMOVE_ACTION = 10;
    private static final int TYPE_QR_CODE_ACTION = 11;
    private static final int TYPE_DEBUG_TOOLS_ACTION = 12;
    private static final int TYPE_TERMS_ACTION = 13;
    private static final int TYPE_JASRAC = 14;
    private static final int TYPE_CACHE_CLEAR = 15;
    private static final int TYPE_SOUNDNESS_POLICY = 16;
    /**
     * Public, and the only switch row: clickedOnActionItemSwitch reacts to this type alone.
     */
    public static final int TYPE_DM_ACTION = 17;

    private AppSettingRecyclerAdapter mAdapter;
    /**
     * Set only while a Facebook or Twitter sign-in is pending, so onActivityResult knows where to
     * forward the result; each sign-in callback sets its own field back to null when it finishes.
     */
    private FacebookManager mFacebookManager;
    private TwitterManager mTwitterManager;
    private AppSettingPresenter mPresenter;

    /**
     * Set by the bus subscribers when login methods or user info change. onResume consumes it, so
     * a change made on another screen rebuilds this list once, on return.
     */
    private boolean mRefresh = false;

    /**
     * Takes any Context; callers pass an activity, since starting an activity from a non-activity
     * context without FLAG_ACTIVITY_NEW_TASK is rejected by Android.
     */
    public static void launchActivity(Context activity) {
        Intent intent = new Intent(activity, AppSettingActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_recycler_view);

        // The presenter must exist before createItemInfo runs, because that method reads the login
        // user from it.
        mPresenter = new AppSettingPresenter(this, this);
        setPresenter(mPresenter);

        // Registered here and unregistered in onDestroy, so the subscriber methods keep receiving
        // events while other screens cover this one; that is how changes made there set mRefresh.
        BusProvider.getInstance().register(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_common);
        toolbar.setNavigationIcon(R.drawable.vector_arrow_back_black);
        toolbar.setTitle(R.string.setting);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.common_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        // Rows are added before the adapter is attached. getConversationSetting then fetches the
        // direct message switch value, which arrives later in onLoadDmSetting.
        mAdapter = new AppSettingRecyclerAdapter(this);
        createItemInfo();
        recyclerView.setAdapter(mAdapter);

        mPresenter.getConversationSetting();
        // The screen view is logged once per creation, not on every resume.
        LogTrackingManager.getManager(this).logTrackingView(this, "setting", "setting/list");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();

        // Runs after the presenter's onResume. The flag is cleared at once so one event causes one
        // reload, and the presenter's answer in onReload or onError closes the dialog.
        if (mRefresh) {
            showProgressDialog();
            mPresenter.reload();
            mRefresh = false;
        }
    }

    @Override
    protected void onPause() {
        // The presenter is paused before super, the mirror of onResume, where it resumes after
        // super.
        mPresenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only one manager gets the result, Twitter first. Both fields are null unless a sign-in
        // started by twitterCertificate or facebookCertificate is still pending.
        if (mTwitterManager != null) {
            mTwitterManager.onActivityResult(requestCode, resultCode, data);
        } else if (mFacebookManager != null) {
            mFacebookManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void clickedOnInfoItem(AppSettingInfoDto model) {
        if (model == null) {
            return;
        }

        // Each login method row toggles: when the method is already linked, the tap asks to remove
        // it; otherwise it starts the matching add flow.
        switch (model.type) {
            case TYPE_ACCOUNT_INFO:
                String loginUserId = UserUtil.loadLoginUserId(this);
                // No account screen opens when no login user id is stored.
                if (!TextUtils.isEmpty(loginUserId)) {
                    Intent intent = new Intent(this, AccountActivity.class);
                    intent.putExtra("AccountActivity.user.id", loginUserId);
                    startActivity(intent);
                    LogTrackingManager.getManager(this).logTrackingView(this, "setting", "setting/account");
                }
                break;
            case TYPE_TELEPHONE_INFO:
                if (UserUtil.isLoginWithTelephone(this)) {
                    removeAccountInfo(model.type);
                } else {
                    RequestSmsCodeActivity.launchActivityForTelephoneLoginTypeAdd(this);
                }
                break;
            case TYPE_MAIL_INFO:
                if (UserUtil.isLoginWithMail(this)) {
                    removeAccountInfo(model.type);
                } else {
                    MailRegisterActivity.launchActivityWithMailForLoginAdd(this);
                }
                break;
            case TYPE_TWITTER_INFO:
                // Twitter and Facebook linking run inside this activity and return through
                // onActivityResult, unlike phone and mail, which open their own registration
                // screens.
                if (UserUtil.isLoginWithTwitter(this)) {
                    removeAccountInfo(model.type);
                } else {
                    twitterCertificate();
                }
                break;
            case TYPE_FACEBOOK_INFO:
                if (UserUtil.isLoginWithFacebook(this)) {
                    removeAccountInfo(model.type);
                } else {
                    facebookCertificate();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void clickedOnActionItem(AppSettingActionDto actionModel) {
        if (actionModel == null) {
            return;
        }

        switch (actionModel.type) {
            case TYPE_UER_FIND_ACTION:
                // Opens only while mIsResumed is set, so a tap delivered after the activity has
                // paused does not start the screen; the QR code row below uses the same guard.
                if (mIsResumed) {
                    FindFriendActivity.launchActivity(this);
                }
                break;
            case TYPE_PUSH_NOTIFICATION_ACTION:
                NotificationSettingActivity.launchActivity(this);
                break;
            case TYPE_BLOCK_USER_ACTION:
                startActivity(new Intent(this, UserBlockActivity.class));
                break;
            case TYPE_NEW_NOTIFICATION_ACTION:
                // Static pages open in WebViewActivity under the row's own title string; the help
                // and terms rows also log a tracking view.
                WebViewActivity.launchActivityForAppSetting(this, "https://info.example/", getString(R.string.notification));
                break;
            case TYPE_HELP_ACTION:
                WebViewActivity.launchActivityForAppSetting(this, "https://info.example/pages/245352/help", getString(R.string.help));
                LogTrackingManager.getManager(this).logTrackingView(this, "setting", "setting/help");
                break;
            case TYPE_PASSWORD_ACTION:
                startActivity(new Intent(this, PasswordChangeActivity.class));
                break;
            case TYPE_ABOUT_755_ACTION:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case TYPE_SUPPORT_ACTION:
                openSupport();
                LogTrackingManager.getManager(this).logTrackingView(this, "setting", "setting/contact");
                break;
            case TYPE_LOGOUT_ACTION:
                logout();
                break;
            case TYPE_ACCOUNT_REMOVE_ACTION:
                startActivity(new Intent(this, AccountRemoveActivity.class));
                break;
            case TYPE_QR_CODE_ACTION:
                if (mIsResumed) {
                    QrCodeViewerActivity.startActivity(this);
                }
                break;
            case TYPE_DEBUG_TOOLS_ACTION:
                // The dialog text and the saved value both come from the flag read at tap time.
                // Confirming stores its inverse, and the toast asks for a restart because the new
                // value only takes effect then.
                final boolean showingDebugTools = DebugUtil.loadDebugToolsFlag(this);
                AlertUtil.showMessageAlert(this,
                        showingDebugTools ? "Hide Debug Tools?" : "Show Debug Tools",
                        getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DebugUtil.saveDebugToolsFlag(AppSettingActivity.this, !showingDebugTools);
                                Toast.makeText(AppSettingActivity.this, "Please restart app!", Toast.LENGTH_LONG).show();
                            }
                        });
                break;
            case TYPE_TERMS_ACTION:
                WebViewActivity.launchActivityForAppSetting(this, "https://info.example/pages/245361/rules", getString(R.string.term_of_service));
                LogTrackingManager.getManager(this).logTrackingView(this, "setting", "setting/terms");
                break;
            case TYPE_JASRAC: {
                // The progress dialog stays up until the presenter answers through onWebLogin or
                // onError.
                showProgressDialog();
                mPresenter.webLogin();
                break;
            }
            case TYPE_CACHE_CLEAR: {
                cacheClear();
                break;
            }
            case TYPE_SOUNDNESS_POLICY:
                WebViewActivity.launchActivityForAppSetting(this, "https://info.example/pages/859764/soundness_policy", getString(R.string.soundness_policy));
                break;
            default:
                break;
        }
    }

    @Override
    public void clickedOnActionItemSwitch(AppSettingActionDto model, boolean isChecked) {
        // Only the direct message row has a switch, so other types are ignored. The presenter
        // sends the new value and reports back through onChangedDmSetting.
        if (model.type == TYPE_DM_ACTION) {
            mPresenter.changeDirectMessageSetting(isChecked);
        }
    }

    /**
     * Builds the whole row list in display order from the current login state. A linked method's
     * info row shows its stored value, and an unlinked one shows a prompt label. onReload calls
     * this again after a refresh.
     */
    private void createItemInfo() {
        NGGUser loginUser = mPresenter.getLoginUser();
        UserSettingDto userSetting = UserUtil.loadUserSetting(this);

        List<Object> list = new ArrayList<>();
        list.add(createInfoItem(getString(R.string.label_app_setting_account_info),
                loginUser != null ? loginUser.getName() : "", true, TYPE_ACCOUNT_INFO));
        if (UserUtil.isLoginWithTelephone(this)) {
            // The stored delimited number is preferred; the raw number from the user settings is
            // the fallback.
            String loginUserNumber = AppSettingUtil.loadRegistPhoneDelimited(this, "-");
            if (TextUtils.isEmpty(loginUserNumber)) {
                loginUserNumber = userSetting.tel;
                if (loginUserNumber != null && loginUserNumber.length() >= 11) {
                    // Inserting at 7 before 3 keeps the first index valid: for 01234567890,
                    // insert(7) gives 0123456-7890, then insert(3) gives 012-3456-7890. Numbers
                    // shorter than 11 characters are shown unformatted.
                    loginUserNumber = new StringBuilder(loginUserNumber).insert(7, "-").insert(3, "-").toString();
                }
            }
            list.add(createInfoItem(getString(R.string.label_app_setting_telephone_info),
                    loginUserNumber, true, TYPE_TELEPHONE_INFO));
        } else {
            list.add(createInfoItem(getString(R.string.label_app_setting_telephone_info),
                    getString(R.string.set), true, TYPE_TELEPHONE_INFO));
        }
        if (UserUtil.isLoginWithMail(this)) {
            String loginUserMail = AppSettingUtil.loadRegisterMail(this);
            if (TextUtils.isEmpty(loginUserMail)) {
                loginUserMail = userSetting.mail;
            }
            list.add(createInfoItem(getString(R.string.label_app_setting_mail_info), loginUserMail, true, TYPE_MAIL_INFO));
            // The password change row appears only for mail login, directly under the mail row.
            list.add(createActionItem(getString(R.string.password_change), false, false, true, TYPE_PASSWORD_ACTION));
        } else {
            list.add(createInfoItem(getString(R.string.label_app_setting_mail_info),
                    getString(R.string.set), true, TYPE_MAIL_INFO));
        }

        // SNSアカウント連携
        list.add(createSeparatorItem(getResources().getDimensionPixelSize(R.dimen.dp16)));
        list.add(createHeaderItem(getString(R.string.label_app_setting_sns_account_header)));
        if (UserUtil.isLoginWithTwitter(this)) {
            // Falls back to an empty name when the settings or their Twitter part are missing; the
            // Facebook row below does the same.
            String twitterName = userSetting != null && userSetting.twitter != null ? userSetting.twitter.screenName : "";
            list.add(createInfoItem(getString(R.string.twitter),
                    twitterName, true, TYPE_TWITTER_INFO));
        } else {
            list.add(createInfoItem(getString(R.string.twitter),
                    getString(R.string.account_connect), true, TYPE_TWITTER_INFO));
        }

        if (UserUtil.isLoginWithFacebook(this)) {
            String facebookName = userSetting != null && userSetting.facebook != null ? userSetting.facebook.name : "";
            list.add(createInfoItem(getString(R.string.label_app_setting_facebook_info),
                    facebookName, true, TYPE_FACEBOOK_INFO));
        } else {
            list.add(createInfoItem(getString(R.string.label_app_setting_facebook_info),
                    getString(R.string.account_connect), true, TYPE_FACEBOOK_INFO));
        }

        list.add(createHeaderItem(getString(R.string.label_app_setting_friends_finding_header)));
        list.add(createActionItem(getString(R.string.find_friend),
                false, false, true, TYPE_UER_FIND_ACTION));
        list.add(createActionItem(getString(R.string.label_app_setting_qr_code_action),
                false, false, true, TYPE_QR_CODE_ACTION));

        list.add(createSeparatorItem(getResources().getDimensionPixelSize(R.dimen.dp16)));
        list.add(createHeaderItem(getString(R.string.label_app_setting_others_header)));
        list.add(createActionItem(getString(R.string.label_app_setting_general_push_notification_action),
                false, false, true, TYPE_PUSH_NOTIFICATION_ACTION));
        // The only row built with a switch. It is not clickable and starts switched on, and
        // onLoadDmSetting later sets the fetched value.
        list.add(createActionItem(getString(R.string.direct_message_setting),
                true, true, false, TYPE_DM_ACTION));
        list.add(createActionItem(getString(R.string.label_app_setting_friends_block_user_action),
                false, false, true, TYPE_BLOCK_USER_ACTION));
        list.add(createActionItem(getString(R.string.label_app_setting_cache_clear),
                false, false, true, TYPE_CACHE_CLEAR));
        list.add(createActionItem(getString(R.string.notification),
                false, false, true, TYPE_NEW_NOTIFICATION_ACTION));
        list.add(createActionItem(getString(R.string.help),
                false, false, true, TYPE_HELP_ACTION));
        list.add(createActionItem(getString(R.string.about_755),
                false, false, true, TYPE_ABOUT_755_ACTION));
        list.add(createActionItem(getString(R.string.term_of_service),
                false, false, true, TYPE_TERMS_ACTION));
        list.add(createActionItem(getString(R.string.soundness_policy),
                false, false, true, TYPE_SOUNDNESS_POLICY));
        list.add(createActionItem(getString(R.string.label_app_setting_friends_user_support_action),
                false, false, true, TYPE_SUPPORT_ACTION));
        // JASRACメニューは設定値で表示を切り替える
        if (ApplicationConst.SHOW_JASRAC) {
            list.add(createActionItem(getString(R.string.label_app_setting_jasrac),
                    false, false, true, TYPE_JASRAC));
        }
        // Separator heights are pixel sizes read from dimension resources, so they follow screen
        // density.
        list.add(createSeparatorItem(getResources().getDimensionPixelSize(R.dimen.dp57)));
        list.add(createActionItem(getString(R.string.logout),
                false, false, true, TYPE_LOGOUT_ACTION));

        list.add(createActionItem(getString(R.string.account_delete),
                false, false, true, TYPE_ACCOUNT_REMOVE_ACTION));

        // The debug tools row exists only when ApplicationConst.IS_DEBUG is set, so
        // TYPE_DEBUG_TOOLS_ACTION can only be tapped then.
        if (ApplicationConst.IS_DEBUG) {
            list.add(createActionItem("Debug Tools Setting",
                    false, false, true, TYPE_DEBUG_TOOLS_ACTION));
        }

        // The adapter receives all rows in a single call.
        mAdapter.addAll(list);
    }

    /**
     * Plain factories that fill the view DTOs the adapter draws. The type stored in each DTO is
     * the value the click callbacks later switch on.
     */
    private AppSettingInfoDto createInfoItem(String title, String detail, boolean clickable, int type) {
        AppSettingInfoDto model = new AppSettingInfoDto();
        model.title = title;
        model.detail = detail;
        model.clickable = clickable;
        model.type = type;
        return model;
    }

    /**
     * hasSwitch asks for a switch with switchValue as its starting state; clickable is passed
     * through to the adapter along with the title and type.
     */
    private AppSettingActionDto createActionItem(String title, boolean hasSwitch, boolean switchValue, boolean clickable, int type) {
        AppSettingActionDto model = new AppSettingActionDto();
        model.title = title;
        model.hasSwitch = hasSwitch;
        model.switchValue = switchValue;
        model.clickable = clickable;
        model.type = type;
        return model;
    }

    private CommonSeparatorDto createSeparatorItem(int height) {
        CommonSeparatorDto model = new CommonSeparatorDto();
        model.height = height;
        return model;
    }

    private CommonHeaderDto createHeaderItem(String title) {
        CommonHeaderDto model = new CommonHeaderDto();
        model.title = title;
        return model;
    }

    /**
     * Opens a mail composer addressed to the support address; the message/rfc822 type narrows the
     * choice to mail apps. The subject and body come from format strings filled with the public
     * UUID, the OS release and the app version, and the body adds the device model. When no app
     * can take the intent, the exception is only printed.
     */
    private void openSupport() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            String addressArray[] = {this.getString(R.string.support_mail_address)};
            intent.putExtra(Intent.EXTRA_EMAIL, addressArray);
            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.support_mail_title), AppSettingUtil.loadPublicUUID(this), Build.VERSION.RELEASE, ApplicationInfoUtil.getVersionName(this)));
            intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.support_mail_body), AppSettingUtil.loadPublicUUID(this), Build.VERSION.RELEASE, ApplicationInfoUtil.getVersionName(this), Build.MODEL));

            // The transition animation is set up before the activity starts.
            AnimationUtil.startBottomActivityAnimation(this, intent);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation first. On confirm, the steps run in this order: registration data
     * cleared, database closed, app data cleared, handlers released. Then the splash screen starts
     * in a new task with the old task cleared, so Back cannot return to this screen.
     */
    private void logout() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.DefaultDialogTheme)
                .setTitle(getString(R.string.logout))
                .setMessage(R.string.logout_attention)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountModelHandler handler = new AccountModelHandler(AppSettingActivity.this);
                        handler.clearRegistrationData();
                        BaseModelHandler.closeDatabase();

                        AppSettingUtil.clearAppData(AppSettingActivity.this);

                        BaseModelHandler.onRelease();
                        Intent intent = new Intent(AppSettingActivity.this, SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                })
                .create();

        dialog.show();
        // The dialog's buttons are only set up once it is shown, so the cancel color is set after
        // show().
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.light_gray));
    }

    /**
     * A new manager is made for each attempt and kept in the field so onActivityResult can forward
     * to it. On success the user id and token go to the presenter with a progress dialog up; a
     * missing value shows an authentication-failed snackbar. The field is cleared in either case.
     */
    private void facebookCertificate() {
        mFacebookManager = new FacebookManager(this);
        mFacebookManager.initializeFacebook(new FacebookManager.Callback() {
            @Override
            public void onCompleted(@Nullable String accessToken,@Nullable String userId, @Nullable String name) {
                if (accessToken != null && userId != null) {
                    showProgressDialog();
                    // 引数は FBApi 問い合わせで取得した accessToken, userId
                    mPresenter.facebookPreregister(accessToken, userId);
                } else {
                    // Show error
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.authentication_failed), Snackbar.LENGTH_SHORT).show();
                }
                mFacebookManager = null;
            }
        });
    }

    /**
     * Same shape as the Facebook flow, but it needs the token, the secret and the user id all
     * present before calling the presenter; otherwise it shows the failure snackbar.
     */
    private void twitterCertificate() {
        mTwitterManager = new TwitterManager(this);
        mTwitterManager.authTwitter(new TwitterManager.TwitterCallback() {
            @Override
            public void onCompleted(@Nullable String token, @Nullable String tokenSecret, @Nullable String userId) {
                if (token != null && tokenSecret != null && userId != null) {
                    showProgressDialog();
                    // 引数は Oauth で取得した token, tokenSecret
                    mPresenter.twitterPreregister(token, tokenSecret, userId);
                } else {
                    // Show error
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.authentication_failed), Snackbar.LENGTH_SHORT).show();
                }
                mTwitterManager = null;
            }
        });
    }

    /**
     * type is final so the dialog listener can capture it. Confirming shows progress and asks the
     * presenter to remove that login method; cancel does nothing.
     */
    private void removeAccountInfo(final int type) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.DefaultDialogTheme)
                .setTitle(R.string.account_info_remove)
                .setMessage(R.string.account_info_remove_attention)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        mPresenter.accountInfoRemove(type);
                    }
                })
                .create();

        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.light_gray));
    }

    /**
     * After clearing the cache, MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP, which
     * finishes this and any other activity above an existing MainActivity in the task.
     */
    private void cacheClear() {
        AlertUtil.showAlert(this, null, getString(R.string.label_app_setting_cache_clear_message),
                getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettingUtil.clearAppCache(AppSettingActivity.this);
                        dialog.dismiss();
                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Only successful adds mark the list stale; failed or null events are ignored. addMailType
     * below follows the same rule.
     */
    @Subscribe
    public void addLoginType(AddLoginTypeTelephoneEvent event) {
        if (event != null && event.successful) {
            mRefresh = true;
        }
    }

    @Subscribe
    public void addMailType(AddLoginTypeMailEvent event) {
        if (event != null && event.successful) {
            mRefresh = true;
        }
    }


    /**
     * Any non-null update marks the list stale, with no success check.
     */
    @Subscribe
    public void loginUserInfoUpdated(LoginUserInfoUpdatedEvent event) {
        if (event != null) {
            mRefresh = true;
        }
    }

    /**
     * Presenter callback after a reload: rebuilds the rows, then closes the progress dialog opened
     * in onResume.
     */
    @Override
    public void onReload() {
        createItemInfo();
        dismissProgressDialog();
    }

    @Override
    public void onWebLogin() {
        // The web cookie is copied onto the base URL before the page is opened.
        WebViewUtil.setCookie(this, ApplicationConst.BASE_SSL_URL, WebViewUtil.getWebCookie());
        WebViewActivity.launchActivityForAppSetting(this, ApplicationConst.JASRAC_SSL_URL, getString(R.string.label_app_setting_jasrac), false);
        dismissProgressDialog();
    }

    @Override
    public void onRemovedAccountInfo() {
        // Runs after a login method is removed and resets Twitter-related state: the timeline flag
        // is turned off, a TwitterRegisterStatusEvent is posted for other subscribers, posting to
        // Twitter is turned off and the saved tweet list is set to null.
        UserUtil.saveTwitterTimelineFlag(this, false);
        BusProvider.getInstance().post(new TwitterRegisterStatusEvent());
        AppSettingUtil.saveWriteToTwitterFlag(this, false);
        TwitterTimelineUtil.saveTweetList(this, null);
    }

    @Override
    public void onLoadDmSetting(boolean value) {
        // Sets the switch row's state from the fetched setting.
        mAdapter.updateDmSetting(value);
    }

    @Override
    public void onChangedDmSetting(boolean value) {
        // Confirms with a snackbar, then stores the new value locally.
        SnackbarUtil.showSnackBar(findViewById(android.R.id.content), getString(R.string.setting_changed));
        AppSettingUtil.saveDmSetting(this, value);
    }

    @Override
    public void onError(Throwable e) {
        // Any presenter failure only closes the progress dialog; the list stays as it was.
        dismissProgressDialog();
    }
}
