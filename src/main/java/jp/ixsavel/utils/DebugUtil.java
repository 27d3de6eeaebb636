/*
 * Persists developer settings in a private SharedPreferences file named by DEBUG_PREF_NAME, giving
 * each setting a save/load pair that shares one key. When nothing has been saved, loads fall back
 * to false for the flags, 50 for the Twitter timeline item count and 80 for the image upload
 * quality. Saves use apply, so they return before the value reaches disk. showImageSizeForDebug
 * shows a file-size toast only when ApplicationConst.IS_DEBUG is set.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.IxsavelApplication;

public class DebugUtil {

    private static final String DEBUG_PREF_NAME = "debug_info";
    /**
     * Each key carries the preference file name as its prefix, e.g. debug_info.load_old_tabs, and
     * must stay unchanged for saved values to keep loading.
     */
    private static final String KEY_LOAD_OLD_TABS = DEBUG_PREF_NAME + ".load_old_tabs";
    private static final String KEY_SHOW_DEBUG_TOOLS = DEBUG_PREF_NAME + ".show_debug_tools";
    private static final String KEY_TWITTER_TIMELINE_REQUEST_MAX_ITEMS = DEBUG_PREF_NAME + ".twitter_timeline_max_items_per_request";
    private static final String KEY_IMAGE_UPLOAD_QUALITY = DEBUG_PREF_NAME + ".image_upload_quality";
    private static final String KEY_STETHO = DEBUG_PREF_NAME + ".stetho";
    private static final String KEY_MEMORY_LEAK = DEBUG_PREF_NAME + ".memory_leak";

    public static void saveLoadOldTabs(Context context, boolean on) {
        context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_LOAD_OLD_TABS, on)
                .apply();
    }

    public static boolean getLoadOldTabs(Context context) {
        return context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_LOAD_OLD_TABS, false);
    }

    public static void saveDebugToolsFlag(Context context, boolean showDebugTools) {
        context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SHOW_DEBUG_TOOLS, showDebugTools)
                .apply();
    }

    public static boolean loadDebugToolsFlag(Context context) {
        return context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SHOW_DEBUG_TOOLS, false);
    }

    public static void saveTwitterTimelineRequestMaxItems(Context context, int items) {
        context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_TWITTER_TIMELINE_REQUEST_MAX_ITEMS, items)
                .apply();
    }

    /**
     * 50 applies only until a value has been saved; any saved int, including 0, is returned as is.
     */
    public static int loadTwitterTimelineRequestMaxItems(Context context) {
        return context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_TWITTER_TIMELINE_REQUEST_MAX_ITEMS, 50);
    }

    public static void saveImageUploadQuality(Context context, int quality) {
        context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_IMAGE_UPLOAD_QUALITY, quality)
                .apply();
    }

    /**
     * Defaults to 80 when unsaved; the value is stored as given, with no range check in this
     * class.
     */
    public static int loadImageUploadQuality(Context context) {
        return context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_IMAGE_UPLOAD_QUALITY, 80);
    }

    public static void showImageSizeForDebug(final String filePath) {
        // Does nothing when ApplicationConst.IS_DEBUG is false or the path is null or empty.
        if (!ApplicationConst.IS_DEBUG || TextUtils.isEmpty(filePath)) {
            return;
        }

        // The toast is posted to the main looper so this can be called from a background thread,
        // since a Toast needs a thread with a Looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                // Shows kilobytes as a float: a 2048-byte file gives File Size: 2.0K, and a
                // missing file has length 0 and gives 0.0K. Uses the application-wide context
                // rather than a caller's.
                Toast.makeText(IxsavelApplication.gAppContext,
                        "File Size: " + (float) file.length() / 1024 + "K",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void saveStetho(Context context, boolean isActive) {
        context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_STETHO, isActive)
                .apply();
    }

    public static boolean getStetho(Context context) {
        return context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_STETHO, false);
    }

    public static void saveMemoryLeak(Context context, boolean isActive) {
        context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_MEMORY_LEAK, isActive)
                .apply();
    }

    public static boolean getMemoryLeak(Context context) {
        return context.getSharedPreferences(DEBUG_PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_MEMORY_LEAK, false);
    }
}
