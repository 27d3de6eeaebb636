/*
 * Changes the user's password from three fields: current password, new password and new password
 * again. Each field's TextWatcher reruns setSaveButton with all three values. That method enables
 * the menu's save item only when the current password is non-empty and both new entries are 6 to
 * 20 characters. Pressing save checks that the two new entries match, then calls
 * UserModelHandler.requestPasswordChange and maps API error codes to alert dialogs; success shows
 * a message whose OK button leaves the screen. Three buttons toggle masking for their fields, each
 * tracked by its own visibility flag.
 */
package jp.ixsavel.view.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.ViewUtil;

/**
 * The activity is itself the click listener, and onClick tells the three show/hide buttons apart
 * by reference.
 */
public class PasswordChangeActivity extends BaseSecondaryActivity implements View.OnClickListener {

    // UI
    private EditText mCurrentPasswordEditText;
    private EditText mFirstPasswordEditText;
    private EditText mSecondPasswordEditText;

    private Button mCurrentPasswordButton;
    private Button mFirstPasswordButton;
    private Button mSecondPasswordButton;

    /**
     * Assigned in onPrepareOptionsMenu, so it is null before the menu is prepared; until then
     * setMenuItem does nothing.
     */
    private MenuItem mMenuItem;

    // フラグ
    private boolean mCurrentPasswordVisible = false;
    /**
     * Each flag holds the last value returned by showHidePassword for its field; all start false.
     */
    private boolean mFirstPasswordVisible = false;
    private boolean mSecondPasswordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);

        setToolBarTitle(R.string.password_change);
        // Wires the link text to open the password reset page in WebViewActivity.
        initializePasswordResetTextView();

        mCurrentPasswordEditText = (EditText) findViewById(R.id.request_password_edit_text);
        mFirstPasswordEditText = (EditText) findViewById(R.id.new_password_first_edit_text);
        mSecondPasswordEditText = (EditText) findViewById(R.id.new_password_second_edit_text);

        mCurrentPasswordButton = (Button) findViewById(R.id.request_show_password_button);
        mFirstPasswordButton = (Button) findViewById(R.id.first_show_new_password_button);
        mSecondPasswordButton = (Button) findViewById(R.id.second_show_new_password_button);

        setGrayStatusBar();

        // All three buttons share this activity's onClick.
        mCurrentPasswordButton.setOnClickListener(this);
        mFirstPasswordButton.setOnClickListener(this);
        mSecondPasswordButton.setOnClickListener(this);

        // All three watchers do the same thing: an edit in any field re-evaluates the save item
        // from the current text of all three, so typing order does not matter.
        mCurrentPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSaveButton(mCurrentPasswordEditText.getText().toString(),
                        mFirstPasswordEditText.getText().toString(),
                        mSecondPasswordEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mFirstPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSaveButton(mCurrentPasswordEditText.getText().toString(),
                        mFirstPasswordEditText.getText().toString(),
                        mSecondPasswordEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSecondPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSaveButton(mCurrentPasswordEditText.getText().toString(),
                        mFirstPasswordEditText.getText().toString(),
                        mSecondPasswordEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //トラッキング
        LogTrackingManager.getManager(this).logTrackingView(this, "setting", "setting/password/reset");
    }

    private void initializePasswordResetTextView() {

        findViewById(R.id.link_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.launchActivityForAppSetting(PasswordChangeActivity.this,
                        ApplicationConst.WEBVIEW.URL_PASSWORD_RESET,
                        getString(R.string.label_other_menu_password_reset));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_password_change, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Fetches the save item and starts it disabled; the text watchers enable it once the
        // fields pass setSaveButton.
        mMenuItem = menu.findItem(R.id.menu_password_finish_finish);
        setMenuItem(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.menu_password_finish_finish) {
            String firstPassword = mFirstPasswordEditText.getText().toString();
            String secondPassword = mSecondPasswordEditText.getText().toString();

            // The two new entries must match exactly before anything is sent; a mismatch shows the
            // same alert as server code 1016.
            if (firstPassword.equals(secondPassword)) {
                UserModelHandler userModelHandler = new UserModelHandler(this);
                // The progress dialog is dismissed in both onNext and onError, so every finished
                // request closes it.
                showProgressDialog();
                mCompositeSubscription.add(userModelHandler.requestPasswordChange(mCurrentPasswordEditText.getText().toString(),
                        firstPassword, secondPassword)
                        .subscribe(new CrashlyticsObserver<HttpResponseDto>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                dismissProgressDialog();
                                if (e instanceof ApiError) {
                                    ApiError apiError = (ApiError) e;
                                    // Codes are checked independently. 400 or 1106 show the
                                    // unusable-character alert, 1016 the mismatch alert, and 1017
                                    // the wrong-current-password alert. Any other code, or an
                                    // error that is not an ApiError, gets only
                                    // CrashlyticsObserver's handling and no alert.
                                    if (apiError.code == 400 || apiError.code == 1106) {
                                        showWrongPasswordSetAlert();
                                    }

                                    if (apiError.code == 1016) {
                                        showWrongSecondPasswordAlert();
                                    }

                                    if (apiError.code == 1017) {
                                        // 現在のパスワードが間違っている
                                        showWrongPasswordAlert();
                                    }
                                }
                            }

                            @Override
                            public void onNext(HttpResponseDto httpResponseDto) {
                                super.onNext(httpResponseDto);
                                dismissProgressDialog();
                                // Success is reported only by this alert; the fields are left as
                                // they are until the user leaves.
                                showPasswordSuccessfulAlert();
                            }
                        }));
            } else {
                showWrongSecondPasswordAlert();
            }
        }

        // Every item, save included, is passed on to the parent's handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each button's result is stored back into that field's own flag, so the three toggles
        // never affect one another.
        if (v == mCurrentPasswordButton) {
            mCurrentPasswordVisible = showHidePassword(mCurrentPasswordButton, mCurrentPasswordEditText, mCurrentPasswordVisible);
        } else if (v == mFirstPasswordButton) {
            mFirstPasswordVisible = showHidePassword(mFirstPasswordButton, mFirstPasswordEditText, mFirstPasswordVisible);
        } else if (v == mSecondPasswordButton) {
            mSecondPasswordVisible = showHidePassword(mSecondPasswordButton, mSecondPasswordEditText, mSecondPasswordVisible);
        }
    }

    /**
     * パスワード表示非表示切替
     */
    private boolean showHidePassword(Button button, TextView textView, boolean passwordVisible) {
        // Applies the style opposite to the given flag and returns that opposite. Traced: with
        // passwordVisible false, the button gets the hide label, the text becomes visible and true
        // is returned; with true, it gets the show label, the field is masked and false is
        // returned. If either view is null, nothing changes and false is returned.
        if (button != null && textView != null) {
            if (!passwordVisible) {
                button.setText(R.string.hide);
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                button.setText(R.string.show);
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            return !passwordVisible;
        } else {
            return false;
        }
    }

    /**
     * Enabled uses app_red and disabled uses app_red_20; both set the item's text to the save
     * string again.
     */
    private void setMenuItem(boolean enabled) {
        if (mMenuItem != null) {
            if (enabled) {
                mMenuItem.setEnabled(true);
                ViewUtil.setMenuItemTextColor(mMenuItem, ContextCompat.getColor(this, R.color.app_red), getString(R.string.save));
            } else {
                mMenuItem.setEnabled(false);
                ViewUtil.setMenuItemTextColor(mMenuItem, ContextCompat.getColor(this, R.color.app_red_20), getString(R.string.save));
            }
        }
    }

    private boolean isPasswordValid(String password) {
        // Checks length in chars only: 6 through 20 inclusive, so 5 is rejected and both 6 and 20
        // are accepted; a null string is rejected.
        return password != null && password.length() >= 6 && password.length() <= 20;
    }

    private void setSaveButton(String currentPassword, String firstNewPassword, String secondNewPassword) {

        // The current password only needs to be non-empty; its length is not checked.
        if (TextUtils.isEmpty(currentPassword)) {
            setMenuItem(false);
            return;
        }

        // isPasswordValid also rejects the empty string, since length 0 is below 6.
        if (TextUtils.isEmpty(firstNewPassword) || !isPasswordValid(firstNewPassword)) {
            setMenuItem(false);
            return;
        }

        if (TextUtils.isEmpty(secondNewPassword) || !isPasswordValid(secondNewPassword)) {
            setMenuItem(false);
            return;
        }

        // Whether the two new entries match is not checked here; that happens when save is
        // pressed.
        setMenuItem(true);
    }

    private void showPasswordSuccessfulAlert() {
        AlertUtil.showMessageAlert(this,
                getString(R.string.save_password_change),
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK on the success alert calls onBackPressed, which leaves the screen.
                        onBackPressed();
                    }
                });
    }

    /**
     * パスワード変更失敗（現在のパスワードが間違っている）
     */
    private void showWrongPasswordAlert() {
        // Shown for server code 1017.
        AlertUtil.showConfirmAlert(this,
                getString(R.string.fail_to_change),
                getString(R.string.password_incorrect),
                getString(android.R.string.ok));
    }

    /**
     * パスワード再確認失敗
     */
    private void showWrongSecondPasswordAlert() {
        // Shown for a local mismatch of the two new entries or for server code 1016.
        AlertUtil.showConfirmAlert(this,
                getString(R.string.fail_to_change),
                getString(R.string.wrong_secondary_password),
                getString(android.R.string.ok));
    }

    /**
     * パスワード設定失敗
     */
    private void showWrongPasswordSetAlert() {
        // Shown for server codes 400 and 1106.
        AlertUtil.showConfirmAlert(this,
                getString(R.string.fail_to_change),
                getString(R.string.unusable_character),
                getString(android.R.string.ok));
    }
}
