/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.core), which no Maven registry
 * serves: an answer and the HTTP response it came with (null when no request was made).
 */
package com.twitter.sdk.android.core;

import retrofit.client.Response;

public class Result<T> {

    public final T data;
    public final Response response;

    public Result(T data, Response response) {
        this.data = data;
        this.response = response;
    }
}
