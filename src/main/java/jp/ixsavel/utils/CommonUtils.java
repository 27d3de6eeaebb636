package jp.ixsavel.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

import jp.ixsavel.manager.IxsavelApplication;

/**
 * Static helpers for OS version checks, the store page and local image files. The class cannot be
 * instantiated.
 */
public final class CommonUtils {

    private CommonUtils() {
        // unused constructor
    }

    /**
     * API 17 (Android 4.2) or later
     */
    public static boolean isSDK17Above() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Android 5.0 (API 21) or later
     */
    public static boolean isAndroid5Above() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Android 6.0 (API 23) or later
     */
    public static boolean isAndroid6Above() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Android 7.0 (API 24) or later
     */
    public static boolean isAndroid7Above() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * ストアのアプリページを開く
     * The URL is the one the server sent in /appinfo; with none saved nothing opens.
     */
    public static void openPlayStore() {
        Context context = IxsavelApplication.gAppContext;
        String url = AppSettingUtil.loadStoreUrl(context);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Started from the application context, so it needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 送信済みの画像を削除する
     * A file:// Uri deletes the file; any other Uri is deleted through its content provider.
     * A null Uri does nothing.
     */
    public static void removeImage(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) {
            return;
        }
        if ("file".equals(uri.getScheme())) {
            if (!TextUtils.isEmpty(uri.getPath())) {
                new File(uri.getPath()).delete();
            }
            return;
        }
        context.getContentResolver().delete(uri, null, null);
    }
}
