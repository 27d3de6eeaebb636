package jp.ixsavel.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads this app's package information. The class cannot be instantiated.
 */
public final class ApplicationInfoUtil {

    private ApplicationInfoUtil() {
        // unused constructor
    }

    /**
     * バージョン名を取得する
     *
     * @return versionName, e.g. "6.6.3", or "" if the package cannot be read
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.me(e);
            return "";
        }
    }
}
