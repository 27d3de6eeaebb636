/*
 * Stand-in for Growthbeat (com.growthbeat.utils), GrowthPush's core library, which no Maven
 * registry serves.
 */
package com.growthbeat.utils;

import android.os.Build;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
