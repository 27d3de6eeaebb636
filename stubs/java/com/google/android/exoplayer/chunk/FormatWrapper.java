/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.chunk), which no Maven registry
 * serves.
 */
package com.google.android.exoplayer.chunk;

public interface FormatWrapper {

    Format getFormat();
}
