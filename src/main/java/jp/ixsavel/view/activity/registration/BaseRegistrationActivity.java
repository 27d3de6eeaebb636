/*
 * Base for the registration screens: a shared toolbar, status bar colours, a help menu, a
 * slide-transition policy, one progress dialog fragment, register-button styling, login-type
 * checks and a reset path. Subclasses share the mStartActivityAnimation flag. When it is false,
 * startActivity skips the slide, and the next back press skips it too and sets the flag back to
 * true. Every setContentView overload sets up the toolbar afterwards. The progress dialog is
 * created in onCreate, shown and dismissed by subclasses around network calls, and dropped in
 * onDestroy.
 */
package jp.ixsavel.view.activity.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.view.activity.BaseReceiveBroadcastActivity;
import jp.ixsavel.view.activity.SplashActivity;
import jp.ixsavel.view.activity.WebViewActivity;
import jp.ixsavel.view.fragment.common.ProgressDialogFragment;

public class BaseRegistrationActivity extends BaseReceiveBroadcastActivity {

    /**
     * Read by startActivity and activityFinishAnimation. Subclasses set it to false before a
     * transition they animate themselves.
     */
    protected boolean mStartActivityAnimation = true;
    /**
     * One fragment instance per activity, reused for every show; null after onDestroy when it was
     * still added.
     */
    private ProgressDialogFragment mProgressDialog;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_registration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            WebViewActivity.launchActivity(this, "https://help.example/pages/245352/help", null, "\u30d8\u30eb\u30d7");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar colour needs Android 5; the light-status-bar flag needs Android 6 and
        // gives dark icons on the gray bar.
        if (CommonUtils.isAndroid5Above()) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar_gray));
        }
        if(CommonUtils.isAndroid6Above()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        ProgressDialogFragment restoredDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        mProgressDialog = restoredDialog != null ? restoredDialog : new ProgressDialogFragment();
        // Non-cancelable so a running request cannot be hidden by a back press.
        mProgressDialog.setCancelable(false);
    }

    private void initToolbar() {
        Toolbar toolbar =  (Toolbar) findViewById(R.id.toolbar_common);
        // Layouts without toolbar_common are allowed; for them nothing is set up.
        if (toolbar != null) {
            // nullでない場合のみ反映
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.drawable.vector_arrow_back_black);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition must follow the launch call directly, so the override comes
        // after super.startActivity.
        if (mStartActivityAnimation) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_to_back);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // At the task root the back press ends the task, so no slide override is applied.
        if (!isTaskRoot()) {
            activityFinishAnimation();
        }
    }

    protected void activityFinishAnimation(){
        if (mStartActivityAnimation) {
            overridePendingTransition(R.anim.slide_to_front, R.anim.slide_right_out);
        } else {
            // アニメーションは上書きせず、フラグを戻す
            mStartActivityAnimation = true;
        }
    }

    /**
     * Returns the activity itself, so anonymous listeners in subclasses can reach it without
     * qualifying this.
     */
    public final Context getContext() {
        return this;
    }

    public final Activity getActivity() {
        return this;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The toolbar is looked up only after the layout has been inflated; each overload does the
        // same.
        super.setContentView(layoutResID);

        initToolbar();
    }

    public void setContentView(View view) {
        super.setContentView(view);

        initToolbar();
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        initToolbar();
    }

    public final void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public final void showProgressDialog() {
        // The tag lookup stops a second copy from being added, and isAdded stops the same instance
        // from being added twice.
        if (getSupportFragmentManager().findFragmentByTag("progress") == null &&
                mProgressDialog != null &&
                !mProgressDialog.isAdded() &&
                !mProgressDialog.isDetached()) {
            try{
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(mProgressDialog, "progress");
                // Allowing state loss lets the dialog appear even after state has been saved; an
                // IllegalStateException that still occurs is only printed.
                ft.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public final void dismissProgressDialog() {
        // Dismisses only an added fragment; when it is not added the call does nothing.
        if (mProgressDialog != null && mProgressDialog.isAdded()) {
            mProgressDialog.dismissAllowingStateLoss();
        }
    }

    protected final void setProgressDialogCancelable(boolean cancelable) {
        // getDialog is null until the fragment has built its dialog, and then this call has no
        // effect.
        if (mProgressDialog != null && mProgressDialog.getDialog() != null) {
            mProgressDialog.getDialog().setCancelable(cancelable);
        }
    }

    /**
     * 認証系のエラーの場合、登録データをクリアし、
     * Splash画面に戻り、再登録を行う。
     */
    public final void clearRegistrationData() {
        // The toast is shown before the activities are finished, and the splash screen is started
        // last to begin registration again.
        Toast.makeText(getContext(), getString(R.string.label_regist_token_expire), Toast.LENGTH_LONG).show();
        new AccountModelHandler(this).clearRegistrationData();
        finishAllActivity();
        startActivity(new Intent(getContext(), SplashActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is dropped only when the fragment was still attached and not already being
        // removed.
        if (mProgressDialog != null && mProgressDialog.isAdded() && !mProgressDialog.isRemoving()) {
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
    }

    protected void setRegisterButtonEnable(boolean enable) {
       // Passing null makes the other overload look up register_button.
       setRegisterButtonEnable(null, enable);
    }

    protected void setRegisterButtonEnable(@Nullable View b, boolean enable) {
        if (b == null) {
            b = findViewById(R.id.register_button);
        }
        if (b != null) {
            Button button = (Button) b;
            button.setEnabled(enable);
            // Enabled buttons get the selector background and red text; disabled ones get a flat
            // gray background and light gray text.
            if (enable) {
                button.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_register_common_button));
                button.setTextColor(ContextCompat.getColor(this, R.color.app_red));
            } else {
                button.setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray));
                button.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
            }
            button.invalidate();
        }
    }


    //  ログイン方法 (1:電話, 2:メール, 4:Facebook, 8:Twitter)

    public boolean isLoginWithTelephone() {
        // The stored type is a bitmask, so several checks can be true at once: a stored 5 (1 | 4)
        // makes telephone and Facebook true and mail false.
        return (AppSettingUtil.loadLoginType(this) & 1) == 1;
    }

    public boolean isLoginWithMail() {
        return (AppSettingUtil.loadLoginType(this) & 2) == 2;
    }

    public boolean isLoginWithFacebook() {
        return (AppSettingUtil.loadLoginType(this) & 4) == 4;
    }

    public boolean isLoginWithTwitter() {
        return (AppSettingUtil.loadLoginType(this) & 8) == 8;
    }

    /**
     * Stores the bitmask that the four checks above read.
     */
    public void saveLoginType(long type) {
        AppSettingUtil.saveLoginType(this, type);
    }
}
