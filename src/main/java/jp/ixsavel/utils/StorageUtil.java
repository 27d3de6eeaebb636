/*
 * Reports whether external storage can be written by reading the platform's external storage
 * state. The result is true only when that state equals MEDIA_MOUNTED, and false for every other
 * state.
 */
package jp.ixsavel.utils;

import android.os.Environment;

public final class StorageUtil {

    public static boolean canWriteExternalStorage() {
        boolean mExternalStorageWriteable;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                mExternalStorageWriteable = false;
            } else {
                mExternalStorageWriteable = true;
            }

        } else {
            mExternalStorageWriteable = false;
        }

        return mExternalStorageWriteable;
    }
}
