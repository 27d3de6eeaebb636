/*
 * Shows the phone number or mail address that a verification code will be sent to and, when the
 * user confirms, asks the server to send the code and then opens ValidationActivity. Four static
 * launchers each set one of four view types and put the matching extras in the intent. onCreate
 * takes the mail path when a mail extra is present and the phone path otherwise. Only the two
 * login-add view types register with the Otto bus, so that a successful add-login event posted
 * later finishes this screen. The pending request lives in mCompositeSubscription, which onPause
 * clears and nulls and which onResume or the button recreates.
 */
package jp.ixsavel.view.activity.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import jp.ixsavel.R;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.event.AddLoginTypeMailEvent;
import jp.ixsavel.reset.model.event.AddLoginTypeTelephoneEvent;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.ReturnNoValueObserver;
import jp.ixsavel.view.listener.OnClickListenerWithBlock;

import rx.subscriptions.CompositeSubscription;

/**
 * SMS送信確認画面
 */
public class ConfirmSendActivity extends BaseRegistrationActivity {

    /**
     * Holds the in-flight auth-code request. onPause sets it to null, so each place that adds to
     * it checks for null first.
     */
    private CompositeSubscription mCompositeSubscription;

    /**
     * One of the VIEW_TYPE constants read from the intent, or 0 when the extra is missing. It
     * decides bus registration and whether ValidationActivity is launched with the extra true
     * flag.
     */
    private int mViewType;

    public static final int VIEW_TYPE_REGISTER_TELEPHONE = 1;
    public static final int VIEW_TYPE_REGISTER_MAIL = 2;
    public static final int VIEW_TYPE_LOGIN_ADD_TELEPHONE = 3;
    public static final int VIEW_TYPE_LOGIN_ADD_MAIL = 4;

    private static final String INTENT_DATA_CARRIER_ID = "carrier_id";
    private static final String INTENT_DATA_PHONE = "phone";
    private static final String INTENT_DATA_MAIL = "mail";
    private static final String INTENT_DATA_VIEW_TYPE = "view_type";

    /**
     * Both the carrier id and the phone number are needed, because the phone path in onCreate
     * reads both; a missing carrier id is read as 0.
     */
    public static void launchActivityForLoginAddTelephone(Context context, int carrierId, String phoneNumber) {
        Intent intent = new Intent(context, ConfirmSendActivity.class);
        intent.putExtra(INTENT_DATA_CARRIER_ID, carrierId);
        intent.putExtra(INTENT_DATA_PHONE, phoneNumber);
        intent.putExtra(INTENT_DATA_VIEW_TYPE, VIEW_TYPE_LOGIN_ADD_TELEPHONE);
        context.startActivity(intent);
    }

    public static void launchActivityForLoginAddMail(Context context, String mail) {
        Intent intent = new Intent(context, ConfirmSendActivity.class);
        intent.putExtra(INTENT_DATA_MAIL, mail);
        intent.putExtra(INTENT_DATA_VIEW_TYPE, VIEW_TYPE_LOGIN_ADD_MAIL);
        context.startActivity(intent);
    }

    /**
     * Puts the same extras as launchActivityForLoginAddTelephone and differs only in the view
     * type, which selects registration behaviour.
     */
    public static void launchActivity(Context context, int carrierId, String phone) {
        Intent intent = new Intent(context, ConfirmSendActivity.class);
        intent.putExtra(INTENT_DATA_CARRIER_ID, carrierId);
        intent.putExtra(INTENT_DATA_PHONE, phone);
        intent.putExtra(INTENT_DATA_VIEW_TYPE, VIEW_TYPE_REGISTER_TELEPHONE);
        context.startActivity(intent);
    }

    public static void launchActivity(Context context, String mail) {
        Intent intent = new Intent(context, ConfirmSendActivity.class);
        intent.putExtra(INTENT_DATA_MAIL, mail);
        intent.putExtra(INTENT_DATA_VIEW_TYPE, VIEW_TYPE_REGISTER_MAIL);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        final int carrierId;
        final String phoneNumber;

        String mail = this.getIntent().getStringExtra(INTENT_DATA_MAIL);
        // The default 0 matches none of the constants, so such a screen behaves like registration
        // and never touches the bus.
        mViewType = this.getIntent().getIntExtra(INTENT_DATA_VIEW_TYPE, 0);

        // This check must stay identical to the one in onDestroy, so that unregister runs only for
        // an instance that was registered.
        if (mViewType == VIEW_TYPE_LOGIN_ADD_TELEPHONE ||
                mViewType == VIEW_TYPE_LOGIN_ADD_MAIL) {
            BusProvider.getInstance().register(this);
        }

        // The presence of the mail extra, not the view type, selects the path; when a mail is
        // given, the phone extras are ignored.
        if (mail != null) {
            ((TextView) findViewById(R.id.phone_textview)).setText(mail);
            ((TextView) findViewById(R.id.textView)).setText(R.string.label_send_mail_sms_message);
            initRequestMailAuthCodeButton(mail);
        } else {
            carrierId = this.getIntent().getIntExtra(INTENT_DATA_CARRIER_ID, 0);
            phoneNumber = this.getIntent().getStringExtra(INTENT_DATA_PHONE);
            initPhoneTextView(phoneNumber);
            initRequestAuthCodeButton(carrierId, phoneNumber);
        }

        // トラッキング
        LogTrackingManager.getManager(this).logTrackingView(this, "register", "register/send/sms");

        initViews();
    }

