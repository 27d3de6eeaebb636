/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.upstream), which no Maven registry
 * serves: only the parser type that loaders take.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class UriLoadable {

    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    private UriLoadable() {
    }
}
