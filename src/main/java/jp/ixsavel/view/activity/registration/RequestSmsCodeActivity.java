/*
 * Shows the registration start screen and, for phone sign-up, phone login or adding a phone login
 * type, a phone number form with a carrier spinner that leads to SMS confirmation. Static
 * launchers put a view type and a login flag into the Intent. onCreate reads them and shows either
 * the start buttons or the phone form. onResume wires Rx streams that validate the number and, on
 * a register-button click, route to confirmation or account inheritance. The mail, Twitter and
 * Facebook buttons overwrite mViewType and start their own flows; the SNS ones preregister through
 * AccountModelHandler and fall back to SNS login, with view streams living from onResume to
 * onPause and SNS requests until onDestroy.
 */
package jp.ixsavel.view.activity.registration;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.otto.Subscribe;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import jp.ixsavel.R;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.response.registration.AccountPreregisterResponse;
import jp.ixsavel.reset.model.event.AddLoginTypeTelephoneEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.reset.provider.sns.FacebookManager;
import jp.ixsavel.reset.provider.sns.TwitterManager;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.DeviceInfoUtil;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.MainActivity;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * 登録方法の選択、およびSMS認証コード送信用の電話番号入力画面です。
 */
public class RequestSmsCodeActivity extends BaseRegistrationActivity {

    /**
     * Intent extra keys for the view type (one of the constants below, defaulting to
     * VIEW_TYPE_REGISTER_START) and a boolean login flag; both are read only in onCreate.
     */
    private static final String BUNDLE_VIEW_TYPE = "jp.ixsavel.bundle.viewType";
    private static final String BUNDLE_LOGIN = "jp.ixsavel.bundle.login";
    /**
     * Screen modes kept in mViewType. Only the two telephone modes show the phone form in onCreate
     * and onResume; the mail, Twitter and Facebook values are also assigned by the start-screen
     * button listeners.
     */
    public static final int VIEW_TYPE_REGISTER_START = 0;
    public static final int VIEW_TYPE_REGISTER_TELEPHONE = 1;
    public static final int VIEW_TYPE_REGISTER_MAIL = 2;
    public static final int VIEW_TYPE_REGISTER_FACEBOOK = 3;
    public static final int VIEW_TYPE_REGISTER_TWITTER = 4;
    public static final int VIEW_TYPE_LOGIN_TYPE_TELEPHONE = 5;

    /**
     * Holds the text-change and register-click subscriptions. It is rebuilt in each onResume and
     * cleared and nulled in onPause, so those streams run only while the screen is in the
     * foreground.
     */
    private CompositeSubscription mCompositeSubscription;
    // The SNS preregister requests are kept across pauses and released in onDestroy.
    private final CompositeSubscription mSnsSubscription = new CompositeSubscription();
    /**
     * Set from the Intent in onCreate and changed by the button listeners; the click handler and
     * the bus register and unregister calls in onCreate and onDestroy branch on it.
     */
    private int mViewType = VIEW_TYPE_REGISTER_START;
    /**
     * Set only while an SNS authentication is pending; onActivityResult forwards results to
     * whichever manager is set, and each completion callback sets its field back to null.
     */
    private TwitterManager mTwitterManager;
    private FacebookManager mFacebookManager;

    /**
     * ログイン選択画面として起動する
     * @param context コンテキスト
     */
    public static void launchActivityForRegisterStart(final Context context) {
        // Each launcher starts a new instance carrying the view-type extra, and onCreate decides
        // the layout from it.
        final Intent intent = new Intent(context, RequestSmsCodeActivity.class);
        intent.putExtra(BUNDLE_VIEW_TYPE, VIEW_TYPE_REGISTER_START);
        context.startActivity(intent);
    }

    /**
     * Twitter登録画面として起動する
     * @param context コンテキスト
     */
    public static void launchActivityForRegisterTwitter(final Context context) {
        final Intent intent = new Intent(context, RequestSmsCodeActivity.class);
        intent.putExtra(BUNDLE_VIEW_TYPE, VIEW_TYPE_REGISTER_TWITTER);
        context.startActivity(intent);
    }

