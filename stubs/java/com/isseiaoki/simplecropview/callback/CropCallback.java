/*
 * Stand-in for simplecropview (com.isseiaoki.simplecropview.callback), which no Maven registry
 * serves.
 */
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError();
}
