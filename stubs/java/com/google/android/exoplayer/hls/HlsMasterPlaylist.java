/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.hls), which no Maven registry serves:
 * a playlist that lists the stream's variants.
 */
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    public final List<Variant> variants;

    HlsMasterPlaylist(String baseUri, List<Variant> variants) {
        super(baseUri);
        this.variants = variants;
    }
}