    /**
     * Facebook登録画面として起動する
     * @param context コンテキスト
     */
    public static void launchActivityForRegisterFacebook(final Context context) {
        final Intent intent = new Intent(context, RequestSmsCodeActivity.class);
        intent.putExtra(BUNDLE_VIEW_TYPE, VIEW_TYPE_REGISTER_FACEBOOK);
        context.startActivity(intent);
    }

    /**
     * 電話番号登録画面として起動する
     * @param context コンテキスト
     */
    public static void launchActivityForRegisterTelephone(final Context context) {
        final Intent intent = new Intent(context, RequestSmsCodeActivity.class);
        intent.putExtra(BUNDLE_VIEW_TYPE, VIEW_TYPE_REGISTER_TELEPHONE);
        context.startActivity(intent);
    }

    /**
     * 電話番号ログイン画面として起動する
     * @param context コンテキスト
     */
    public static void launchActivityForLoginTelephone(final Context context) {
        // Reuses the telephone register view type; within this class the login flag is read only
        // by onCreate, to swap the header to the login label.
        final Intent intent = new Intent(context, RequestSmsCodeActivity.class);
        intent.putExtra(BUNDLE_VIEW_TYPE, VIEW_TYPE_REGISTER_TELEPHONE);
        intent.putExtra(BUNDLE_LOGIN, true);
        context.startActivity(intent);
    }

    /**
     * 電話番号のログインタイプ追加画面として起動する
     * @param context コンテキスト
     */
    public static void launchActivityForTelephoneLoginTypeAdd(final Context context) {
        // The view type still selects the bus registration and the direct route to
        // ConfirmSendActivity.launchActivityForLoginAddTelephone.
        final Intent intent = new Intent(context, RequestSmsCodeActivity.class);
        intent.putExtra(BUNDLE_VIEW_TYPE, VIEW_TYPE_LOGIN_TYPE_TELEPHONE);
        // 同じテキストを表示したいのでログイン画面の真似ごと
        intent.putExtra(BUNDLE_LOGIN, true);
        context.startActivity(intent);
    }

    /**
     * メールアドレス登録画面として起動する
     * @param context コンテキスト
     */
    public static void launchActivityForRegisterMail(final Context context) {
        final Intent intent = new Intent(context, RequestSmsCodeActivity.class);
        intent.putExtra(BUNDLE_VIEW_TYPE, VIEW_TYPE_REGISTER_MAIL);
        context.startActivity(intent);
    }

    /**
     * Accepts only an 11-character, digits-only string whose first three characters are 090, 080
     * or 070; null or empty fails the first check. For example, 09012345678 passes, 0901234567
     * fails on length, and 03012345678 fails on the prefix.
     */
    private boolean validatePhoneNumber(CharSequence charSequence) {
        if (TextUtils.isEmpty(charSequence)) {
            return false;
        }
        if (!TextUtils.isDigitsOnly(charSequence)) {
            return false;
        }
        if (charSequence.length() != 11) {
            return false;
        }
        if (!(charSequence.subSequence(0, 3).toString()).equals("090") &&
                !(charSequence.subSequence(0, 3).toString()).equals("080") &&
                !(charSequence.subSequence(0, 3).toString()).equals("070")) {
            return false;
        }
        return true;
    }

