/*
 * Stateless string formatting helpers: thousands separators for digit strings, comma joining, and
 * minutes:seconds text.
 */
package jp.ixsavel.utils;

import android.text.TextUtils;

import java.util.Collection;

public final class StringUtil {

    public static String delimitDigits(String originValue) {
        if (TextUtils.isEmpty(originValue)) {
            return "";
        } else if (!TextUtils.isDigitsOnly(originValue)) {
            return originValue;
        } else if (originValue.length() <= 3) {
            return originValue;
        }
        // Commas are inserted from the rightmost group leftward so earlier insert positions stay
        // valid. For "1234567", length 7 gives count 2 and remainder 1, the loop inserts at 4
        // giving "1234,567", and the remainder step gives "1,234,567".
        StringBuilder builder = new StringBuilder(originValue);

        int length = originValue.length();
        int count = length / 3;
        int remainder = length % 3;
        for (int i = count - 1; i > 0; i--) {
            builder.insert(i * 3 + remainder, ",");
        }

        if (remainder > 0) {
            builder.insert(remainder, ",");
        }

        return builder.toString();
    }

    public static String delimitCollection(Collection<String> strings) {
        StringBuilder builder = new StringBuilder();
        for(String stringInfo: strings) {
            builder.append(",");
            builder.append(stringInfo);
        }

        if (builder.length() > 0) {
            // Every element was preceded by a comma, so dropping the first character leaves them
            // comma-joined.
            return builder.toString().substring(1);
        } else {
            return "";
        }
    }

    /**
     *
     * @param duration 動画の再生時間(ミリ秒)
     * @return 00:00の形にパースされた再生時間
     */
    public static String parseVideoDuration(Long duration) {
        // Only whole seconds are kept: 125000 ms gives min 2 and sec 5, producing "2:05 " with a
        // trailing space, and minutes are not wrapped into hours.
        final int min = (int) (duration / 1000) / 60;
        final int sec = (int) (duration / 1000) % 60;
        return String.valueOf(min) + String.format(":%02d ",sec);
    }
}
