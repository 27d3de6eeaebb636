/*
 * Asks the server whether the registrant has an older account that can be taken over, and routes
 * to the next screen from the answer. fetchAccountInheritInfo runs from onCreate and again from
 * the retry button of the failure dialog. onNext with a user opens AccountInheritActivity; a null
 * user routes by login type. onCompleted finishes this screen, so it never stays in the back stack
 * after a successful fetch. Errors either reset registration (code 401) or show a retry/continue
 * dialog.
 */
package jp.ixsavel.view.activity.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import jp.ixsavel.R;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;

import rx.Observer;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class AccountInheritInfoActivity extends BaseRegistrationActivity{

    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, AccountInheritInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_inherit_info);
        fetchAccountInheritInfo();
    }

    private void fetchAccountInheritInfo() {
        // A fresh composite per fetch, so each retry tracks only its own request; clear() on a
        // terminal event unsubscribes it.
        final CompositeSubscription compositeSubscription = new CompositeSubscription();
        Subscription subscription = new AccountModelHandler(getContext())
                .requestInheritInfo()
                .subscribe(new Observer<OldUser>() {
                    @Override
                    public void onCompleted() {
                        // onCompleted follows onNext, so finish runs after the next screen has
                        // already been started.
                        compositeSubscription.clear();
                        // request inherit info successfully
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors that are not ApiError get the retry/continue dialog, like API
                        // errors other than 401.
                        if (e instanceof ApiError && ((ApiError) e).code == 401) {
                            clearRegistrationData();
                        } else {
                            showFailureAlertDialog();
                        }
                        compositeSubscription.clear();
                    }

                    @Override
                    public void onNext(OldUser user) {
                        if (user != null) {
                            // getContext() is this activity, so the launch goes through the base
                            // startActivity. The false flag skips the slide there, and the fade
                            // below replaces it.
                            mStartActivityAnimation = false;
                            AccountInheritActivity.launchActivity(getContext(), user);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        } else {
                            // Mail is checked before telephone, so a stored type with both bits
                            // (for example 3) goes to password input.
                            if (isLoginWithMail()) {
                                //  新規アカウント登録(メール) - パスワード入力
                                startActivity(new Intent(getContext(), PasswordInputActivity.class));
                            } else if (isLoginWithTelephone()) {
                                //  新規アカウント登録(電話番号) - 通知先登録
                                PhoneBookActivity.launchActivity(getContext());
                            } else {
                                //  新規アカウント登録 - 名前入力
                                UserRegistrationActivity.launchActivity(getContext(), true, true, null, null);
                            }
                        }
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Non-cancelable, so the user must pick one path: continue as a new account, or retry the
     * fetch, which builds a new subscription.
     */
    protected void showFailureAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.RegistrationAppCompatAlertDialogStyle);

        alertDialogBuilder
                .setCancelable(false)
                .setTitle(R.string.label_common_error)
                .setMessage(R.string.label_account_inherit_info_failed)
                .setNegativeButton(R.string.label_account_inherit_info_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 新しいアカウントとして続行
                        UserRegistrationActivity.launchActivity(getContext(), true, true, null, null);
                    }
                })
                .setPositiveButton(R.string.label_account_inherit_info_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // アカウント再取得
                        fetchAccountInheritInfo();
                    }
                });
        //alert を表示
        alertDialogBuilder.show();
    }
}
