/*
 * Gives every screen that extends it a shared progress dialog fragment, enter and exit animations,
 * a bundle of Rx subscriptions, and presenter lifecycle calls. Static state is shared by all its
 * instances: a live-activity count, a set of post ids being sent, and an app-start tracking flag.
 * The count rises in onCreate and falls in onDestroy, and the web socket is released only when it
 * reaches zero. On each resume the code checks registration, may open the connection and send the
 * device token, and adds those subscriptions to the bundle. The bundle is cleared again on pause.
 */
package jp.ixsavel.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.squareup.leakcanary.RefWatcher;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.response.TalkCustomGlobalSetting;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.presenters.BasePresenter;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.others.ICompositive;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.view.fragment.common.ProgressDialogFragment;

/**
 * Base Activity to count instance created and manage the progress dialog.
 */
public class BaseProgressBarActivity extends BaseReceiveBroadcastActivity implements ICompositive {

    /**
     * The tag is computed once when the class loads, so every instance in the process looks up and
     * adds the dialog under the same tag.
     */
    private static final String PROGRESS_FRAGMENT_TAG = "progress_activity_" + new Date().getTime();

    public static final String BUNDLE_ANIMATION_TYPE = "base_activity_animation_type";

    public static final String BUNDLE_LAUNCH_TYPE = "base_activity_launch_type";
    public static final String BUNDLE_LAUNCH_MESSAGE = "base_activity_launch_message";

    /**
     * True from onResume until onPause; it is cleared before super.onPause so wasResumed reports
     * false while pausing.
     */
    protected boolean mIsResumed = false;

    /**
     * When false, launches and finishes of this screen skip the custom transition.
     */
    protected boolean mStartActivityAnimation = true;
    public static class StartActivityAnimationType {
        public static int SLIDE_IN_OUT = 1;

        public static int BOTTOM_IN_OUT = 2;
    }

    /**
     * Stops repeat calls from adding the dialog twice; only dismissProgressDialog resets it.
     */
    private boolean mShowing = false;
    private BasePresenter mPresenter;

    protected int mStartActivityType = StartActivityAnimationType.SLIDE_IN_OUT;

    public final void setPresenter(BasePresenter presenter) {
        mPresenter = presenter;
    }

