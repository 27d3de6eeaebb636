/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.chunk), which no Maven registry
 * serves: a stream variant's format, with the size known from its playlist (-1 when not given).
 */
package com.google.android.exoplayer.chunk;

public class Format {

    public final int width;
    public final int height;

    public Format(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
