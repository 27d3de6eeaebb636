/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.core), which no Maven registry
 * serves: the kit's callback, which wraps a Retrofit 1 answer into a Result.
 */
package com.twitter.sdk.android.core;

import retrofit.client.Response;

public abstract class Callback<T> {

    public final void success(T t, Response response) {
        success(new Result<>(t, response));
    }

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
