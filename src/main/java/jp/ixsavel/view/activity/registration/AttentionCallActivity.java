/*
 * Verifies the registrant's phone number by an outgoing call, then waits for the server to confirm
 * it. The screen shows the number to call, and the button places the call directly, asking for
 * CALL_PHONE first on Android 6 and above. Each onResume polls the server with checkPhoneAuth, but
 * only after a call has been started (mIsAuth). It also rebinds the number label and button with
 * initViewObservable. A granted permission is remembered in mStartCallPhone and acted on in
 * onResumeFragments. Subscriptions live in mCompositeSubscription and are cleared in onPause, so
 * polling pauses while the dialer covers the screen and starts again on return. Success moves to
 * AccountInheritInfoActivity; repeated failures open a dialog.
 */
package jp.ixsavel.view.activity.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;

import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.rx.observer.ReturnNoValueObserver;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.PermissionUtil;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

/**
 * 電話番号自動認証画面
 */

public class AttentionCallActivity extends BaseRegistrationActivity{

    /**
     * Holds the polling timer and every request it fires; cleared in onPause and when polling
     * ends.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private AccountModelHandler mModelHandler;
    /**
     * Set when the button produces a number, and reused by onResumeFragments once permission has
     * been granted.
     */
    private String mTelephone;

    /**
     * Decremented on each failed poll and never reset here. The failure dialog appears when it
     * reaches 1, after four failures (5, 4, 3, 2, 1).
     */
    private int mRetryCount = 5;

    /**
     * Becomes true only once the call intent has started; it gates checkPhoneAuth so polling never
     * runs before a call.
     */
    private boolean mIsAuth = false;

    /**
     * Set by onRequestPermissionsResult and consumed (reset) by onResumeFragments.
     */
    private boolean mStartCallPhone = false;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    static final int REQUEST_CALL_PHONE = 1;

    public static void launchActivity(Context context) {
        // The cast requires an Activity context. Starting for result lets the caller receive the
        // result code 100 set when the failure dialog is dismissed.
        Intent intent = new Intent(context, AttentionCallActivity.class);
        ((Activity)context).startActivityForResult(intent, 0);
    }

