package jp.ixsavel.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import jp.ixsavel.view.hashtag.HashTagFeedActivity;

/**
 * 前面にいるActivityを記録するライフサイクルリスナー
 * (IxsavelApplicationで登録する)
 */
public class NGGLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /** 前面にいるActivityのクラス名。前面にいない時は空文字 */
    private static String sCurrentActivityName = "";

    /** 前面のハッシュタグ画面が表示しているハッシュタグ。それ以外は空文字 */
    private static String sCurrentHashTag = "";

    /**
     * @return the class name of the resumed activity, or "" while none of the app's activities is
     * in front
     */
    @NonNull
    public static String getCurrentActivityName() {
        return sCurrentActivityName;
    }

    /**
     * @return the tag of the hashtag feed in front, or "" when another screen is in front
     */
    @NonNull
    public static String getCurrentHashTag() {
        return sCurrentHashTag;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        sCurrentActivityName = activity.getClass().getName();
        String hashTag = null;
        if (activity instanceof HashTagFeedActivity) {
            hashTag = ((HashTagFeedActivity) activity).currentHashTag();
        }
        sCurrentHashTag = hashTag == null ? "" : hashTag;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the activity that set the values clears them, so a pause that arrives after the
        // next activity resumed does not wipe the new one.
        if (activity.getClass().getName().equals(sCurrentActivityName)) {
            sCurrentActivityName = "";
            sCurrentHashTag = "";
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
