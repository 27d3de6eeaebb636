/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.hls), which no Maven registry serves.
 * Reads an M3U8 playlist: #EXT-X-STREAM-INF entries make a master playlist (with RESOLUTION when
 * given); otherwise the #EXTINF durations are summed into a media playlist.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        List<Variant> variants = new ArrayList<>();
        String streamInf = null;
        boolean live = true;
        long durationUs = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = line;
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                String seconds = line.substring(8, comma < 0 ? line.length() : comma).trim();
                try {
                    durationUs += (long) (Double.parseDouble(seconds) * 1000000);
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid #EXTINF: " + line, e);
                }
            } else if (line.equals("#EXT-X-ENDLIST")) {
                live = false;
            } else if (!line.startsWith("#") && streamInf != null) {
                Matcher resolution = RESOLUTION.matcher(streamInf);
                int width = -1;
                int height = -1;
                if (resolution.find()) {
                    width = Integer.parseInt(resolution.group(1));
                    height = Integer.parseInt(resolution.group(2));
                }
                variants.add(new Variant(line, new Format(width, height)));
                streamInf = null;
            }
        }
        if (!variants.isEmpty()) {
            return new HlsMasterPlaylist(connectionUrl, variants);
        }
        return new HlsMediaPlaylist(connectionUrl, live, durationUs);
    }
}
