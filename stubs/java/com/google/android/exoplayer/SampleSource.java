/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer), which no Maven registry serves.
 * The plain player takes only one thing from a source: how long the media is.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    /**
     * Reads the media's duration in milliseconds, or ExoPlayer.UNKNOWN_TIME (a live stream).
     * Blocks; the player calls it on a worker thread.
     */
    long readDurationMs() throws IOException;
}
