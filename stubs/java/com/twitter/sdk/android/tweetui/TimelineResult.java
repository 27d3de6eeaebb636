/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.tweetui), which no Maven registry
 * serves: one timeline page.
 */
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {

    public final TimelineCursor timelineCursor;
    public final List<T> items;

    public TimelineResult(TimelineCursor timelineCursor, List<T> items) {
        this.timelineCursor = timelineCursor;
        this.items = items;
    }
}
