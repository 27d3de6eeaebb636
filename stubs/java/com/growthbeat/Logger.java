/*
 * Stand-in for Growthbeat (com.growthbeat), GrowthPush's core library, which no Maven registry
 * serves: the SDK's logger, writing to logcat unless silenced.
 */
package com.growthbeat;

import android.util.Log;

public class Logger {

    private final String tag;
    private volatile boolean silent;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void info(String message) {
        if (!silent) {
            Log.i(tag, message);
        }
    }
}
