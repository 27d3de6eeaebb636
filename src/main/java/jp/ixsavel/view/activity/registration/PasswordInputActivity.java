/*
 * Takes the password for a new account, or for adding mail login to an existing one, as chosen by
 * the is_login_add flag. onCreate sets up a show/hide toggle and logs the view. onResume resets
 * the field to hidden and subscribes to text changes, which drive the register button, and to
 * register clicks. A click first runs the password check, and only on success either starts
 * UserRegistrationActivity with the password or, in login-add mode, sends it with the stored
 * registration token and posts AddLoginTypeMailEvent before finishing. All subscriptions,
 * including in-flight requests, live in one CompositeSubscription that onPause clears.
 */
package jp.ixsavel.view.activity.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;

import jp.ixsavel.R;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.event.AddLoginTypeMailEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.AppSettingUtil;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * パスワード入力画面
 */
public class PasswordInputActivity extends BaseRegistrationActivity {
    /**
     * Same key that MailRegisterActivity uses for the login-add flag.
     */
    private static final String BUNDLE_IS_LOGIN_ADD = "is_login_add";

    private boolean mIsLoginAdd;
    private CompositeSubscription mCompositeSubscription;
    private EditText mPasswordEditText;
    private Button mShowPasswordButton;
    /**
     * Tracks whether the field currently shows its text; kept in step with the button label and
     * the input type.
     */
    private boolean mPasswordVisible = false;

    public static void launchActivityWithMailForLoginAdd(Context context) {
        Intent intent = new Intent(context, PasswordInputActivity.class);
        intent.putExtra(BUNDLE_IS_LOGIN_ADD, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsLoginAdd = getIntent().getBooleanExtra(BUNDLE_IS_LOGIN_ADD, false);
        setContentView(R.layout.activity_password_input);

        mPasswordEditText = (EditText) findViewById(R.id.request_password_edit_text);
        setRegisterButtonEnable(false);

        mShowPasswordButton = (Button) findViewById(R.id.request_show_password_button);
        mShowPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between masked and visible input. The button label names the next action,
                // so it reads show while the text is hidden.
                if (mPasswordVisible) {
                    // パスワードの表示を隠す
                    mPasswordVisible = false;
                    mShowPasswordButton.setText(R.string.show);
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    // パスワードの表示を行う
                    mPasswordVisible = true;
                    mShowPasswordButton.setText(R.string.hide);
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });

        // Records a screen view under the register category for the password step.
        LogTrackingManager.getManager(this).logTrackingView(
                this,
                "register",
                "register/set/password"
        );
    }


    @Override
    public void onResume() {
        super.onResume();

        initViewObservable();
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (mCompositeSubscription != null) {
            // Unsubscribing here also cancels any pending password check or add request, since
            // those subscriptions are added to the same composite.
            mCompositeSubscription.clear();
            mCompositeSubscription = null;
        }
    }


    private void initViewObservable() {
        mCompositeSubscription = new CompositeSubscription();

        // Each resume starts with the password hidden, whatever state the toggle had before the
        // pause.
        mPasswordVisible = false;
        mShowPasswordButton.setText(R.string.show);
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Observable<TextViewTextChangeEvent> passwordChangeEventObservable = RxTextView.textChangeEvents(mPasswordEditText);
        Observable<Void> registerButtonObservable = RxView.clicks(findViewById(R.id.register_button));

        mCompositeSubscription.add(registerButtonObservable.subscribe(new CrashlyticsObserver<Void>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(Void aVoid) {
                super.onNext(aVoid);

                // パスワードチェックAPIを呼ぶ
                AccountModelHandler accountModelHandler = new AccountModelHandler(getContext());
                // The password is read from the field at click time, not taken from the change
                // stream.
                final String password = mPasswordEditText.getText().toString();
                Subscription subscription = accountModelHandler.passwordCheck(password).subscribe(new CrashlyticsObserver<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        super.onNext(aVoid);

                        // Reached only when the password check emits; an error goes to
                        // CrashlyticsObserver.onError and no navigation happens.
                        if (mIsLoginAdd) {
                            addAccountType(password);
                        } else {
                            UserRegistrationActivity.launchActivity(getContext(), password);
                        }
                    }
                });
                mCompositeSubscription.add(subscription);
            }
        }));

        Subscription passwordChangeSubscription = passwordChangeEventObservable.subscribe(new Action1<TextViewTextChangeEvent>() {
            @Override
            public void call(TextViewTextChangeEvent textViewTextChangeEvent) {

                // The button is enabled for 6 to 20 characters, and disabled for an empty field,
                // lengths 1 to 5 or above 20.
                if (isPasswordValid(textViewTextChangeEvent.text().toString())) {
                    setRegisterButtonEnable(true);
                } else {
                    setRegisterButtonEnable(false);
                }
            }
        });
        mCompositeSubscription.add(passwordChangeSubscription);

        // Setting the current text again fires a change event through the subscriber just
        // attached, so the button state matches the field after a resume.
        mPasswordEditText.setText(mPasswordEditText.getText());
    }

    /**
     * Length bounds are inclusive: 6 and 20 characters pass, 5 and 21 fail, and null fails.
     */
    private boolean isPasswordValid(String password) {
        return (password != null && password.length() >= 6 && password.length() <= 20);
    }

    private void addAccountType(String password) {

        String token = AppSettingUtil.loadRegistToken(this);

        // With no stored token nothing is sent and the screen stays open.
        if (!TextUtils.isEmpty(token)) {
            UserModelHandler userModelHandler = new UserModelHandler(this);
            Subscription addAccountTypeSubs = userModelHandler.requestAccountAddRegisterType(token, password).subscribe(new CrashlyticsObserver<Void>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    dismissProgressDialog();
                }

                @Override
                public void onNext(Void aVoid) {
                    super.onNext(aVoid);
                    dismissProgressDialog();
                    // MailRegisterActivity, which is on the bus in login-add mode, finishes when
                    // it receives this successful event; this screen then finishes too.
                    BusProvider.getInstance().post(new AddLoginTypeMailEvent(true));
                    finish();
                }
            });

            mCompositeSubscription.add(addAccountTypeSubs);
        }
    }
}
