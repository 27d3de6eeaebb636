/*
 * Decides where the app goes at launch and runs the sign-up screen. On each resume it asks
 * AccountModelHandler whether the user is registered. If so, it calls CommonModelHandler.establish
 * and then opens MainActivity and finishes, whether that succeeds or fails. If not, it reopens an
 * unfinished telephone, mail, Twitter or Facebook sign-up once, and slides in the sign-up buttons
 * once. Short-lived requests live in mCompositeSubscription, which is cleared on pause and dropped
 * on destroy. SNS requests live in mSnsSubscription, which is given to AccountSNSRegisterHelper,
 * whose activity results are passed back to it.
 */
package jp.ixsavel.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.helpers.AccountSNSRegisterHelper;
import jp.ixsavel.helpers.StampHelper;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.event.DatabaseMigrateProcessEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.DatabaseUtil;
import jp.ixsavel.utils.GrowthPushUtil;
import jp.ixsavel.utils.TrackingUtil;
import jp.ixsavel.view.activity.registration.AccountInheritInfoActivity;
import jp.ixsavel.view.activity.registration.BaseRegistrationActivity;
import jp.ixsavel.view.activity.registration.LoginActivity;
import jp.ixsavel.view.activity.registration.MailLoginActivity;
import jp.ixsavel.view.activity.registration.MailRegisterActivity;
import jp.ixsavel.view.activity.registration.RequestSmsCodeActivity;
import jp.ixsavel.view.activity.registration.UserRegistrationActivity;
import jp.ixsavel.view.activity.registration.ValidationActivity;

import rx.Observable;
import rx.Subscription;

/**
 * isLoginWithTelephone/Mail/Twitter/Facebook, mStartActivityAnimation, getContext and
 * dismissProgressDialog are inherited rather than declared here; this class only reads and sets
 * them.
 */
public class SplashActivity extends BaseRegistrationActivity {

    /**
     * Hidden in onCreate and shown only by showRegisterButtons, which slides it in.
     */
    private View mButtonContainerView;

    // register helper
    private AccountSNSRegisterHelper mAccountSNSRegisterHelper;

    // flags
    private boolean mHasAnimated = false;
    /**
     * Both flags are set to true at the end of the first unregisterHandling, so later resumes
     * neither reopen the sign-up flow nor replay the button animation.
     */
    private boolean mHasStartedRegisterActivities = false;
    /**
     * Only read and reset here: the 15-second timer acts only while it is true, and any migration
     * event sets it to false.
     */
    private boolean mIsDatabaseUpdating = false;

    /**
     * Created lazily by initSubscriptions or initNetwork, cleared in onPause so results of paused
     * work are dropped, and set to null in onDestroy.
     */
    private SafeCompositeSubscription mCompositeSubscription;
    // The SNS sign-up requests are kept across pauses and released in onDestroy.
    private final SafeCompositeSubscription mSnsSubscription = new SafeCompositeSubscription();

    /**
     * Called once from onCreate, so each creation of the activity reports one conversion with the
     * value "0.00".
     */
    private void sendAdwordsConversion() {
        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(this, "YOUR_ADWORDS_CONVERSION_ID");
        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID", "YOUR_ADWORDS_CONVERSION_LABEL", "0.00", true);
    }

    /**
     * check if user is registered already or not
     * and show the matching screens
     */
    private void checkRegistration(){
        // Final so the callback can pass the same handler on to fetchAppInfo and
        // checkRegisterStatus.
        final AccountModelHandler modelHandler = new AccountModelHandler(this);
        // Because the subscription is held in mCompositeSubscription, pausing before the answer
        // arrives drops it, and the next onResume asks again.
        Subscription subscription = modelHandler.isRegistered().subscribe(new CrashlyticsObserver<Boolean>() {
            @Override
            public void onNext(Boolean isRegistered) {
                // not register
                if (!isRegistered) {
                    fetchAppInfo(modelHandler);
                    LogTrackingManager.getManager(SplashActivity.this).logTrackingView(
                            SplashActivity.this, "lp", "lp");
                } else {
                    // show find friends button
                    AppSettingUtil.saveFindFriendShowStatus(SplashActivity.this.getContext(), true);
                    // A registered user skips all sign-up UI; initNetwork always ends this
                    // activity.
                    initNetwork();
                }
            }
        });
        mCompositeSubscription.add(subscription);
    }

