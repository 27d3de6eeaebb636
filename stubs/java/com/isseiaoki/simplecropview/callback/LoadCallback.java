/*
 * Stand-in for simplecropview (com.isseiaoki.simplecropview.callback), which no Maven registry
 * serves.
 */
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError();
}
