/*
 * Keeps two values in a private SharedPreferences file named after the class: the highest
 * information id saved so far, and a flag saying whether the last saved id was higher than the
 * stored one. saveInformationId sets the flag and raises the stored id, isNewInformationNotice
 * reads the flag, and unSetNewInformationNotice clears it. Missing keys read as 0 and false.
 */
package jp.ixsavel.utils;

import android.content.Context;

public class InformationUtil {

    private static final String TAG = InformationUtil.class.getSimpleName();

    private static final String KEY_IS_INFORMATION_NEW = "jp.ixsavel.sharedpreference.infromationid.new";

    private static final String KEY_INFORMATION_ID = "jp.ixsavel.sharedpreference.infromationid";

    public static boolean isNewInformationNotice(Context context) {
        return loadBoleanInternal(context, KEY_IS_INFORMATION_NEW);
    }

    public static void unSetNewInformationNotice(Context context) {
        saveBooleanInternal(context, KEY_IS_INFORMATION_NEW, false);
    }

    public static int loadInformationId(Context context) {
        return loadIntegerInternal(context, KEY_INFORMATION_ID);
    }

    public static void saveInformationId(Context context, int informationId) {
        int id = loadInformationId(context);
        // The flag is rewritten on every save. With 5 stored, saving 7 gives flag true and id 7,
        // and saving 7 again gives flag false with id still 7, so a repeated or lower id clears a
        // pending notice.
        saveBooleanInternal(context, KEY_IS_INFORMATION_NEW, informationId > id);
        if (informationId > id)
            saveIntegerInternal(context, KEY_INFORMATION_ID, informationId);
    }



    private static void saveIntegerInternal(Context context, String key, int value) {
        // Mode 0 is Context.MODE_PRIVATE, and commit() writes synchronously on the calling thread.
        context.getSharedPreferences(TAG, 0)
                .edit().putInt(key, value).commit();
    }

    private static int loadIntegerInternal(Context context, String key) {
        return context.getSharedPreferences(TAG, 0)
                .getInt(key, 0);
    }

    private static void saveBooleanInternal(Context context, String key, boolean value) {
        context.getSharedPreferences(TAG, 0)
                .edit().putBoolean(key, value).commit();
    }

    private static boolean loadBoleanInternal(Context context, String key) {
        return context.getSharedPreferences(TAG, 0)
                .getBoolean(key, false);
    }



}