    private void fetchAppInfo(AccountModelHandler modelHandler) {
        // mCompositeSubscription is null only after onDestroy, so an answer that arrives after
        // destruction does nothing.
        if (modelHandler != null && mCompositeSubscription != null) {
            unregisterHandling(modelHandler);
        }
    }

    private void unregisterHandling(AccountModelHandler modelHandler) {
        // Screens are launched at most once per activity instance and never while the activity is
        // finishing.
        if (!mHasStartedRegisterActivities && !isFinishing()) {
            checkRegisterStatus(modelHandler);
        }
        if (!mHasAnimated) {
            showRegisterButtons();
        }
        // Set even when nothing was launched, so a user with no pending sign-up is never checked
        // again in this instance.
        mHasStartedRegisterActivities = true;
        mHasAnimated = true;
    }

    /**
     * Reopens an interrupted sign-up from saved state. Telephone and mail need an auth code to
     * have been requested; Twitter and Facebook need only a saved regist token. Two screens are
     * started in order, so the second one opens on top of the first.
     */
    private void checkRegisterStatus(AccountModelHandler modelHandler) {
        if (modelHandler == null) {
            return;
        }
        if (isLoginWithTelephone()) {
            // auth code already requested, resume the registration flow
            if (modelHandler.isRequestedAuthCode()) {
                // The carrier is saved as text and parsed here; both values are passed to
                // ValidationActivity when no regist token exists.
                int carrier = Integer.valueOf(AppSettingUtil.loadCarrier(getContext()));
                String phone = AppSettingUtil.loadRegistPhone(getContext());

                // Set to false before every launch from this restore path, while the mail and
                // telephone button taps set it to true.
                mStartActivityAnimation = false;
                // 1. launch the sms code request page
                RequestSmsCodeActivity.launchActivityForLoginTelephone(getContext());
                // 2. if account exist, launch inherit page
                if (modelHandler.hasRegistToken()) {
                    AccountInheritInfoActivity.launchActivity(getContext());
                } else {
                    // Opened after the SMS request page, so leaving validation returns to that
                    // page.
                    ValidationActivity.launchActivity(getContext(), carrier, phone);
                }
            }
        } else if (isLoginWithMail()) {
            // auth code already requested, resume the registration flow
            if (modelHandler.isRequestedAuthCode()) {
                mStartActivityAnimation = false;
                String mailAddress = AppSettingUtil.loadRegisterMail(getContext());
                // With no saved address, MailRegisterActivity opens without one, but
                // ValidationActivity below still receives the empty or null value.
                if (!TextUtils.isEmpty(mailAddress)) {
                    MailRegisterActivity.launchActivityWithMail(getContext(), mailAddress);
                } else {
                    startActivity(new Intent(getContext(), MailRegisterActivity.class));
                }

                // account exist
                if (modelHandler.hasRegistToken()) {
                    AccountInheritInfoActivity.launchActivity(getContext());
                } else {
                    ValidationActivity.launchActivity(getContext(), mailAddress);
                }
            }
        } else if (isLoginWithTwitter()) {
            // account exist
            if (modelHandler.hasRegistToken()) {
                mStartActivityAnimation = false;
                // Twitter and Facebook share the same call; nothing is launched when no regist
                // token is saved.
                UserRegistrationActivity.launchActivity(getContext(), true, true, null, null);
            }
        } else if (isLoginWithFacebook()) {
            // account exist
            if (modelHandler.hasRegistToken()) {
                mStartActivityAnimation = false;
                UserRegistrationActivity.launchActivity(getContext(), true, true, null, null);
            }
        }
    }

