/*
 * Stand-in for simplecropview (com.isseiaoki.simplecropview.callback), which no Maven registry
 * serves.
 */
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri outputUri);

    void onError();
}
