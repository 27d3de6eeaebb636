package jp.ixsavel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;

public class AddressBookUtil {

    private static final String TAG = "AddressBookUtil";

    private static final String KEY_LAST_UPLOAD_TIME = TAG + ".upload.time";
    private static final String KEY_REGISTER_UPLOAD = TAG + ".register.upload";

    /**
     * アドレス帳の全てPhoneNumberの取得
     *
     * @return 日本のTELのみ
     */
    public static String getAllPhoneNumberCommaDelimited(Context context, String removeNumber) {
        // Only phone-type rows are selected, minus rows whose stored number text equals
        // removeNumber. The match is on the raw stored text, so the same number written in another
        // format is still returned.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? and " + ContactsContract.CommonDataKinds.Phone.NUMBER + " <> ?",
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, removeNumber},
                null);

        ArrayList<String> numberList = new ArrayList<>();
        // All numbers are read first so the cursor is closed before any normalizing or filtering
        // runs.
        while (cursor.moveToNext()) {
            String tel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            numberList.add(tel);
        }
        cursor.close();

        StringBuilder sb = new StringBuilder();
        for (String number : numberList) {
            String normalizedNumber = normalizePhoneNumber(number);
            // Only normalized 11-digit 090/080 numbers are kept. Each is followed by a comma, e.g.
            // "09012345678,08011112222,", and the result is "" when nothing matches.
            if (!TextUtils.isEmpty(normalizedNumber) && isCorrectPhoneNumber(normalizedNumber)) {
                sb.append(normalizedNumber).append(",");
            }
        }

        return sb.toString();
    }

    /**
     * 電話番号をNanagoGoフォーマットに修正
     * +81- を 0 に置き換え、ハイフンを取り除く
     */
    public static String normalizePhoneNumber(String number) {
        // Example: "+81-90-1234-5678" becomes "090-1234-5678" here and "09012345678" after the
        // hyphens go. A "+81" with no hyphen after it is left unchanged.
        if (number.startsWith("+81-")) {
            number = number.replace("+81-", "0");
        }

        if (number.contains("-")) {
            StringBuilder stringBuilder = new StringBuilder();
            // Only hyphens are removed. Spaces or parentheses stay in the number, which then fails
            // the 11-character check.
            String[] splittedText = number.split("-");
            for (String text : splittedText) {
                stringBuilder.append(text);
                number = stringBuilder.toString();
            }
        }

        return number;
    }

    /**
     * 正しい日本のTELかどうかの判断
     *
     * @param number 電話番号
     * @return 090, 080のような11桁のケータイのみ
     */
    public static boolean isCorrectPhoneNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            // The number must be exactly 11 characters and start with 090 or 080, so any other
            // prefix is rejected.
            return number.length() == 11 && (number.startsWith("090") | number.startsWith("080"));
        }

        return false;
    }

    /**
     * アップロード時間の取得
     */
    public static long loadLastUploadTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Returns 0 when no upload time has been saved yet.
        return pref.getLong(KEY_LAST_UPLOAD_TIME, 0);
    }

    /**
     * アップロード時間の保存
     */
    public static void saveLastUpdateTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // apply() writes in the background. This uses the same file and key that
        // loadLastUploadTime reads.
        pref.edit().putLong(KEY_LAST_UPLOAD_TIME, time).apply();
    }

    /**
     * 登録時の連絡先アップロード完了判定
     */
    public static boolean loadRegisterUpload(Context context) {
        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Stays false until saveUpload(context, true) has been called.
        return pref.getBoolean(KEY_REGISTER_UPLOAD, false);
    }

    /**
     * 登録時の連絡先アップロード完了保存
     */
    public static void saveUpload(Context context, boolean upload) {
        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        pref.edit().putBoolean(KEY_REGISTER_UPLOAD, upload).apply();
    }
}
