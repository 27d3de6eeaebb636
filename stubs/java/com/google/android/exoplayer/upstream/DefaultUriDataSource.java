/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.upstream), which no Maven registry
 * serves. Opens a URI as a stream: http(s) with the user agent, a plain path or file://, and
 * anything else through the ContentResolver.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource {

    private static final int TIMEOUT_MS = 8000;

    private final Context context;
    private final String userAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent) {
        this(context, userAgent);
    }

    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            return connection.getInputStream();
        }
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return input;
    }
}
