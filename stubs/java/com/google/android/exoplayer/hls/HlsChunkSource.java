/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.hls), which no Maven registry serves.
 * No chunks are loaded. For a master playlist it loads the media playlist of the first selected
 * variant, to know the stream's length.
 */
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

public class HlsChunkSource {

    private final DefaultUriDataSource dataSource;
    private final HlsPlaylist playlist;
    private final int[] variantIndices;

    public HlsChunkSource(DefaultUriDataSource dataSource, String playlistUrl, HlsPlaylist playlist,
                          DefaultBandwidthMeter bandwidthMeter, int[] variantIndices, int mode,
                          AudioCapabilities audioCapabilities) {
        this.dataSource = dataSource;
        this.playlist = playlist;
        this.variantIndices = variantIndices;
    }

    long readDurationMs() throws IOException {
        HlsPlaylist mediaPlaylist = playlist;
        if (playlist instanceof HlsMasterPlaylist) {
            List<Variant> variants = ((HlsMasterPlaylist) playlist).variants;
            int index = variantIndices != null && variantIndices.length > 0 ? variantIndices[0] : 0;
            String url;
            try {
                url = URI.create(playlist.baseUri).resolve(variants.get(index).url).toString();
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            InputStream input = dataSource.open(Uri.parse(url));
            try {
                mediaPlaylist = new HlsPlaylistParser().parse(url, input);
            } finally {
                input.close();
            }
        }
        if (!(mediaPlaylist instanceof HlsMediaPlaylist)) {
            throw new IOException("Variant is not a media playlist");
        }
        HlsMediaPlaylist media = (HlsMediaPlaylist) mediaPlaylist;
        return media.live ? ExoPlayer.UNKNOWN_TIME : media.durationUs / 1000;
    }
}