    // 契約キャリアを選択するSpinnerを初期化する
    private void initializeCarrierSpinner() {
        // Preselects the entry at the index returned by DeviceInfoUtil.getCarrier, so that value
        // is used directly as a position in the carrier array.
        final MaterialBetterSpinner carrierSpinner = (MaterialBetterSpinner) findViewById(R.id.carrier_spinner);

        try {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.array_register_phone_carrier, R.layout.common_textview_align_center);
            carrierSpinner.setAdapter(adapter);
            // If the device carrier index lies outside the array, getItem throws and the catch
            // below blanks the spinner text. getSelectedCarrierId then finds no match and falls
            // back to the device carrier.
            String carrierStr = adapter.getItem(DeviceInfoUtil.getCarrier(getContext())).toString();
            // Spinnerリストの項目で使用されているスペースを削除した文字をSpinnerのテキストエリアにセットする
            carrierSpinner.setText(carrierStr.replace("　", ""));


            carrierSpinner.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // スペースが含まれる場合は削除
                    final String selection = s.toString();
                    // Entries may contain the full-width space U+3000. Stripping it keeps the
                    // shown text in the space-free form that getSelectedCarrierId compares
                    // against, and the setText call re-enters this method once before stopping,
                    // because the second pass finds no space.
                    if (selection.contains("　")) {
                        carrierSpinner.setText(selection.replace("　", ""));
                    }
                }
            });

        } catch(Exception e) {
            e.printStackTrace();
            carrierSpinner.setText("");
        }
    }

    // Spinnerで選択中のキャリアのインデックスを返す。一致しない場合は端末のキャリアを返す
    private int getSelectedCarrierId() {
        // Compares the spinner text with each array entry after removing full-width spaces and
        // returns the first matching index; for example, selecting the third entry gives 2. With
        // no match, such as after the spinner was blanked, the device carrier index is returned
        // instead.
        final String selected = ((MaterialBetterSpinner) findViewById(R.id.carrier_spinner)).getText().toString();
        final String[] carriers = getResources().getStringArray(R.array.array_register_phone_carrier);
        for (int i = 0; i < carriers.length; i++) {
            if (carriers[i].replace("　", "").equals(selected)) {
                return i;
            }
        }
        return DeviceInfoUtil.getCarrier(getContext());
    }

    // プライバシーポリシーのTextViewを設定する
    private void initializePrivacyTextView() {
        // Builds one string in which the privacy-policy and terms labels become clickable, each
        // mapped to its page.
        final TextView textView = (TextView) findViewById(R.id.textView);

        Map<String, String> listMap = new HashMap<>();
        listMap.put(getString(R.string.privacy_policy), "https://www.app.example/pages/privacy");
        listMap.put(getString(R.string.term_of_service), "https://www.app.example/pages/rules");

        String text = getString(R.string.label_privacy_and_term_of_service_attention);

        // 同意規約とプライバシーポリシーに対してクリック可能なテキストを生成する
        CharSequence spannable = SpannableUtil.createClickableSpan(this, text, listMap);

        textView.setText(spannable);
        // LinkMovementMethod is needed for the clickable spans to receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // RxJavaのViewイベントをセットする
    private void initViewObservable() {
        // A fresh composite is needed each time because onPause clears and nulls the previous one.
        mCompositeSubscription = new CompositeSubscription();
        final MaterialEditText editText = (MaterialEditText)findViewById(R.id.request_sms_phone_edit_text);
        Observable<TextViewTextChangeEvent> phoneTextChangeObservable = RxTextView.textChangeEvents(editText);

        final Observable<Void> clickObservable = RxView.clicks(findViewById(R.id.register_button));
        // Carries only numbers that passed validation from the text stream to the click stream, so
        // the register handler never sees an invalid number. A PublishSubject keeps no past
        // values, so anything pushed before the combined subscription below exists is dropped.
        final PublishSubject<SmsData> carrierSelectObservable = PublishSubject.create();
        final Observable<SmsData> observableZip = carrierSelectObservable.asObservable();

        Subscription phoneNumberSubscription = phoneTextChangeObservable.subscribe(new Action1<TextViewTextChangeEvent>() {
            @Override
            public void call(TextViewTextChangeEvent textViewTextChangeEvent) {
                // Runs on every text change, including the setText calls from initPhoneNumber, so
                // prefilled numbers are validated the same way as typed ones.
                if (!validatePhoneNumber(textViewTextChangeEvent.text())) {
                    // 選択状態の解除
                    editText.setSelected(false);
                    // 登録ボタンは押下出来ないように
                    setRegisterButtonEnable(false);
                } else {
                    hideKeyboard();

                    editText.setSelected(true);
                    if (textViewTextChangeEvent.text() != null) {
                        editText.setSelection(textViewTextChangeEvent.text().length());
                    }
                    setRegisterButtonEnable(true);
                    // The carrier id is read from the spinner text, falling back to the device carrier.
                    // The phone number is the CharSequence from the event, and it is converted to
                    // a String only when it is handed on.
                    carrierSelectObservable.onNext(new SmsData(getSelectedCarrierId(), textViewTextChangeEvent.text()));
                }
            }
        });
        mCompositeSubscription.add(phoneNumberSubscription);

        // combineLatest emits only after both a valid number and a click have arrived, and then
        // again whenever either source emits, pairing each value with the latest from the other.
        // The carrier id is read again at that moment, so a spinner change made after typing the
        // number is used.
        Subscription registerButtonSubscription = Observable.combineLatest(observableZip, clickObservable, new Func2<SmsData, Void, SmsData>() {
            @Override
            public SmsData call(SmsData smsData, Void aVoid) {
                return new SmsData(getSelectedCarrierId(), smsData.phoneNumber);
            }
        }).subscribe(new Action1<SmsData>() {
            @Override
            public void call(SmsData data) {
                // 追加の場合
                if (mViewType == VIEW_TYPE_LOGIN_TYPE_TELEPHONE) {
                    // Set to false before each ConfirmSendActivity launch and back to true in
                    // onResume.
                    mStartActivityAnimation = false;
                    ConfirmSendActivity.launchActivityForLoginAddTelephone(getContext(), data.carrierId, data.phoneNumber.toString());
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    return;
                }
                // A new handler per click; its hasRegistToken result helps decide between
                // inheritance and confirmation.
                AccountModelHandler handler = new AccountModelHandler(getContext());
                // 以前入力した電話番号と今回入力した電話番号が違う場合は、アカウント引継ぎに進ませない
                final String lastInputPhone = AppSettingUtil.loadRegistPhone(getContext());
                // True only when a number was saved earlier and differs from this one, compared
                // case-insensitively. With no saved number it is false, so an existing token plus
                // telephone login still leads to inheritance.
                boolean isDiffPrevPhoneNumber = lastInputPhone != null && !lastInputPhone.equalsIgnoreCase(data.phoneNumber.toString());
                // アカウント継承か新規登録か確認します。継承の場合にはTokenが必要であり、仮登録が行われていて、かつ電話番号での登録の場合のみ
                if (handler.hasRegistToken() && isLoginWithTelephone() && !isDiffPrevPhoneNumber) {
                    AccountInheritInfoActivity.launchActivity(getContext());
                } else {
                    // 新規登録 or 継承だが、電話番号での登録ではない場合、Tokenを空にする
                    if (!isLoginWithTelephone()) {
                        AppSettingUtil.saveRegistToken(getContext(), "");
                    }
                    mStartActivityAnimation = false;
                    ConfirmSendActivity.launchActivity(getContext(), data.carrierId, data.phoneNumber.toString());
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        mCompositeSubscription.add(registerButtonSubscription);
    }

    /**
     * Prefills the number field, preferring the phone saved by AppSettingUtil and otherwise the
     * device's own number; setting the text fires the text-change stream whenever that stream is
     * subscribed.
     */
    private void initPhoneNumber() {
        final EditText editText = (EditText)findViewById(R.id.request_sms_phone_edit_text);
        final String phoneNumber = DeviceInfoUtil.getPhoneNumber(this);
        final String registPhone = AppSettingUtil.loadRegistPhone(getContext());
        editText.setText(TextUtils.isEmpty(registPhone) ? phoneNumber : registPhone);
    }

    private void initButtons() {
        // マスクView
        findViewById(R.id.input_container_maskView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ログインタイプ追加の場合以外は電話番号登録とする
                if (mViewType != VIEW_TYPE_LOGIN_TYPE_TELEPHONE) {
                    // Leaves VIEW_TYPE_LOGIN_TYPE_TELEPHONE unchanged, so onDestroy still
                    // unregisters from the bus that onCreate registered for that mode.
                    mViewType = VIEW_TYPE_REGISTER_TELEPHONE;
                }
                // Slides the start buttons away, fills the form and hides the mask, so the mask
                // acts as a one-time tap target that turns the start screen into the phone form.
                hideButtonsAnimation();
                initPhoneNumber();
                initializeCarrierSpinner();
                v.setVisibility(View.GONE);
                LogTrackingManager manager = LogTrackingManager.getManager(RequestSmsCodeActivity.this);
                manager.logTrackingView(
                        RequestSmsCodeActivity.this,
                        "register",
                        "register/account/phone");
            }
        });

        // 各ボタンにタッチエフェクトを適用します
        ViewUtil.buttonEffect(findViewById(R.id.login_button_mail));
        ViewUtil.buttonEffect(findViewById(R.id.login_button_twitter));
        ViewUtil.buttonEffect(findViewById(R.id.login_button_facebook));

        findViewById(R.id.login_button_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewType = VIEW_TYPE_REGISTER_MAIL;
                // Mail registration opens a separate activity without finishing this one, so this
                // screen stays in the back stack.
                final Intent intent = new Intent(getContext(), MailRegisterActivity.class);
                startActivity(intent);
                LogTrackingManager manager = LogTrackingManager.getManager(RequestSmsCodeActivity.this);
                manager.logTrackingView(
                        RequestSmsCodeActivity.this,
                        "register",
                        "register/account/mail");
            }
        });
        findViewById(R.id.login_button_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewType = VIEW_TYPE_REGISTER_TWITTER;
                // mViewType is set before authentication starts; while mTwitterManager is set,
                // onActivityResult forwards results to it.
                twitterCertificate();
                LogTrackingManager manager = LogTrackingManager.getManager(RequestSmsCodeActivity.this);
                manager.logTrackingView(
                        RequestSmsCodeActivity.this,
                        "register",
                        "register/account/twitter");
            }
        });
        findViewById(R.id.login_button_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewType = VIEW_TYPE_REGISTER_FACEBOOK;
                facebookCertificate();
                LogTrackingManager manager = LogTrackingManager.getManager(RequestSmsCodeActivity.this);
                manager.logTrackingView(
                        RequestSmsCodeActivity.this,
                        "register",
                        "register/account/facebook");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.mins();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_sms);

        // Missing extras fall back to the start screen and a false login flag.
        mViewType = getIntent().getIntExtra(BUNDLE_VIEW_TYPE, VIEW_TYPE_REGISTER_START);
        boolean isLogin = getIntent().getBooleanExtra(BUNDLE_LOGIN, false);
        if (mViewType == VIEW_TYPE_LOGIN_TYPE_TELEPHONE) {
            // Only the add-login-type mode listens on the event bus, for the
            // AddLoginTypeTelephoneEvent handled by addLoginType.
            BusProvider.getInstance().register(this);
        }

        initializePrivacyTextView();
        initButtons();

        // Telephone modes skip the start buttons and show the form at once, without the slide
        // animation.
        if (mViewType == VIEW_TYPE_REGISTER_TELEPHONE || mViewType == VIEW_TYPE_LOGIN_TYPE_TELEPHONE) {
            hideButtons();
            initPhoneNumber();
            initializeCarrierSpinner();
            if (isLogin) {
                ((TextView) findViewById(R.id.register_header_textView)).setText(R.string.label_login_header);
            }
        }

        LogTrackingManager manager = LogTrackingManager.getManager(this);
        manager.logTrackingView(
                this,
                "register",
                "register/top");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes before initPhoneNumber, so the prefilled text passes through the new
        // text-change subscription after the combined click stream already exists and can reach
        // it.
        initViewObservable();

        // Reloads the number and carrier on every resume, so a phone saved through AppSettingUtil
        // meanwhile is picked up.
        if (mViewType == VIEW_TYPE_REGISTER_TELEPHONE || mViewType == VIEW_TYPE_LOGIN_TYPE_TELEPHONE) {
            initPhoneNumber();
            initializeCarrierSpinner();
        }
        // Reset here after returning from a screen that was launched with it set to false.
        mStartActivityAnimation = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // twitter / facebook認証
        if(mTwitterManager != null) {
            mTwitterManager.onActivityResult(requestCode, resultCode, data);
            return;
        } else if(mFacebookManager != null) {
            mFacebookManager.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if(resultCode == RESULT_OK && requestCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mCompositeSubscription != null) {
            // clear unsubscribes the view streams, so clicks and text changes while paused trigger
            // nothing; nulling the field lets onResume start from a new composite.
            mCompositeSubscription.clear();
            mCompositeSubscription = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration condition in onCreate, since Otto throws when unregistering an
        // object that was never registered.
        if (mViewType == VIEW_TYPE_LOGIN_TYPE_TELEPHONE) {
            BusProvider.getInstance().unregister(this);
        }
        super.onDestroy();
        // Releases any SNS preregister requests still in flight.
        mSnsSubscription.clear();
    }

    private void hideButtons() {
        // Instant variant used when the screen opens directly in a telephone mode.
        findViewById(R.id.button_container_view).setVisibility(View.GONE);
        findViewById(R.id.register_button).setVisibility(View.VISIBLE);
        findViewById(R.id.separator).setVisibility(View.VISIBLE);
    }

    private void hideButtonsAnimation() {
        final View buttonContainerView = findViewById(R.id.button_container_view);
        // Moves the container down by its own measured height over 200 ms; the register button and
        // separator become visible only when the animation ends.
        int height = buttonContainerView.getHeight();
        buttonContainerView.animate()
                .translationY(height)
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        findViewById(R.id.register_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    // facebook認証を行い、成功時にはサーバに仮登録を行う
    // 既に登録済みの場合はSNSログイン処理を行う
    private void facebookCertificate() {
        // A new manager per tap. It stays set until the callback, so onActivityResult can hand it
        // the authentication result.
        mFacebookManager = new FacebookManager(getActivity());
        mFacebookManager.initializeFacebook(new FacebookManager.Callback() {
            @Override
            public void onCompleted(@Nullable String token, @Nullable String userId, @Nullable String extra) {
                // ユーザID取得成功、仮登録処理を行う
                if(token != null && userId != null) {
                    // Preregisters only when both token and user id came back; otherwise nothing
                    // is sent and the manager is simply released.
                    final AccountModelHandler handler = new AccountModelHandler(getContext());
                    mSnsSubscription.add(handler.facebookPreregister(token, userId)
                            .subscribe(new CrashlyticsObserver<AccountPreregisterResponse>() {
                                @Override
                                public void onNext(AccountPreregisterResponse response) {
                                    // A successful preregister moves on to
                                    // UserRegistrationActivity.
                                    UserRegistrationActivity.launchActivity(getContext(),
                                            true, true, null, null);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    if (e instanceof ApiError) {
                                        ApiError apiError = (ApiError)e;
                                        // Only ApiError code 1008 switches to facebookLogin with
                                        // the same token and user id; any other error gets only
                                        // the CrashlyticsObserver base handling.
                                        if (apiError.code == 1008) {
                                            // すでに登録情報がある場合、SNSログインを行う
                                            handler.facebookLogin(token, userId).subscribe(getSNSLoginObserver(handler));
                                        }
                                    }
                                }
                            }));
                }
                // Runs whether or not authentication succeeded, so later onActivityResult calls no
                // longer reach this manager.
                mFacebookManager = null;
            }
        });

    }

    // Twitter認証を行い、成功時にはサーバに仮登録を行う
    // 既に登録済みの場合はSNSログイン処理を行う
    private void twitterCertificate() {
        // Kept until its callback, as with Facebook, so onActivityResult can forward results to
        // it.
        mTwitterManager = new TwitterManager(getActivity());
        mTwitterManager.authTwitter(new TwitterManager.TwitterCallback() {
            @Override
            public void onCompleted(@Nullable String token, @Nullable String secret, @Nullable String userId) {
                // ユーザID取得成功、仮登録処理を行う
                if(token != null && secret != null && userId != null) {
                    // Preregisters only when token, secret and user id are all present.
                    twitterPreregister(token, secret, userId);
                }
                mTwitterManager = null;
            }
        });
    }

    // Twitter仮登録用のメソッド
    private void twitterPreregister(final String token, final String secret, final String userId) {
        final AccountModelHandler handler = new AccountModelHandler(getContext());
        mSnsSubscription.add(handler.twitterPreregister(token, secret, userId)
                .subscribe(new CrashlyticsObserver<AccountPreregisterResponse>() {
                    @Override
                    public void onNext(AccountPreregisterResponse response) {
                        UserRegistrationActivity.launchActivity(getContext(),
                                true, true, null, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (e instanceof ApiError) {
                            ApiError apiError = (ApiError)e;
                            // Code 1008 retries as twitterLogin with the same three credentials;
                            // any other error ends here after the base handling.
                            if (apiError.code == 1008) {
                                // すでに登録情報がある場合、SNSログインを行う
                                handler.twitterLogin(token, secret, userId)
                                        .subscribe(getSNSLoginObserver(handler));
                            }
                        }

                    }
                }));
    }

    /**
     * Shared by both SNS fallbacks. Success dismisses the progress dialog, opens MainActivity and
     * finishes all open activities; an ApiError with code 401 clears stored registration data
     * after dismissing the dialog.
     */
    private CrashlyticsObserver<Void> getSNSLoginObserver(final AccountModelHandler handler) {
        final SimpleSubscription simpleSubscription = new SimpleSubscription();
        return new CrashlyticsObserver<Void>() {
            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                simpleSubscription.unsubscribe();
                if (e instanceof ApiError) {
                    ApiError apiError = (ApiError)e;
                    if (apiError.code == 401) {
                        clearRegistrationData();
                    }
                }
            }

            @Override
            public void onNext(Void aVoid) {
                dismissProgressDialog();
                simpleSubscription.unsubscribe();
                // ログイン完了
                getContext().startActivity(new Intent(getContext(), MainActivity.class));
                // 開いているActivityを全て閉じる
                finishAllActivity();
            }
        };
    }
    /**
     * Same shape as the SNS observer, but success opens MailLoginActivity without finishing any
     * activity.
     */
    private CrashlyticsObserver<Void> getMailLoginObserver(final AccountModelHandler handler) {
        final SimpleSubscription simpleSubscription = new SimpleSubscription();
        return new CrashlyticsObserver<Void>() {

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                simpleSubscription.unsubscribe();
                if (e instanceof ApiError) {
                    ApiError apiError = (ApiError)e;
                    if (apiError.code == 401) {
                        clearRegistrationData();
                    }
                }
            }

            @Override
            public void onNext(Void aVoid) {
                dismissProgressDialog();
                simpleSubscription.unsubscribe();
                // メールアドレスログインへ移行
                getContext().startActivity(new Intent(getContext(), MailLoginActivity.class));
            }
        };
    }

    /**
     * Otto delivers this only while this object is registered, which happens only in the
     * add-login-type mode; a null or unsuccessful event is ignored.
     */
    @Subscribe
    public void addLoginType(AddLoginTypeTelephoneEvent event) {
        if (event != null && event.successful) {
            finish();
        }
    }

    /**
     * Immutable carrier index and number pair, passed from the text stream through combineLatest
     * to the click handler.
     */
    private static class SmsData {
        public final int carrierId;
        public final CharSequence phoneNumber;

        public SmsData(int carrierId, CharSequence phoneNumber) {
            this.carrierId = carrierId;
            this.phoneNumber = phoneNumber;
        }
    }
}
