/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.hls), which no Maven registry serves:
 * an HLS source that only finds the stream's length through its chunk source. A failed playlist
 * load is reported to onLoadError.
 */
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;

public final class HlsSampleSource implements SampleSource {

    public interface EventListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
                           int mediaStartTimeMs, int mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                             int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs,
                             long loadDurationMs);

        void onLoadCanceled(int sourceId, long bytesLoaded);

        void onLoadError(int sourceId, IOException e);

        void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs);

        void onDownstreamFormatChanged(int sourceId, Format format, int trigger, int mediaTimeMs);
    }

    private final HlsChunkSource chunkSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;

    public HlsSampleSource(HlsChunkSource chunkSource, boolean switchingVariantsEnabled,
                           int downstreamRendererCount, int bufferSizeContribution, long bufferDurationMs,
                           Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public long readDurationMs() throws IOException {
        try {
            return chunkSource.readDurationMs();
        } catch (final IOException e) {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(eventSourceId, e);
                    }
                });
            }
            throw e;
        }
    }
}