    /**
     * The fragment is added by tag; if one with that tag already exists, the method returns and
     * mShowing stays true.
     */
    public final void showProgressDialog() {
        // Skipped while mShowing is true, including after an early return below, until a dismiss
        // that finds the dialog added.
        if (!mShowing) {
            mShowing = true;
            try {
                ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_FRAGMENT_TAG);
                if (fragment != null) return;

                if (mProgressDialog != null && !mProgressDialog.isAdded() && !mProgressDialog.isDetached()) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(mProgressDialog, PROGRESS_FRAGMENT_TAG);
                    // Allowing state loss lets the dialog be shown even after the activity state
                    // has been saved, without throwing.
                    ft.commitAllowingStateLoss();
                    // Runs the add at once, so isAdded checks right after this see the dialog as
                    // shown.
                    getSupportFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void dismissProgressDialog() {
        // When the dialog is not added, mShowing is left as it is.
        if (mProgressDialog == null || !mProgressDialog.isAdded()) return;

        mShowing = false;
        try {
            mProgressDialog.dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built in onCreate, reused from the fragment manager when one was restored, and set to null
     * in onDestroy once dismissed.
     */
    private ProgressDialogFragment mProgressDialog;
    protected static boolean mHasSentAppStartTracking = false;

    /**
     * Shared by every subclass instance, so it counts all live activities of this type in the
     * process.
     */
    protected static int mCurrentActivityCount = 0;

    protected SafeCompositeSubscription mCompositeSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the decrement in onDestroy; the web socket release there depends on this
        // count.
        mCurrentActivityCount++;

        IxsavelApplication.keepScocketConnection = true;
        mCompositeSubscription = new SafeCompositeSubscription();

        ProgressDialogFragment restoredDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_FRAGMENT_TAG);
        // Reusing a restored fragment keeps a single dialog under the tag after the activity is
        // recreated.
        mProgressDialog = restoredDialog != null ? restoredDialog : new ProgressDialogFragment();

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent picks the animation type, defaulting to slide, so the same type
            // is used when this screen finishes.
            mStartActivityType = intent.getIntExtra(BUNDLE_ANIMATION_TYPE, StartActivityAnimationType.SLIDE_IN_OUT);
        }

        restoreTalkUiSetting();
    }

    public void setRedStatusBar(){
        if(CommonUtils.isAndroid5Above()) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.app_dark_red));
        }
        if (CommonUtils.isAndroid6Above()) {
            getWindow().getDecorView().setSystemUiVisibility(0); //set status text  light
        }
    }

    public void setGrayStatusBar(){
        if (CommonUtils.isAndroid5Above()) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar_gray));
        }
        if (CommonUtils.isAndroid6Above()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); //set status text dark
        }
    }

    /**
     * Reads the cached JSON only while the global setting is null. A parse error is printed and
     * the global stays null, so the next onCreate tries again.
     */
    public void restoreTalkUiSetting() {
        // 喋り場のテーマ情報をロードする
        if (ApplicationConst.talkCustomGlobalSetting == null) {
            try {
                String json = AppSettingUtil.loadTalkCustomGlobalSetting(this);
                if(!TextUtils.isEmpty(json)) {
                    ApplicationConst.talkCustomGlobalSetting = ObjectMapperProxy.getPropertyIgnoreInstance().readValue(json, TalkCustomGlobalSetting.class);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsResumed = true;

        // onPause only clears the bundle and never sets it to null, so this guard matters only if
        // a subclass sets the field to null.
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new SafeCompositeSubscription();
        }

        if (mPresenter != null) {
            mPresenter.onResume();
        }

        // An unregistered account ends resume early with no connection. Only the root activity of
        // the task opens the splash screen and asks every activity to finish.
        if (!new AccountModelHandler(this).checkRegistered()) {
            if (isTaskRoot()) {
                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                finishAllActivity();
            }

            return;
        }

        // Subscriptions go into the bundle that onPause clears, so an unfinished connect or token
        // send is dropped when the screen pauses.
        if (CommonModelHandler.shouldInitConnect()) {
            final CommonModelHandler commonModelHandler = new CommonModelHandler(this);
            mCompositeSubscription.add(
                    commonModelHandler.establish(true)
                            .subscribe(new CrashlyticsObserver<Boolean>() {
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                }

                                @Override
                                public void onNext(Boolean aBoolean) {
                                    super.onNext(aBoolean);

                                    // The device token is sent only when the connect step emits
                                    // true.
                                    if (aBoolean) {
                                        sendDeviceToken(commonModelHandler);
                                    }
                                }
                            }));
        }
    }

    /**
     * The token result is ignored; errors go to the base observer only.
     */
    protected void sendDeviceToken(final BaseModelHandler modelHandler) {
        mCompositeSubscription.add(
                modelHandler.sendDeviceToken()
                        .subscribe(new CrashlyticsObserver<Void>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                            }

                            @Override
                            public void onNext(Void aVoid) {
                                super.onNext(aVoid);
                            }
                        }));
    }

    @Override
    protected void onPause() {
        mIsResumed = false;

        super.onPause();

        if (mCompositeSubscription != null) {
            mCompositeSubscription.clear();
        }

        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Decremented before the check, so the last activity destroyed sees zero. The socket is
        // released and the sending-post ids are dropped only if keepScocketConnection is false at
        // that point.
        mCurrentActivityCount--;

        if (!IxsavelApplication.keepScocketConnection && mCurrentActivityCount == 0) {
            BaseModelHandler.onReleaseWebSocket();
            if (mSendingPostLocalIds != null) {
                mSendingPostLocalIds.clear();
            }
        }

        super.onDestroy();
        // Dismissed only while still added and not being removed, then set to null so no later
        // call touches this fragment.
        if (mProgressDialog != null && mProgressDialog.isAdded() && !mProgressDialog.isRemoving()) {
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }

        if (mPresenter != null) {
            mPresenter.onDestroy();
        }

        // Hands this activity to the leak watcher after it is destroyed.
        leakCanary();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

        // Runs after each launch made through this method, choosing the transition from the
        // current type.
        if (mStartActivityAnimation) {
            if (mStartActivityType == StartActivityAnimationType.SLIDE_IN_OUT) {
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_to_back);
            } else if (mStartActivityType == StartActivityAnimationType.BOTTOM_IN_OUT){
                overridePendingTransition(R.anim.bottom_in, R.anim.bottom_alpha_out);
                // Bottom animation is used once: the type goes back to slide, so later launches
                // and this screen's finish slide.
                mStartActivityType = StartActivityAnimationType.SLIDE_IN_OUT;
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();

            // The root activity of the task gets no finish transition.
            if (!isTaskRoot()) {
                activityFinishAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When animations are off, nothing is overridden and the flag is set back to true, so turning
     * it off skips exactly one finish.
     */
    protected void activityFinishAnimation() {
        if (mStartActivityAnimation) {
            if (mStartActivityType == StartActivityAnimationType.SLIDE_IN_OUT) {
                overridePendingTransition(R.anim.slide_to_front, R.anim.slide_right_out);
            } else if (mStartActivityType == StartActivityAnimationType.BOTTOM_IN_OUT) {
                overridePendingTransition(R.anim.slide_to_front, R.anim.bottom_out);
            }
        } else {
            mStartActivityAnimation = true;
        }
    }

    public void setStartWithDefaultAnimation(boolean set) {
        mStartActivityAnimation = set;
    }

    public void setStartActivityAnimationType(int animation) {
        mStartActivityType = animation;
    }


    /**
     * Used as a set: values are always true. It is shared by all activities and cleared when the
     * last one is destroyed with the socket released.
     */
    private static Map<String, Boolean> mSendingPostLocalIds = new HashMap<>();

    /**
     * This removes the id from the map that addSendingPost puts it into.
     */
    public static void removeSendingPost(NGGPost post) {
        if (mSendingPostLocalIds == null) return;

        if (post != null && post.getLocalId() != null) {
            mSendingPostLocalIds.remove(post.getLocalId());
        }
    }

    /**
     * Only posts marked as sending with a local id are recorded; others are ignored.
     */
    public static void addSendingPost(NGGPost post) {
        if (mSendingPostLocalIds == null) {
            mSendingPostLocalIds = new HashMap<>();
        }

        if (post != null && post.isSending() && post.getLocalId() != null) {
            mSendingPostLocalIds.put(post.getLocalId(), true);
        }
    }

    /**
     * A post that is no longer marked as sending reports false even if its id is still recorded.
     */
    public static boolean containsPost(NGGPost post) {
        if (mSendingPostLocalIds == null) return false;

        if (post != null && post.isSending() && post.getLocalId() != null) {
            return mSendingPostLocalIds.containsKey(post.getLocalId());
        } else {
            return false;
        }
    }

    /**
     * A launch type of zero or more marks a launch from a push; -1 is the default for a normal
     * launch. Example: a label of 3 logs a "push" launch with label 3, sets the static flag, and
     * returns true.
     */
    protected boolean sendPushTracking() {
        Intent intent = getIntent();
        if (intent != null) {
            int pushTrackingLabel = intent.getIntExtra(BUNDLE_LAUNCH_TYPE, -1);
            String message = intent.getStringExtra(BUNDLE_LAUNCH_MESSAGE);
            if (pushTrackingLabel >= 0) {
                LogTrackingManager.getManager(this).logTrackingLaunchApp(this,
                        "push",
                        message,
                        null,
                        pushTrackingLabel);
                mHasSentAppStartTracking = true;
                return true;
            }
        }
        return false;
    }

    public boolean wasResumed() {
        return mIsResumed;
    }

    @Override
    public SafeCompositeSubscription getCompositeSubscription() {
        return mCompositeSubscription;
    }

    protected void leakCanary() {
        RefWatcher refWatcher = IxsavelApplication.getRefWatcher(this);
        if(refWatcher != null) {
            refWatcher.watch(this);
        }
    }
}
