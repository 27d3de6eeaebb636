/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.extractor), which no Maven registry
 * serves: a source for one media file, read through the extractor only for its duration.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorSampleSource implements SampleSource {

    private final Uri uri;
    private final DefaultUriDataSource dataSource;
    private final Extractor extractor;

    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, Extractor extractor,
                                 int downstreamRendererCount, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.extractor = extractor;
    }

    @Override
    public long readDurationMs() throws IOException {
        InputStream input = dataSource.open(uri);
        try {
            return extractor.readDurationMs(input);
        } finally {
            input.close();
        }
    }
}
