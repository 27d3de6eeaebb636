package jp.ixsavel.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.view.component.ReasonRadioGroup;

/**
 * アカウント削除画面。理由を選んで退会し、スプラッシュ画面から始め直す。
 */
public class AccountRemoveActivity extends BaseSecondaryActivity {

    /**
     * The reasons of account_remove_reasons; the checked one's index is sent as the resign reason.
     */
    private ReasonRadioGroup mReasonGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_remove);
        setToolBarTitle(R.string.account_delete);

        final Button removeButton = (Button) findViewById(R.id.account_remove_button);
        mReasonGroup = (ReasonRadioGroup) findViewById(R.id.account_remove_reason_group);
        mReasonGroup.setReasons(R.array.account_remove_reasons, removeButton);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemove();
            }
        });
    }

    private void confirmRemove() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.DefaultDialogTheme)
                .setTitle(R.string.account_delete)
                .setMessage(R.string.account_remove_confirm)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resign();
                    }
                })
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.light_gray));
    }

    private void resign() {
        int reason = mReasonGroup.getCheckedReason();
        if (reason < 0) {
            return;
        }
        showProgressDialog();
        mCompositeSubscription.add(new UserModelHandler(this).requestAccountResign(reason)
                .subscribe(new CrashlyticsObserver<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        super.onNext(aVoid);
                        dismissProgressDialog();
                        // The handler has already closed the database and cleared the app data.
                        new AccountModelHandler(AccountRemoveActivity.this).clearRegistrationData();
                        Intent intent = new Intent(AccountRemoveActivity.this, SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }));
    }
}