    private void showRegisterButtons() {
        // show animation according different login type
        View otherButtonContainerLayout = findViewById(R.id.others_button_container_layout);
        // Type 1 shows only others_button and keeps the other buttons hidden until it is tapped.
        // Any other type shows the other buttons at once and hides others_button.
        if (ApplicationConst.LOGIN_DISPLAY_TYPE == 1) {
            otherButtonContainerLayout.setVisibility(View.GONE);
            findViewById(R.id.others_button).setVisibility(View.VISIBLE);
        } else {
            otherButtonContainerLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.others_button).setVisibility(View.GONE);
        }
        if (ApplicationConst.LOGIN_DISPLAY_TYPE == 1) {
            // setY works by setting translationY, so the 500 ms animation starts with the
            // container pushed down to the display height and ends at a translation of minus its
            // current height.
            mButtonContainerView.setY(getResources().getDisplayMetrics().heightPixels);
            mButtonContainerView.animate().translationY(-mButtonContainerView.getHeight()).setDuration(500).start();
            mButtonContainerView.setVisibility(View.VISIBLE);

            // Replaces the onCreate listener, which opened LoginActivity, so that from now on the
            // tap reveals the other buttons.
            findViewById(R.id.others_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOtherRegisterButtons();
                }
            });
        } else {
            // The container is GONE and has no laid-out size, so it is measured by hand at the
            // full screen width with an unbounded height to get a height for the logo offset.
            mButtonContainerView.measure(
                    View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The logo moves up by half the part of the container taller than R.dimen.dp57. For
            // example, a 400 px container and a 170 px dimen give -(400 - 170) / 2 = -115.
            float translateY = -(mButtonContainerView.getMeasuredHeight() - getResources().getDimension(R.dimen.dp57)) / 2;
            // The buttons slide in only after the 300 ms logo move ends.
            findViewById(R.id.app_logo).animate().translationY(translateY).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mButtonContainerView.setY(getResources().getDisplayMetrics().heightPixels);
                    mButtonContainerView.animate().translationY(-mButtonContainerView.getHeight()).setDuration(500).start();
                    mButtonContainerView.setVisibility(View.VISIBLE);

                    // Set again here for the same reason as in type 1, although others_button is
                    // GONE in this branch.
                    findViewById(R.id.others_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOtherRegisterButtons();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Measures the hidden container, moves app_logo_view by half the height difference over 100
     * ms, and only then swaps others_button for the container.
     */
    private void showOtherRegisterButtons() {
        final View otherButtonContainerLayout = findViewById(R.id.others_button_container_layout);

        otherButtonContainerLayout.measure(
                View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // This uses the measured height of otherButtonContainerLayout, measured just before.
        float translateY = (findViewById(R.id.others_button).getHeight() - otherButtonContainerLayout.getMeasuredHeight()) / 2;

        findViewById(R.id.app_logo_view).animate().translationY(translateY).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.others_button).setVisibility(View.GONE);
                otherButtonContainerLayout.setVisibility(View.VISIBLE);
            }
        }).start();
    }

    /**
     * Idempotent: onCreate and onResume both call it, but only a null holder is replaced.
     */
    private void initSubscriptions() {
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new SafeCompositeSubscription();
        }
    }

    /**
     * Keeps the same holder instance, so onResume adds new work to it instead of creating a new
     * one.
     */
    private void unSubscribeSubscriptions() {
        if (mCompositeSubscription != null) {
            mCompositeSubscription.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstancesState) {
        super.onCreate(savedInstancesState);
        setContentView(R.layout.activity_splash);

        initSubscriptions();
        // Registration is what lets databaseMigrateStatus receive events; onDestroy undoes it.
        BusProvider.getInstance().register(this);

        // register helper
        mAccountSNSRegisterHelper = AccountSNSRegisterHelper.createHelper(this, mSnsSubscription);

        mButtonContainerView = findViewById(R.id.button_container_layout);
        // Hidden so showRegisterButtons can slide it in from below.
        mButtonContainerView.setVisibility(View.GONE);

        // lp画面表示時に計測
        LogTrackingManager.getManager(this).logTrackingView(this, "login", "login/top");

        findViewById(R.id.twitter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The results of the helper's sign-up come back through onActivityResult, which
                // passes them to the helper.
                mAccountSNSRegisterHelper.twitterCertificate();

                // ログイン画面表示時に計測
                LogTrackingManager.getManager(SplashActivity.this).logTrackingView(
                        SplashActivity.this, "login", "login/account/twitter");
            }
        });
        findViewById(R.id.facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAccountSNSRegisterHelper.facebookCertificate();

                // ログイン画面表示時に計測
                LogTrackingManager.getManager(SplashActivity.this).logTrackingView(
                        SplashActivity.this, "login", "login/account/facebook");
            }
        });
        // Active only until showRegisterButtons replaces it.
        findViewById(R.id.others_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStartActivityAnimation = false;
                startActivity(new Intent(getContext(), LoginActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        findViewById(R.id.mail_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // True for mail and telephone taps and false for the others button and the restore
                // path, which the inherited launch code reads.
                mStartActivityAnimation = true;
                startActivity(new Intent(getContext(), MailLoginActivity.class));

                // ログイン画面表示時に計測
                LogTrackingManager.getManager(SplashActivity.this).logTrackingView(
                        SplashActivity.this, "login", "login/account/mail");
            }
        });
        findViewById(R.id.telephone_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStartActivityAnimation = true;
                RequestSmsCodeActivity.launchActivityForLoginTelephone(getContext());

                // ログイン画面表示時に計測
                LogTrackingManager.getManager(SplashActivity.this).logTrackingView(
                        SplashActivity.this, "login", "login/account/phone");
            }
        });

        // Old stamps are migrated only when the old database file exists in the app's database
        // directory.
        if (getDatabasePath("ixsavel.db").exists()) {
            StampHelper.migrateOldStamps(this);
        }

        // These tracking calls run on every onCreate, so they run again whenever the activity is
        // recreated.
        TrackingUtil.trackRunEvent();
        GrowthPushUtil.sendGrowthPushTracking(this);

        sendAdwordsConversion();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initSubscriptions();

        // Runs on every resume, so returning from a sign-up screen checks registration again and
        // moves on to MainActivity once the user is registered.
        checkRegistration();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unSubscribeSubscriptions();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no migration event reaches an activity in the
        // middle of destruction.
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
        // The only place the SNS requests are released.
        mSnsSubscription.clear();
        if (mCompositeSubscription != null) {
            // The null makes fetchAppInfo and databaseUpdateTimer skip their work; initNetwork
            // creates a new holder if it is called.
            mCompositeSubscription = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null only if onCreate did not get as far as creating the helper.
        if (mAccountSNSRegisterHelper != null) {
            mAccountSNSRegisterHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens MainActivity and finishes from both onNext and onError, so once it runs the splash
     * always ends whatever establish reports.
     */
    private void initNetwork() {
        CommonModelHandler commonModelHandler = new CommonModelHandler(getApplicationContext());
        // Also covers a call after onDestroy, when the holder is null.
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new SafeCompositeSubscription();
        }

        mCompositeSubscription.add(commonModelHandler.establish(true).subscribe(new CrashlyticsObserver<Boolean>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);

                // エラー時もメイン画面に遷移
                SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                SplashActivity.this.finish();
            }

            @Override
            public void onNext(Boolean result) {
                super.onNext(result);
                // 結果に関わらずメイン画面に遷移
                SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                SplashActivity.this.finish();
            }
        }));
    }

    @Subscribe
    public void databaseMigrateStatus(final DatabaseMigrateProcessEvent event) {
        // Set to false before the null check, so any event, even a null or unfinished one, stops
        // the timer below from acting.
        mIsDatabaseUpdating = false;
        if (event == null) {
            return;
        }
        // An unfinished event only resets the flag; the progress dialog stays up.
        if (event.finished) {
            dismissProgressDialog();
            // just init network without any checking function
            initNetwork();
        }
    }

    /**
     * After 15 seconds, if the flag is still true, it sets the flag to false, saves 18 as the
     * current database version, clears the app cache, dismisses the dialog and calls initNetwork.
     * It does nothing once the holder has been set to null.
     */
    private void databaseUpdateTimer() {
        if (mCompositeSubscription != null) {
            mCompositeSubscription.add(Observable.timer(15, TimeUnit.SECONDS).subscribe(new CrashlyticsObserver<Long>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                }

                @Override
                public void onNext(Long timeStamp) {
                    super.onNext(timeStamp);

                    // A migration event that arrives first sets the flag to false, so the timer
                    // then does nothing. A finished event that arrives after the timer still calls
                    // initNetwork again.
                    if (mIsDatabaseUpdating) {
                        mIsDatabaseUpdating = false;

                        DatabaseUtil.saveCurrentDatabaseVersion(getContext(), 18L);
                        AppSettingUtil.clearAppCache(getContext());
                        dismissProgressDialog();
                        initNetwork();
                    }
                }
            }));
        }
    }
}
