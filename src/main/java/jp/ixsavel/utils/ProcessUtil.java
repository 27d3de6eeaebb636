package jp.ixsavel.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Reads the state of this app's tasks. The class cannot be instantiated.
 */
public final class ProcessUtil {

    private ProcessUtil() {
        // unused constructor
    }

    /**
     * 最前面のActivityのクラス名を取得する
     *
     * @return the class name of the top activity of this app's front task, or "" when there is none
     */
    public static String getFrontActivityClassName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return "";
        }
        // Since Android 5 this lists only the caller's own tasks, which is all that is needed here.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return "";
        }
        return tasks.get(0).topActivity.getClassName();
    }
}
