/*
 * Lets any screen be closed or shown a dialog through local broadcasts. In onCreate it registers
 * an ApiReceiver for the finish, alert and update actions, and each callback acts on this
 * activity. The receiver is unregistered and any dialogs are dismissed in onDestroy.
 * finishAllActivity sends the finish broadcast and also marks this activity so it finishes on its
 * next resume. The alert dialog links to a support email, and the force-update dialog cannot be
 * cancelled and opens the store URL.
 */
package jp.ixsavel.view.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Button;

import jp.ixsavel.ApiReceiver;
import jp.ixsavel.R;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.ApplicationInfoUtil;
import jp.ixsavel.utils.TrackingUtil;

public class BaseReceiveBroadcastActivity extends AppCompatActivity {

    public static final String INTENT_ACTION_FINISH = "action_finish";

    public static final String INTENT_ACTION_ALERT_DIALOG = "action_alert_dialog";
    public static final String INTENT_ACTION_ALERT_DIALOG_ERROR_CODE = "action_alert_dialog_error_code";
    public static final String INTENT_ACTION_ALERT_DIALOG_MESSAGE = "action_alert_dialog_message";

    public static final String INTENT_ACTION_UPDATE_DIALOG = "action_update_dialog";


    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it lives exactly as
     * long as the activity.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Set by finishAllActivity and checked in onResume, so the sender also closes when it comes
     * back to the front.
     */
    private boolean mForceCloseActivity;

    /**
     * Kept so only one alert and one update dialog are shown at a time, and both can be dismissed
     * in onDestroy.
     */
    private AlertDialog mAlertDialog;
    private AlertDialog mUpdateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_FINISH);
        intentFilter.addAction(INTENT_ACTION_ALERT_DIALOG);
        intentFilter.addAction(INTENT_ACTION_UPDATE_DIALOG);

        mBroadcastReceiver = new ApiReceiver(new ApiReceiver.Callback() {
            @Override
            public void actionFinish() {
                // The isFinishing guard avoids a second finish when the activity is already
                // closing.
                if (!isFinishing()) finish();
            }

            @Override
            public void forceUpdate() {
                showForceUpdateDialog(BaseReceiveBroadcastActivity.this);
            }

            @Override
            public void showAlert(String message, int errorCode) {
                showAlertDialog(BaseReceiveBroadcastActivity.this, message, errorCode);
            }
        }, getClass());

        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mForceCloseActivity && !isFinishing()) finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // A null parent intent means no parent activity is declared, so the screen simply
            // finishes.
            if (upIntent == null) {
                finish();
                return true;
            }
            // When up navigation must recreate the task, for example when the screen runs in
            // another app's task, a new back stack is built with its parents. Otherwise the
            // existing parent is navigated to.
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dialogs still showing are dismissed so they do not outlive the destroyed activity
        // window.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    public final void finishAllActivity() {
        mForceCloseActivity = true;

        // Goes to every activity registered for this action, including this one.
        Intent intent = new Intent(INTENT_ACTION_FINISH);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void showAlertDialog(final Context context, String message, int errorCode) {
        // While an alert is showing, later alerts are dropped. Example: error code 503 gives the
        // tracking category "System_error_popup_503", used for the show, close and inquire events.
        if (mAlertDialog != null && mAlertDialog.isShowing()) return;
        final String category = "System_error_popup_" + String.valueOf(errorCode);

        TrackingUtil.trackShowEvent(category, "show");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DefaultDialogTheme);
        builder.setCancelable(true)
                .setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        TrackingUtil.trackClickEvent(category, "close");
                    }
                })
                .setPositiveButton(R.string.label_error_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            TrackingUtil.trackClickEvent(category, "inquire");

                            // The message/rfc822 type limits the chooser to email apps. Subject
                            // and body are filled with the public UUID, the OS release and the app
                            // version name, and the body also gets the device model.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("message/rfc822");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_mail_address)});
                            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(
                                    context.getString(R.string.support_mail_title),
                                    AppSettingUtil.loadPublicUUID(context),
                                    Build.VERSION.RELEASE,
                                    ApplicationInfoUtil.getVersionName(context)));
                            intent.putExtra(Intent.EXTRA_TEXT, String.format(
                                    context.getString(R.string.support_mail_body),
                                    AppSettingUtil.loadPublicUUID(context),
                                    Build.VERSION.RELEASE,
                                    ApplicationInfoUtil.getVersionName(context),
                                    Build.MODEL));
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

        mAlertDialog = builder.create();
        mAlertDialog.show();

        Button btn = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btn != null) {
            btn.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
        }
    }

    public void showForceUpdateDialog(final Context context) {
        // Not cancellable, so it closes only through OK. An empty store URL means the button opens
        // nothing.
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DefaultDialogTheme);
        builder.setTitle(R.string.label_force_update_title)
                .setMessage(R.string.label_force_update_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String url = AppSettingUtil.loadStoreUrl(context);
                        if (!TextUtils.isEmpty(url)) {
                            intent.setData(Uri.parse(url));
                            context.startActivity(intent);
                        }
                    }
                });

        mUpdateDialog = builder.create();
        mUpdateDialog.show();

        Button btn = mUpdateDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btn != null) {
            btn.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
        }
    }
}
