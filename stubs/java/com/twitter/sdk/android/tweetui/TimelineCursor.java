/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.tweetui), which no Maven registry
 * serves: the smallest and largest id of a timeline page (null for an empty page).
 */
package com.twitter.sdk.android.tweetui;

public class TimelineCursor {

    public final Long minPosition;
    public final Long maxPosition;

    public TimelineCursor(Long minPosition, Long maxPosition) {
        this.minPosition = minPosition;
        this.maxPosition = maxPosition;
    }
}
