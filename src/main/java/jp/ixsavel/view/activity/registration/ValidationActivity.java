/*
 * Shows the screen where the user types the four-character code sent by mail or SMS and submits it
 * for validation. A mail extra selects the mail flow; without one, the phone flow uses the carrier
 * id and phone number. A login-type-add flag decides what happens on success: either an extra
 * login method is added to an existing account, or registration continues. initViewObservable
 * wires every listener on each onResume, and onPause tears its subscriptions down, so
 * mCompositeSubscription only exists while the screen is resumed. In login-type-add mode the
 * activity also listens on the event bus from onCreate to onDestroy.
 */
package jp.ixsavel.view.activity.registration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;
import com.squareup.otto.Subscribe;

import jp.ixsavel.R;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.event.AddLoginTypeMailEvent;
import jp.ixsavel.reset.model.event.AddLoginTypeTelephoneEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.observer.ReturnNoValueObserver;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.listener.OnClickListenerWithBlock;

import rx.Observable;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class ValidationActivity extends BaseRegistrationActivity {

    // 認証コードを再要求する場合の結果コード
    public static final int RESULT_CODE_REQUEST_AUTH_CODE = 100;

    /**
     * Intent extra keys shared by the launchActivity overloads and onCreate; an absent key reads
     * back there as null, 0 or false.
     */
    private static final String INTENT_DATA_MAIL = "mail";
    private static final String INTENT_DATA_CARRIER_ID = "carrier_id";
    private static final String INTENT_DATA_PHONE = "phone";
    private static final String INTENT_LOGIN_DATA_TYPE = "is_login_type_add";

    /**
     * Non-null only when launched through a mail overload; every branch in the class tests this
     * field to choose the mail flow over the phone flow.
     */
    private String mMail;

    /**
     * Carrier id and phone number come from the phone overloads and are reused by requestAuthCode
     * to ask for a new code; in mail mode they stay 0 and null.
     */
    private int mCarrierId;
    private String mPhoneNumber;
    /**
     * True when an existing account is adding a login method rather than registering; it also
     * decides whether the activity registers on the bus.
     */
    private boolean mLoginTypeAdd;

    /**
     * Created in initViewObservable on each resume and cleared and set to null in onPause, so
     * subscriptions added to it are dropped when the screen leaves the foreground.
     */
    private CompositeSubscription mCompositeSubscription;

    /**
     * Overloads without the flag launch in plain registration mode.
     */
    public static void launchActivity(Context context, int carrierId, String phone) {
        launchActivity(context, carrierId, phone, false);
    }

    public static void launchActivity(Context context, int carrierId, String phone, boolean isLoginTypeAdd) {
        Intent intent = new Intent(context, ValidationActivity.class);
        intent.putExtra(INTENT_DATA_CARRIER_ID, carrierId);
        intent.putExtra(INTENT_DATA_PHONE, phone);
        intent.putExtra(INTENT_LOGIN_DATA_TYPE, isLoginTypeAdd);
        context.startActivity(intent);
    }

    /**
     * Mail overload; carrier id and phone are not put in the intent, so onCreate falls back to 0
     * and null for them.
     */
    public static void launchActivity(Context context, String mail) {
        launchActivity(context, mail, false);
    }

    public static void launchActivity(Context context, String mail, boolean isLoginTypeAdd) {
        Intent intent = new Intent(context, ValidationActivity.class);
        intent.putExtra(INTENT_DATA_MAIL, mail);
        intent.putExtra(INTENT_LOGIN_DATA_TYPE, isLoginTypeAdd);
        context.startActivity(intent);
    }

    /**
     * Builds the code field binding and the click handlers; it runs on every onResume, so click
     * listeners are replaced rather than added again.
     */
    private void initViewObservable() {
        mCompositeSubscription = new CompositeSubscription();
        final AccountModelHandler modelHandler = new AccountModelHandler(getContext());
        View registerButton = findViewById(R.id.register_button);

        final TextView authCodeTextView = (TextView) findViewById(R.id.validation_code_edittext);

        mCompositeSubscription.add(RxTextView.textChangeEvents(authCodeTextView).subscribe(new Action1<TextViewTextChangeEvent>() {
            @Override
            public void call(TextViewTextChangeEvent textViewTextChangeEvent) {
                boolean isEnable = false;
                // The register button is enabled only at exactly four characters: "123" and
                // "12345" leave it disabled, while "1234" enables it and also hides the keyboard.
                if (!TextUtils.isEmpty(textViewTextChangeEvent.text()) && textViewTextChangeEvent.text().length() == 4) {
                    isEnable = true;
                }
                setRegisterButtonEnable(isEnable);
                if (isEnable) {
                    hideKeyboard();
                }
            }
        }));

        // Runs after the text subscription above, so it forces the button off even if the field
        // already holds a code; the setText at the end of this method re-fires the text listener
        // to restore the correct state.
        setRegisterButtonEnable(false);
        registerButton.setOnClickListener(new OnClickListenerWithBlock() {
            @Override
            public void onClick2(View v) {
                // Whichever request runs, both its onCompleted and its onError dismiss this
                // dialog, so every outcome closes it.
                showProgressDialog();
                if (mMail != null) {
                    // Mail flow: on success, login-add mode continues at the password screen;
                    // registration moves on to the account-inherit screen with a fade instead of
                    // the default animation.
                    mCompositeSubscription.add(modelHandler.validateMailAuthCode(authCodeTextView.getText().toString()).subscribe(new ReturnNoValueObserver() {
                        @Override
                        public void onCompleted() {
                            dismissProgressDialog();
                            if (mLoginTypeAdd) {
                                PasswordInputActivity.launchActivityWithMailForLoginAdd(getContext());
                            } else {
                                mStartActivityAnimation = false;
                                AccountInheritInfoActivity.launchActivity(getContext());
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgressDialog();
                        }
                    }));
                } else {
                    // Phone flow: on success, login-add mode goes on to the account-type request
                    // in addAccountType; otherwise registration continues as in the mail branch.
                    mCompositeSubscription.add(modelHandler.validateAuthCode(authCodeTextView.getText().toString()).subscribe(new ReturnNoValueObserver() {
                        @Override
                        public void onCompleted() {
                            dismissProgressDialog();
                            if (mLoginTypeAdd) {
                                addAccountType();
                            } else {
                                mStartActivityAnimation = false;
                                AccountInheritInfoActivity.launchActivity(getContext());
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgressDialog();
                        }
                    }));
                }
            }
        });

        // The call button is enabled only when the handler emits a non-empty phone number; an
        // empty or null value dims its background and text to 30% alpha instead.
        Observable<String> ob = modelHandler.getAuthenticationPhoneNumber();
        ob.subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                AppCompatButton button = (AppCompatButton) findViewById(R.id.tell_button);

                boolean phoneFlag = !TextUtils.isEmpty(s);

                button.setEnabled(phoneFlag);
                if (!phoneFlag) {
                    button.setBackgroundColor(ViewUtil.getColorWithAlpha(Color.WHITE, 0.3f));
                    button.setTextColor(ViewUtil.getColorWithAlpha(ContextCompat.getColor(getContext(), R.color.dark_gray), 0.3f));
                } else {
                    ViewUtil.buttonEffect(button);
                }
                button.setOnClickListener(new OnClickListenerWithBlock() {
                    @Override
                    public void onClick2(View v) {
                        // mStartActivityAnimation is cleared only around this launch and set back
                        // to true right after, while the registration branches above leave it
                        // false.
                        mStartActivityAnimation = false;
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        AttentionCallActivity.launchActivity(getContext());
                        mStartActivityAnimation = true;
                    }
                });
            }
        });

        findViewById(R.id.resend_sms_button).setOnClickListener(new OnClickListenerWithBlock() {
            @Override
            public void onClick2(View v) {
                // Going back for a new code: CLEAR_TOP with SINGLE_TOP brings forward the
                // MailRegisterActivity or RequestSmsCodeActivity already in the task and drops the
                // activities above it, and finish removes this screen as well.
                if (mMail != null) {
                    //前の画面に戻る
                    mStartActivityAnimation = false;
                    Intent intent = new Intent(getContext(), MailRegisterActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    mStartActivityAnimation = false;
                    Intent intent = new Intent(getContext(), RequestSmsCodeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }

            }
        });
        ViewUtil.buttonEffect(findViewById(R.id.resend_sms_button));

        // Setting the text to itself triggers the text-change listener, so a code kept across
        // pause and resume re-enables the register button.
        if (!TextUtils.isEmpty(authCodeTextView.getText())) {
            authCodeTextView.setText(authCodeTextView.getText());
        }
    }

    /**
     * Registers the phone login type using the stored registration token; with an empty token
     * nothing is sent and the activity stays open.
     */
    private void addAccountType() {
        String registToken = AppSettingUtil.loadRegistToken(this);
        if (!TextUtils.isEmpty(registToken)) {
            final UserModelHandler manager = new UserModelHandler(this);
            mCompositeSubscription.add(manager.requestAccountAddRegisterType(registToken, null).subscribe(new CrashlyticsObserver<Void>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    dismissProgressDialog();
                }

                @Override
                public void onNext(Void value) {
                    super.onNext(value);
                    dismissProgressDialog();
                    // A successful result is announced on the bus as a telephone login-type event
                    // before this screen closes.
                    BusProvider.getInstance().post(new AddLoginTypeTelephoneEvent(true));
                    finish();
                }
            }));
        }
    }

    /**
     * Reads the launch extras before inflating the layout. The bus registration here is paired
     * with the unregister in onDestroy under the same flag, which is only assigned in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMail = getIntent().getStringExtra(INTENT_DATA_MAIL);
        mCarrierId = getIntent().getIntExtra(INTENT_DATA_CARRIER_ID, 0);
        mPhoneNumber = getIntent().getStringExtra(INTENT_DATA_PHONE);
        mLoginTypeAdd = getIntent().getBooleanExtra(INTENT_LOGIN_DATA_TYPE, false);
        if (mLoginTypeAdd) {
            BusProvider.getInstance().register(this);
        }
        setContentView(R.layout.activity_validation);

        // Mail mode has no call option, so the call button is hidden and the resend button fills
        // the row, centered with weight 1.
        if (mMail != null) {
            findViewById(R.id.tell_button).setVisibility(View.GONE);
            View resendSms = findViewById(R.id.resend_sms_button);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resendSms.getLayoutParams();
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            resendSms.setLayoutParams(params);
            LogTrackingManager.getManager(this).logTrackingView(this, "register", "register/sent/mail");
        } else {
            LogTrackingManager.getManager(this).logTrackingView(this, "register", "register/sent/sms");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any child result carrying RESULT_CODE_REQUEST_AUTH_CODE, whatever its request code, asks
        // for a new code for the stored carrier and number.
        if (resultCode == RESULT_CODE_REQUEST_AUTH_CODE) {
            requestAuthCode();
        }

    }

    /**
     * Uses its own local subscription holder rather than mCompositeSubscription, so onPause does
     * not cancel the request; the holder is cleared once the request completes.
     */
    private void requestAuthCode() {
        final CompositeSubscription compositeSubscription = new CompositeSubscription();
        AccountModelHandler handler = new AccountModelHandler(getContext());
        compositeSubscription.add(handler.requestAuthCode(mCarrierId, mPhoneNumber).subscribe(new ReturnNoValueObserver() {
            @Override
            public void onCompleted() {
                compositeSubscription.clear();
            }

            @Override
            public void onError(Throwable e) {

            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        initViewObservable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers a pause before any resume has built the subscriptions; setting the
        // field to null makes the next onResume create a fresh one.
        if (mCompositeSubscription != null) {
            mCompositeSubscription.clear();
            mCompositeSubscription = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (mLoginTypeAdd) {
            BusProvider.getInstance().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Otto handler, delivered only while the activity is registered in login-type-add mode; a
     * successful mail login-type event closes this screen, and a failed or null one is ignored.
     */
    @Subscribe
    public void addMailType(AddLoginTypeMailEvent event) {
        if (event != null && event.successful) {
            finish();
        }
    }

}
