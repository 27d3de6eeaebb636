/*
 * Sets up the GrowthPush client with the app's IDs in the production environment and sends a
 * launch event tagged with the OS and app version. It sends a separate event when the app was
 * opened from a push notification.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.content.Intent;

import com.growthbeat.utils.DeviceUtils;
import com.growthpush.GrowthPush;
import com.growthpush.model.Environment;

import jp.ixsavel.data.constant.ApplicationConst;

/**
 * GrowthPush関連を操作するユーティリティクラス
 *
 */
public class GrowthPushUtil {
    /**
     * GrowthPushを初期化する
     * @param context
     */
    public static void initializeGrowthPush(Context context) {
        if (context == null) {
            return;
        }
        GrowthPush growthPush = GrowthPush.getInstance();
        // Initialization comes before the registration ID request, and the SDK's logger is
        // silenced after both.
        growthPush.initialize(context, ApplicationConst.GROWTH_PUSH_APPLICATION_ID, ApplicationConst.GROWTH_PUSH_CREDENTIAL_ID, Environment.production);
        growthPush.requestRegistrationId(ApplicationConst.SENDER_ID);
        growthPush.getLogger().setSilent(true);
    }

    /**
     * GrowthPushのトラッキング情報を送信する
     * @param context
     */
    public static void sendGrowthPushTracking(Context context) {
        GrowthPush growthPush = GrowthPush.getInstance();
        String osVersion = DeviceUtils.getOsVersion();
        // The OS tag gets an "Android " prefix unless the reported version already starts with it,
        // so 7.0 becomes Android 7.0.
        growthPush.setTag("OS", osVersion.startsWith("Android") ? osVersion : "Android " + osVersion);
        growthPush.setTag("Version", ApplicationInfoUtil.getVersionName(context));
        growthPush.trackEvent("Launch");
    }

    /**
     * GrowthPushの開封率管理用トラッキング情報をアプリ起動意図から判断して送信する
     *
     * @param intent {@link Intent#getBooleanExtra(String, boolean)} で{@code "jp.ixsavel.scheme.growthpush"}のtrue/falseを判断
     *
     * @see #sendGrowthPushOpenRate()
     */
    public static void sendGrowthPushOpenRate(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing extra counts as false, so only intents that carry the flag as true send the
        // event.
        if (intent.getBooleanExtra("jp.ixsavel.scheme.growthpush", false)) {
            sendGrowthPushOpenRate();
        }
    }

    /**
     * GrowthPushの開封率管理用トラッキング情報を送信する<br/>
     *
     * @see #sendGrowthPushOpenRate(Intent)
     */
    public static void sendGrowthPushOpenRate() {
        GrowthPush.getInstance().trackEvent("Launch via push notification");
    }
}
