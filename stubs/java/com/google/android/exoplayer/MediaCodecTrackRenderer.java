/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer), which no Maven registry serves.
 * No MediaCodec is opened; once the player is prepared the renderer tells its listener that it
 * is ready (onDecoderInitialized, with no decoder name), as the real one does when its decoder
 * starts.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    MediaCodecTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        super(source);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    void onReady() {
        if (eventHandler == null || eventListener == null) {
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onDecoderInitialized(null, now, 0);
            }
        });
    }
}
