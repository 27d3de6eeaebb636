/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.util), which no Maven registry
 * serves. singleLoad loads and parses the manifest on a worker thread and answers on the given
 * looper; any failure, as with the real loader, arrives as an IOException.
 */
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final DefaultUriDataSource dataSource;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, DefaultUriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.dataSource = uriDataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream input = dataSource.open(Uri.parse(manifestUri));
                    final T manifest;
                    try {
                        manifest = parser.parse(manifestUri, input);
                    } finally {
                        input.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (Exception e) {
                    final IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(error);
                        }
                    });
                }
            }
        }, "ManifestFetcher").start();
    }
}