    private void initViewObservable() {
        // Subscribed here to fill the label and again inside combineLatest below.
        Observable<String> phoneNumberObservable = mModelHandler.getAuthenticationPhoneNumber();
        mCompositeSubscription.add(phoneNumberObservable.subscribe(new Action1<String>() {
            @Override
            public void call(String number) {
                if (!TextUtils.isEmpty(number)) {
                    // Only numbers longer than 10 characters are reformatted, as 3-3-4-rest:
                    // "012345678901" becomes "012-345-6789-01". Shorter ones leave the layout's
                    // text unchanged.
                    if (number.length() > 10) {
                        TextView attentionCallTextView = ((TextView) findViewById(R.id.attention_call_textview));
                        attentionCallTextView.setText(getString(R.string.formatter_attention_call, number.substring(0, 3) + "-" + number.substring(3, 6) + "-" + number.substring(6, 10) + "-" + number.substring(10)));
                    }
                }
            }
        }));
        Observable<Void> clickObservable = RxView.clicks(findViewById(R.id.validation_call));
        // combineLatest emits only after both sources have emitted once. A tap made before the
        // number arrives triggers the call as soon as the number comes, and each later tap
        // re-emits the latest number.
        Observable<String> callObservable = Observable.combineLatest(phoneNumberObservable, clickObservable, new Func2<String, Void, String>() {
            @Override
            public String call(String s, Void aVoid) {
                return s;
            }
        });
        mCompositeSubscription.add(callObservable.subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(String phoneNumber) {
                // Stored so that onResumeFragments can still place the call after a permission
                // request.
                mTelephone = phoneNumber;
                requestActionCall(mTelephone);
            }
        }));

    }

    private void startCallPhone(String phoneNumber) {
        // ACTION_CALL dials immediately instead of opening the dialer. Without CALL_PHONE it
        // throws SecurityException, which is caught, and then mIsAuth stays false and no polling
        // follows.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        try{
            startActivity(intent);
            setProgressDialogCancelable(false);
            showProgressDialog();
            // The next onResume, after the user returns from the call, starts polling because of
            // this flag.
            mIsAuth = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void requestActionCall(String phoneNumber) {
        // Runtime permission exists only on Android 6 and above; older versions get the permission
        // at install time and call straight away.
        if (CommonUtils.isAndroid6Above()) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // The call does not happen here; it continues through onRequestPermissionsResult
                // and onResumeFragments.
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
            } else {
                startCallPhone(phoneNumber);
            }
        } else {
            startCallPhone(phoneNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModelHandler = new AccountModelHandler(getContext());
        setContentView(R.layout.activity_attention_call);
        // Turns off the base slide override for transitions started from this screen.
        mStartActivityAnimation = false;
    }

    @Override
    public void onResume() {
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new CompositeSubscription();
        }
        super.onResume();

        // Polling runs before the view streams are rebound; both are redone on every resume
        // because onPause clears the composite.
        checkPhoneAuth();
        initViewObservable();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Runs once the permission dialog has closed and fragments are resumed, so the progress
        // dialog that startCallPhone adds attaches to a resumed activity.
        if (mStartCallPhone) {
            startCallPhone(mTelephone);
            mStartCallPhone = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCompositeSubscription != null) {
            // clear() unsubscribes everything but leaves the composite usable, so the same
            // instance is reused on the next resume.
            mCompositeSubscription.clear();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CALL_PHONE) {
            // 許可された場合、onResumeFragmentsで発信する
            if (PermissionUtil.isPermissionGranted(grantResults)) {
                mStartCallPhone = true;
            }
        }
    }

    private void checkPhoneAuth() {
        if (!mIsAuth) {
            return;
        }
        // timer(0, 5, SECONDS) ticks at once and then every 5 seconds. Each tick fires its own
        // requestPhoneAuth, whose subscription joins the composite.
        Subscription subscription = Observable.timer(0, 5, TimeUnit.SECONDS).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    Subscription phoneAuthSubscription = mModelHandler
                            .requestPhoneAuth()
                            .subscribe(new ReturnNoValueObserver() {
                                @Override
                                public void onCompleted() {
                                    dismissProgressDialog();
                                    // Clearing stops the timer, so no further requests are sent
                                    // after the confirmation.
                                    mCompositeSubscription.clear();
                                    AccountInheritInfoActivity.launchActivity(getContext());
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    finish();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    mRetryCount--;
                                    if (mRetryCount == 1) {
                                        dismissProgressDialog();
                                        // Clearing also stops the timer, so the dialog is shown
                                        // only once per polling run.
                                        mCompositeSubscription.clear();
                                        showPhoneAuthFailedDialog();
                                    }
                                }
                            });
                    mCompositeSubscription.add(phoneAuthSubscription);
                }
            });
        mCompositeSubscription.add(subscription);
    }

    private void showPhoneAuthFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DefaultDialogTheme);
        builder.setMessage(getString(R.string.label_attention_call_error_message));
        builder.setCancelable(false);
        // Cancel calls cancel(), which runs the cancel listener and then the dismiss listener. OK
        // only dismisses, which ends with result 100 back to the caller.
        AlertDialog dialog = builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Returned to the activity that started this one with
                        // startActivityForResult.
                        setResult(ValidationActivity.RESULT_CODE_REQUEST_AUTH_CODE);
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        new AccountModelHandler(getContext()).clearRegistrationData();
                        Intent intent = new Intent(getContext(), RequestSmsCodeActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing RequestSmsCodeActivity to
                        // the front, removing the screens above it instead of stacking a new
                        // instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                }).show();
        // The buttons exist only after show(), hence the lookup and null check here.
        Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
        }
    }

    @Override
    public void onBackPressed() {
        // Skips the base slide on this back press so the fade below is the transition used.
        mStartActivityAnimation = false;
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
