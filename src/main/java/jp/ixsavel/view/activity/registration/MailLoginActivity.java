/*
 * Mail-and-password login screen. A change in either field re-runs setNextButton, which enables
 * the login button only for a valid address and a password of 6 to 20 characters. The overridden
 * setRegisterButtonEnable makes that check act on the login button. Login sends mailLogin, success
 * calls establish, and either outcome of establish opens MainActivity and calls finishAllActivity.
 * A show/hide toggle switches the password input type and is reset to hidden on every resume.
 */
package jp.ixsavel.view.activity.registration;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rengwuxian.materialedittext.MaterialEditText;

import jp.ixsavel.R;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.WebViewActivity;

import rx.subscriptions.CompositeSubscription;

/**
 * メールアドレスログイン画面
 */
public class MailLoginActivity extends BaseRegistrationActivity {

    /**
     * Created in onCreate. onPause only clears it, so the same container takes new requests after
     * a resume.
     */
    private CompositeSubscription mCompositeSubscription;

    private EditText mMailEditText;
    private EditText mPasswordEditText;
    private Button mShowPasswordButton;

    /**
     * Tracks which input type the password field has. It must stay in step with the toggle label,
     * which is why onResume resets the flag, the label and the input type together.
     */
    private boolean mPasswordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_login);
        mCompositeSubscription = new CompositeSubscription();

        // パスワードを忘れた方
        initializePasswordResetTextView();

        // メールアドレス
        mMailEditText = (MaterialEditText) findViewById(R.id.request_mail_edit_text);

        // パスワード
        mPasswordEditText = (MaterialEditText) findViewById(R.id.request_password_edit_text);
        mShowPasswordButton = (Button) findViewById(R.id.request_show_password_button);
        mShowPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag, the label and the input type together.
                // TEXT_VARIATION_VISIBLE_PASSWORD shows plain text, while TEXT_VARIATION_PASSWORD
                // masks it.
                if (mPasswordVisible) {
                    mPasswordVisible = false;
                    mShowPasswordButton.setText(R.string.show);
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mPasswordVisible = true;
                    mShowPasswordButton.setText(R.string.hide);
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });

        // テキスト変化に応じてログインボタンの有効状態を切り替え
        mMailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads both fields rather than s, so the button state always reflects the pair,
                // whichever field changed.
                setNextButton(mMailEditText.getText().toString(), mPasswordEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // テキスト変化に応じてログインボタンの有効状態を切り替え
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same check as the mail watcher: a change in the password re-validates both
                // fields.
                setNextButton(mMailEditText.getText().toString(), mPasswordEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 新規登録
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field opens the plain register screen; otherwise the typed text is
                // passed along, even if it is not a valid address.
                if (TextUtils.isEmpty(mMailEditText.getText())) {
                    startActivity(new Intent(getContext(), MailRegisterActivity.class));
                } else {
                    MailRegisterActivity.launchActivityWithMail(getContext(), mMailEditText.getText().toString());
                }

                // トラッキング
                LogTrackingManager.getManager(MailLoginActivity.this)
                        .logTrackingView(MailLoginActivity.this, "register", "register/account/mail");
            }
        });

        // ログイン
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new handler is made per tap, and both fields are read at tap time.
                final AccountModelHandler modelHandler = new AccountModelHandler(getContext());

                showProgressDialog();
                mCompositeSubscription.add(
                        modelHandler.mailLogin(mMailEditText.getText().toString(), mPasswordEditText.getText().toString())
                                .subscribe(new CrashlyticsObserver<Void>() {

                                    @Override
                                    public void onError(Throwable e) {
                                        dismissProgressDialog();
                                        // Only an ApiError with code 401 clears stored
                                        // registration data; any other error just closes the
                                        // dialog and leaves the user here.
                                        if (e instanceof ApiError) {
                                            if (((ApiError) e).code == 401) {
                                                clearRegistrationData();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onNext(Void value) {
                                        dismissProgressDialog();
                                        establish();
                                    }

                                })
                );

                // トラッキング
                LogTrackingManager.getManager(MailLoginActivity.this)
                        .logTrackingView(MailLoginActivity.this, "login", "login/account/mail");
            }
        });
    }

    private void establish() {
        final CommonModelHandler commonModelHandler = new CommonModelHandler(this);
        // Passes true to establish. Both callbacks call super first and then navigate the same
        // way, so MainActivity opens even when establish fails.
        mCompositeSubscription.add(commonModelHandler.establish(true).subscribe(new CrashlyticsObserver<Boolean>() {

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                getContext().startActivity(new Intent(getContext(), MainActivity.class));
                finishAllActivity();
            }

            @Override
            public void onNext(Boolean value) {
                super.onNext(value);
                getContext().startActivity(new Intent(getContext(), MainActivity.class));
                finishAllActivity();
            }

        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause clears the field but does not null it, so this check normally finds it already
        // set.
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new CompositeSubscription();
        }
        // Returning to the screen always masks the password again, even if it was shown before
        // leaving.
        mPasswordVisible = false;
        mShowPasswordButton.setText(R.string.show);
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCompositeSubscription != null) {
            // Unsubscribes pending login and establish requests, so their observers do not run
            // while paused; a login still in flight when the user leaves is dropped.
            mCompositeSubscription.clear();
        }
    }

    private void setNextButton(String mailAddress, String password) {
        // The length bounds are inclusive. A 5-character password such as "abc12" disables the
        // button, "abc123" enables it if ViewUtil.isEmailValid accepts the address, and 21
        // characters disables it again.
        if (mailAddress == null ||
                password == null ||
                !ViewUtil.isEmailValid(mailAddress) ||
                password.length() < 6 ||
                password.length() > 20) {
            setRegisterButtonEnable(false);
        } else {
            setRegisterButtonEnable(true);
        }
    }

    /**
     * パスワードを忘れた方
     */
    private void initializePasswordResetTextView() {
        findViewById(R.id.link_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ApplicationConst.WEBVIEW.URL_PASSWORD_RESET in WebViewActivity, passing
                // the password-reset menu label string.
                WebViewActivity.launchActivityForAppSetting(MailLoginActivity.this,
                        ApplicationConst.WEBVIEW.URL_PASSWORD_RESET,
                        getString(R.string.label_other_menu_password_reset));
            }
        });
    }

    @Override
    protected void setRegisterButtonEnable(boolean enable) {
        // Looks up login_button, so every call from setNextButton enables or disables the login
        // button.
        Button button = (Button) findViewById(R.id.login_button);
        button.setEnabled(enable);
        // 文字色とフォントの変更
        button.setTextColor(enable ? Color.WHITE : ContextCompat.getColor(this, R.color.white_alpha_80));
        button.setTypeface(enable ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
}
