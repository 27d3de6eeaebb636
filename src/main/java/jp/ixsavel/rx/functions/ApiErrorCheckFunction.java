/*
 * Turns an error from an Rx stream into a user-facing reaction, and runs every reaction on the
 * main thread by posting it to a Handler on the main looper, so call may run on any thread. The
 * cases are checked in order. An ApiError with code 1000–1999 shows a toast or asks for an alert
 * dialog. Code 700 logs the user out and returns to SplashActivity. UnknownHostException shows a
 * network message, and a 503 ConnectionError shows a maintenance message. Any other error is
 * ignored. One static Toast is shared by all instances, so a new message replaces the one on
 * screen.
 */
package jp.ixsavel.rx.functions;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.UnknownHostException;

import jp.ixsavel.R;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.exception.ConnectionError;
import jp.ixsavel.model.response.SystemMaintenanceResponse;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.view.activity.SplashActivity;

import rx.functions.Action1;

public class ApiErrorCheckFunction implements Action1<Throwable> {
    /**
     * Shared by all instances and only touched inside posted main-thread runnables, so a toast
     * from one caller can be cancelled by another.
     */
    private static Toast toast;
    private final Context mContext;
    /**
     * When false, ApiError codes 1000–1999 skip the first branch and reach the later checks
     * instead.
     */
    private final boolean mShowErrorAlert;

    public ApiErrorCheckFunction(final Context context) {
        // Alerts are on by default.
        this(context, true);
    }

    public ApiErrorCheckFunction(final Context context, final boolean showErrorAlert) {
        mContext = context;
        mShowErrorAlert = showErrorAlert;
    }

    @Override
    public void call(final Throwable throwable) {
        // check error code
        if (throwable instanceof ApiError && ((ApiError) throwable).code >= 1000 && ((ApiError) throwable).code < 2000 && mShowErrorAlert) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Reached for codes from 1000 to 1999: 1000 and 1999 match, 2000 does not.
                    // Type 0 gives a toast; any other type broadcasts an alert request with the
                    // code and message.
                    if (((ApiError) throwable).type == 0) {
                        showToast(throwable.getMessage());
                    } else {
                        showAlertDialog(((ApiError) throwable).code, throwable.getMessage());
                    }
                }
            });
        } else if (throwable instanceof ApiError && ((ApiError) throwable).code == 700) {
            // Code 700 is handled whether or not mShowErrorAlert is set.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Order matters here: stored registration data is cleared before the
                    // "action_finish" broadcast closes screens and SplashActivity starts.
                    showToast(mContext.getString(R.string.label_account_disabled));
                    //登録データを削除
                    AccountModelHandler accountModelHandler = new AccountModelHandler(mContext);
                    accountModelHandler.clearRegistrationData();
                    //ActivityFinish
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("action_finish"));
                    //ログイン画面表示
                    Intent intent = new Intent(mContext, SplashActivity.class);
                    // Needed because mContext may not be an Activity, and starting an activity
                    // from a non-activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
        } else if (throwable instanceof UnknownHostException) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(mContext.getString(R.string.label_error_network_message));
                }
            });
        } else if (throwable instanceof ConnectionError) {
            // Only a 503 with a non-null body is handled; other ConnectionErrors show nothing.
            if (((ConnectionError) throwable).message != null && ((ConnectionError) throwable).statusCode == 503) {
                ObjectMapper mapper = ObjectMapperProxy.getPropertyIgnoreInstance();
                try {
                    // The body is parsed as JSON on the calling thread; only the toast is posted.
                    final SystemMaintenanceResponse dto = mapper.readValue(((ConnectionError) throwable).message, SystemMaintenanceResponse.class);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to the default maintenance text when parsing gives null
                            // or an empty message.
                            if (dto != null && !TextUtils.isEmpty(dto.message)) {
                                showToast(dto.message);
                            } else {
                                if (mContext != null) {
                                    showToast(mContext.getString(R.string.label_maintenance_default_message));
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // A body that fails to parse also gets the default maintenance text.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mContext != null) {
                                showToast(mContext.getString(R.string.label_maintenance_default_message));
                            }
                        }
                    });
                }
            }
        }
    }

    private void showAlertDialog(int errorCode, String errorMessage) {
        // Nothing is shown unless some receiver is registered with LocalBroadcastManager for this
        // action and reads these two extras.
        Intent intent = new Intent("action_alert_dialog");
        intent.putExtra("action_alert_dialog_message", errorMessage);
        intent.putExtra("action_alert_dialog_error_code", errorCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void showToast(String message) {
        // The old toast is cancelled only while its view is on screen.
        if (toast != null) {
            if (toast.getView() != null && toast.getView().isShown()) {
                toast.cancel();
            }
        }
        //新しく生成する
        toast = Toast.makeText(mContext.getApplicationContext(), message,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
