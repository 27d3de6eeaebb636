/*
 * Converts strings to and from Base64 with Android's NO_WRAP flag, so encoded text has no line
 * breaks; string bytes use the platform default charset.
 */
package jp.ixsavel.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

public class Base64Util {

    public static String encode(@NonNull String value) {
        return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
    }

    @Nullable
    public static String decode(@NonNull String value) {
        byte[] temp = Base64.decode(value, Base64.NO_WRAP);
        // Zero decoded bytes give null rather than an empty String.
        if (temp != null && temp.length > 0) {
            return new String(temp);
        }
        return null;
    }
}
