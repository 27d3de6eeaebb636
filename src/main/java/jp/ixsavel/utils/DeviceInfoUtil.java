package jp.ixsavel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class DeviceInfoUtil {

    public static final int CARRIER_ID_UNKNOWN  = 0;
    public static final int CARRIER_ID_DOCOMO   = 1;
    public static final int CARRIER_ID_SOFTBANK = 2;
    public static final int CARRIER_ID_AU       = 3;

    private static final int REQUEST_PHONE_STATE = 0;

    private DeviceInfoUtil() {
        // unused constructor
    }

    /**
     * キャリアIDを取得する
     *
     * @param context
     */
    public static int getCarrier(final Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // phoneTypeが「CDMA」の場合は、auとみなす
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            return CARRIER_ID_AU;
        }

        final String simOperator = telephonyManager.getSimOperator();
        // The operator string must be exactly 5 characters, 3 for MCC and 2 for MNC; longer
        // operator codes fall through as unknown.
        if (TextUtils.isEmpty(simOperator) || simOperator.length() != 5) {
            return CARRIER_ID_UNKNOWN;
        }

        final String mcc = simOperator.substring(0, 3);
        final String mnc = simOperator.substring(3, 5);

        // Only MCC 440 is mapped; any other country code is unknown.
        if (!mcc.equals("440")) {
            return CARRIER_ID_UNKNOWN;
        }

        // For example, 44010 splits into 440 and 10 and yields CARRIER_ID_DOCOMO; an unlisted MNC
        // returns unknown.
        switch (mnc) {
            case "10":
                return CARRIER_ID_DOCOMO;

            case "20":
                return CARRIER_ID_SOFTBANK;

            case "70":
                return CARRIER_ID_AU;
        }

        return CARRIER_ID_UNKNOWN;
    }

    @Nullable
    public static String getPhoneNumber(Context context) {
        // Without the permission, returns an empty string. From an Activity it first requests
        // READ_PHONE_STATE with request code REQUEST_PHONE_STATE, but only while the stored flag
        // shows no earlier request, and then sets that flag, so later calls never ask again.
        // Non-Activity contexts just get the empty string.
        if (CommonUtils.isAndroid6Above()) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
              != PackageManager.PERMISSION_GRANTED) {
                if (context instanceof Activity) {
                    // Check User visit first time or not
                    if (!AppSettingUtil.loadPhonePermission(context)) {
                        ((Activity) context).requestPermissions(
                          new String[]{Manifest.permission.READ_PHONE_STATE},
                          REQUEST_PHONE_STATE);
                    }
                    // Save as already visit
                    AppSettingUtil.savePhonePermission(context, true);
                }
                return "";
            } else {
                final TelephonyManager telephonyManager = (TelephonyManager) context
                  .getSystemService(Context.TELEPHONY_SERVICE);
                // getLine1Number can return null, hence @Nullable.
                return telephonyManager.getLine1Number();
            }
        } else {
            final TelephonyManager telephonyManager = (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getLine1Number();
        }
    }
}
