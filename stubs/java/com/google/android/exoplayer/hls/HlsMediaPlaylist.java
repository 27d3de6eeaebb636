/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.hls), which no Maven registry serves:
 * a playlist of media segments; only its length is kept. Without #EXT-X-ENDLIST it is live.
 */
package com.google.android.exoplayer.hls;

public final class HlsMediaPlaylist extends HlsPlaylist {

    public final boolean live;
    public final long durationUs;

    HlsMediaPlaylist(String baseUri, boolean live, long durationUs) {
        super(baseUri);
        this.live = live;
        this.durationUs = durationUs;
    }
}
