/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.tweetui), which no Maven registry
 * serves: a source of timeline pages.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

public interface Timeline<T> {

    void next(Long minPosition, Callback<TimelineResult<T>> cb);

    void previous(Long maxPosition, Callback<TimelineResult<T>> cb);
}
