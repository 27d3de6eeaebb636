/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.extractor), which no Maven registry
 * serves. An extractor here only finds the media's duration in its container.
 */
package com.google.android.exoplayer.extractor;

import java.io.IOException;
import java.io.InputStream;

public interface Extractor {

    /** Returns the duration in milliseconds, or ExoPlayer.UNKNOWN_TIME. */
    long readDurationMs(InputStream input) throws IOException;
}
