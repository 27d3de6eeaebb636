/*
 * Stand-in for GrowthPush (com.growthpush.handler), which no Maven registry serves: what a push
 * handed to GrowthPush.getInstance().getReceiveHandler() is given to.
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiveHandler {

    public abstract void onReceive(Context context, Intent intent);
}
