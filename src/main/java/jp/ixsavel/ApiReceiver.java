/*
 * Turns three broadcast actions into calls on a Callback supplied at construction: finish, forced
 * update, or an alert carrying a message and an error code. An alert is forwarded only when the
 * activity class given at construction is the one in front. Every received broadcast also
 * registers a new push receive handler.
 */
package jp.ixsavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.growthpush.GrowthPush;

import jp.ixsavel.push.GrowthPushReceiveHandler;
import jp.ixsavel.utils.ProcessUtil;

public class ApiReceiver extends BroadcastReceiver {

    /**
     * Both fields are set only by the two-argument constructor.
     */
    private Callback mCallback;
    private Class<?> mActivityClass;

    public interface Callback {
        void showAlert(String message, int code);
        void forceUpdate();
        void actionFinish();
    }

    public ApiReceiver() {}

    public ApiReceiver(Callback callback, Class<?> activityClass) {
        mCallback = callback;
        mActivityClass = activityClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("action_finish")) {
            mCallback.actionFinish();
        } else if (action.equals("action_update_dialog")) {
            mCallback.forceUpdate();
        } else if (action.equals("action_alert_dialog")
                && ProcessUtil.getFrontActivityClassName(context).equals(mActivityClass.getName())) {
            // Reached only when the front activity's class name equals mActivityClass, so an alert
            // sent while another screen is in front is dropped.
            String message = intent.getStringExtra("action_alert_dialog_message");
            // A missing error code extra arrives as -1.
            int code = intent.getIntExtra("action_alert_dialog_error_code", -1);
            mCallback.showAlert(message, code);
        }
        // Runs after any branch, whether or not the action matched.
        GrowthPush.getInstance().setReceiveHandler(new GrowthPushReceiveHandler());

    }



}
