/*
 * Collects an email address, either for registration or for adding mail as a login type when
 * started with the is_login_add flag. onResume wires RxBinding streams: each text change validates
 * the address to toggle the register button and pushes the text into a PublishSubject.
 * combineLatest joins that subject with button clicks and hands the latest address to the
 * navigation logic. onPause unsubscribes and drops the CompositeSubscription, so each resume
 * builds a fresh set. In login-add mode the activity also stays on the Otto bus from onCreate to
 * onDestroy and finishes itself when a successful AddLoginTypeMailEvent arrives.
 */
package jp.ixsavel.view.activity.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.event.AddLoginTypeMailEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.ViewUtil;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * メールアドレス入力画面
 */
public class MailRegisterActivity extends BaseRegistrationActivity {
    /**
     * Intent extra key carrying an address to prefill; it is read in setMail.
     */
    private static final String BUNDLE_MAIL = "jp.ixsavel.bundle.mail";
    /**
     * Uses the same key string as the extra in PasswordInputActivity; true selects the
     * add-login-type flow.
     */
    private static final String BUNDLE_IS_LOGIN_ADD = "is_login_add";

    private boolean mIsLoginAdd;
    /**
     * Null while paused; created in initViewObservable, then cleared and nulled in onPause.
     */
    private CompositeSubscription mCompositeSubscription;

    /**
     * Starts the normal registration flow. The given mail is prefilled only into an empty field,
     * and a null mail leaves the field as it is.
     */
    public static void launchActivityWithMail(Context context, String mail) {
        Intent intent = new Intent(context, MailRegisterActivity.class);
        intent.putExtra(BUNDLE_MAIL, mail);
        context.startActivity(intent);
    }