    private void initViews() {
        // The close button and the edit button both leave through onBackPressed, so both get its
        // fade transition.
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((AppCompatButton) findViewById(R.id.phone_numnber_edit_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    private void initPhoneTextView(String phoneNumber) {
        StringBuilder stringBuilder = new StringBuilder(phoneNumber);
        // Inserting at 7 before inserting at 3 keeps index 7 pointing into the original digits.
        // For example, "09012345678" becomes "0901234 5678" and then "090 1234 5678". The number
        // must be non-null and at least 7 characters long, or StringBuilder throws.
        stringBuilder.insert(7, " ");
        stringBuilder.insert(3, " ");
        ((TextView) findViewById(R.id.phone_textview)).setText(stringBuilder.toString());
    }

    private void initRequestAuthCodeButton(final int carrierId, final String phoneNumber) {
        final AccountModelHandler modelHandler = new AccountModelHandler(getContext());
        // The register button is enabled at once, because this screen has no input to validate.
        setRegisterButtonEnable(true);

        findViewById(R.id.register_button).setOnClickListener(new OnClickListenerWithBlock() {

            @Override
            public void onClick2(View v) {
                showProgressDialog();
                // onPause leaves the field null, so the container is recreated on demand before
                // the subscription is added.
                if (mCompositeSubscription == null) {
                    mCompositeSubscription = new CompositeSubscription();
                }
                mCompositeSubscription.add(modelHandler.requestAuthCode(carrierId, phoneNumber)
                        .subscribe(new ReturnNoValueObserver() {

                            @Override
                            public void onCompleted() {
                                dismissProgressDialog();
                                // Only the login-add phone flow passes the extra true flag;
                                // registration, and view type 0, use the three-argument launcher.
                                if (mViewType == VIEW_TYPE_LOGIN_ADD_TELEPHONE) {
                                    ValidationActivity.launchActivity(getContext(), carrierId, phoneNumber, true);
                                } else {
                                    ValidationActivity.launchActivity(getContext(), carrierId, phoneNumber);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure only the dialog is closed, so the user stays here and
                                // can tap again.
                                dismissProgressDialog();
                            }

                        })
                );
            }

        });

    }

    private void initRequestMailAuthCodeButton(final String mail) {

        // Mail counterpart of initRequestAuthCodeButton: the subscription handling is the same,
        // but it calls requestMailAuthCode and the mail launchers of ValidationActivity.
        final AccountModelHandler modelHandler = new AccountModelHandler(getContext());
        setRegisterButtonEnable(true);

        findViewById(R.id.register_button).setOnClickListener(new OnClickListenerWithBlock() {

            @Override
            public void onClick2(View v) {
                showProgressDialog();
                if (mCompositeSubscription == null) {
                    mCompositeSubscription = new CompositeSubscription();
                }
                mCompositeSubscription.add(modelHandler.requestMailAuthCode(mail)
                        .subscribe(new ReturnNoValueObserver() {

                            @Override
                            public void onCompleted() {
                                dismissProgressDialog();
                                // Only VIEW_TYPE_LOGIN_ADD_MAIL passes true; registration by mail
                                // uses the one-argument launcher.
                                if (mViewType == VIEW_TYPE_LOGIN_ADD_MAIL) {
                                    ValidationActivity.launchActivity(getContext(), mail, true);
                                } else {
                                    ValidationActivity.launchActivity(getContext(), mail);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissProgressDialog();
                            }

                        })
                );
            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause, which nulls the field.
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new CompositeSubscription();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCompositeSubscription != null) {
            // clear unsubscribes the pending auth-code request, so its onCompleted or onError no
            // longer runs once the screen is paused. The field is then nulled and recreated on
            // resume or on the next tap.
            mCompositeSubscription.clear();
            mCompositeSubscription = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is reset before super.onBackPressed finishes the activity.
        // overridePendingTransition is called right after that, so the exit uses a fade.
        mStartActivityAnimation = false;
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        if (mViewType == VIEW_TYPE_LOGIN_ADD_TELEPHONE ||
                mViewType == VIEW_TYPE_LOGIN_ADD_MAIL) {
            BusProvider.getInstance().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void addLoginType(AddLoginTypeTelephoneEvent event) {
        // Otto delivers every posted AddLoginTypeTelephoneEvent here while this instance is
        // registered. Only a successful event closes the screen; a failed one leaves it open.
        if (event != null && event.successful) {
            finish();
        }
    }

    @Subscribe
    public void addMailType(AddLoginTypeMailEvent event) {
        // Mail counterpart of addLoginType: only a successful AddLoginTypeMailEvent finishes the
        // screen.
        if (event != null && event.successful) {
            finish();
        }
    }

}
