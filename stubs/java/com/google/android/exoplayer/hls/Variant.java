/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.hls), which no Maven registry serves:
 * one variant of a master playlist; url is as written there, relative to the playlist.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;

public final class Variant implements FormatWrapper {

    public final String url;
    public final Format format;

    Variant(String url, Format format) {
        this.url = url;
        this.format = format;
    }

    @Override
    public Format getFormat() {
        return format;
    }
}