    /**
     * Starts the add-login-type flow without a prefilled address.
     */
    public static void launchActivityWithMailForLoginAdd(Context context) {
        Intent intent = new Intent(context, MailRegisterActivity.class);
        intent.putExtra(BUNDLE_IS_LOGIN_ADD, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsLoginAdd = getIntent().getBooleanExtra(BUNDLE_IS_LOGIN_ADD, false);
        setContentView(R.layout.activity_mail_register);

        final View registerText = findViewById(R.id.register_header_textView);
        if (mIsLoginAdd) {
            // This registration pairs with the unregister in onDestroy under the same flag; Otto
            // rejects unregistering an object it never registered.
            BusProvider.getInstance().register(this);
            if (registerText instanceof TextView) {
                ((TextView) registerText).setText(getString(R.string.label_register_header_add_mail));
            }
        } else {
            if (registerText instanceof TextView) {
                ((TextView) registerText).setText(getString(R.string.label_register_header_mail));
            }
        }

        initializePrivacyTextView();

        // Starts disabled; the text-change subscription enables it once a valid address is
        // present.
        setRegisterButtonEnable(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscriptions are rebuilt on every resume because onPause tears them down.
        initViewObservable();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mCompositeSubscription != null) {
            // clear unsubscribes every stream, including the click stream, so no navigation can
            // fire while paused.
            mCompositeSubscription.clear();
            mCompositeSubscription = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (mIsLoginAdd) {
            BusProvider.getInstance().unregister(this);
        }
        super.onDestroy();
    }

    private void initializePrivacyTextView() {
        TextView termOfServiceTextView = (TextView) findViewById(R.id.textView);

        Map<String, String> textMap = new HashMap<>();
        textMap.put(getString(R.string.privacy_policy), "https://app.example/pages/245366/privacy");
        textMap.put(getString(R.string.term_of_service), "https://app.example/pages/245361/rules");
        CharSequence spannableString = SpannableUtil.createClickableSpan(
                this,
                getString(R.string.label_privacy_and_term_of_service_attention),
                textMap
        );

        termOfServiceTextView.setText(spannableString);
        // Without LinkMovementMethod the clickable spans in the TextView would not receive taps.
        termOfServiceTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initViewObservable() {
        mCompositeSubscription = new CompositeSubscription();

        MaterialEditText requestMailEditText = (MaterialEditText) findViewById(R.id.request_mail_edit_text);

        Observable<TextViewTextChangeEvent> mailChangeEventObservable = RxTextView.textChangeEvents(requestMailEditText);
        Observable<Void> registerButtonObservable = RxView.clicks(findViewById(R.id.register_button));
        // The subject relays each typed address into combineLatest. As a PublishSubject it replays
        // nothing to subscribers that arrive later.
        final PublishSubject<String> mailDataPublishSubject = PublishSubject.create();
        Observable<String> mailDataObservable = mailDataPublishSubject.asObservable();

        Subscription mailChangeSubscription = mailChangeEventObservable.subscribe(new Action1<TextViewTextChangeEvent>() {
            @Override
            public void call(TextViewTextChangeEvent textViewTextChangeEvent) {

                // Empty text, or text that ViewUtil.isEmailValid rejects, disables the button. The
                // text is still forwarded either way, so the subject always carries the latest
                // value.
                if (TextUtils.isEmpty(textViewTextChangeEvent.text()) || !ViewUtil.isEmailValid(textViewTextChangeEvent.text().toString())) {
                    setRegisterButtonEnable(false);
                } else {
                    setRegisterButtonEnable(true);
                }

                mailDataPublishSubject.onNext(textViewTextChangeEvent.text().toString());
            }
        });
        mCompositeSubscription.add(mailChangeSubscription);
        // combineLatest emits only after both the subject and the button have produced a value,
        // then again whenever either one produces a value. The combiner discards the click and
        // keeps the address.
        Subscription onCombineLatest = Observable.combineLatest(mailDataObservable, registerButtonObservable, new Func2<String, Void, String>() {
            @Override
            public String call(String mail, Void aVoid) {
                return mail;
            }
        }).subscribe(new Action1<String>() {
            @Override
            public void call(String mail) {

                if (mIsLoginAdd) {
                    // Cleared on both paths that apply the fade transition right after launching;
                    // the inherit-info path leaves it unchanged.
                    mStartActivityAnimation = false;
                    ConfirmSendActivity.launchActivityForLoginAddMail(getContext(), mail);
                    MailRegisterActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    // 登録トークンがあり、かつ
                    // メールでのログインの時は引き継ぎ情報画面へ遷移
                    AccountModelHandler accountModelHandler = new AccountModelHandler(getContext());
                    // With a stored registration token and a mail login, the user goes to the
                    // inherit-info screen and the typed address is not used.
                    if (accountModelHandler.hasRegistToken() && isLoginWithMail()) {
                        AccountInheritInfoActivity.launchActivity(getContext());
                    } else {
                        if (!isLoginWithMail()) {
                            // Outside mail login, the stored registration token is overwritten
                            // with an empty string before the confirmation screen opens.
                            AppSettingUtil.saveRegistToken(getContext(), "");
                        }
                        mStartActivityAnimation = false;
                        ConfirmSendActivity.launchActivity(getContext(), mail);
                        MailRegisterActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }

                }
            }
        });
        mCompositeSubscription.add(onCombineLatest);

        // The text-change stream emits the current text as soon as it is subscribed, which happens
        // before combineLatest subscribes to the subject, so that value never reaches it. setMail
        // sets the text again so the subject holds an address that the first click can combine
        // with.
        setMail(requestMailEditText);
    }

    private void setMail(EditText requestMailEditText) {
        String mail = getIntent().getStringExtra(BUNDLE_MAIL);
        // A prefilled address only replaces an empty field, so text typed before a pause survives.
        // Otherwise the existing text is set again just to fire a change event.
        if (mail != null && TextUtils.isEmpty(requestMailEditText.getText().toString())) {
            requestMailEditText.setText(mail);
        } else {
            requestMailEditText.setText(requestMailEditText.getText());
        }
    }

    /**
     * ログイン種別メール追加イベント
     *
     * @param event イベント
     */
    @Subscribe
    public void addMailType(AddLoginTypeMailEvent event) {
        // Posted by PasswordInputActivity after a successful add; a null or failed event keeps
        // this screen open.
        if (event != null && event.successful) {
            finish();
        }
    }
}
