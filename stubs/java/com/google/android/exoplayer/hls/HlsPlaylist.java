/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.hls), which no Maven registry serves:
 * a parsed HLS playlist and the URL it was loaded from.
 */
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist {

    public final String baseUri;

    HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
