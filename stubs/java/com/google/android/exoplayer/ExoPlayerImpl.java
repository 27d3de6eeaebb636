/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer), which no Maven registry serves:
 * the player behind ExoPlayer.Factory. prepare reads the media's duration on a worker thread;
 * after that the position runs on the clock while playing, and the player ends at the duration.
 * Listeners are called on the thread that created the player, as with the real one.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private final int rendererCount;
    private final Handler handler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            anchorRealtimeMs = SystemClock.elapsedRealtime();
            setState(STATE_ENDED);
        }
    };

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    /** Position at anchorRealtimeMs; while playing, the position moves on from there. */
    private long positionMs;
    private long anchorRealtimeMs;
    /** Counts prepare/stop calls, so a late duration from an earlier prepare is dropped. */
    private int preparation;
    private boolean released;

    ExoPlayerImpl(int rendererCount) {
        this.rendererCount = rendererCount;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        if (renderers.length != rendererCount) {
            throw new IllegalArgumentException("Expected " + rendererCount + " renderers, got " + renderers.length);
        }
        final int id = ++preparation;
        setState(STATE_PREPARING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long duration = UNKNOWN_TIME;
                SampleSource read = null;
                try {
                    for (TrackRenderer renderer : renderers) {
                        if (renderer.source != read) {
                            read = renderer.source;
                            duration = Math.max(duration, read.readDurationMs());
                        }
                    }
                    final long result = duration;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrepared(id, renderers, result);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onError(id, new ExoPlaybackException(e));
                        }
                    });
                }
            }
        }, "ExoPlayer:Prepare").start();
    }

    private void onPrepared(int id, TrackRenderer[] renderers, long duration) {
        if (released || id != preparation) {
            return;
        }
        durationMs = duration;
        if (durationMs != UNKNOWN_TIME && positionMs > durationMs) {
            positionMs = durationMs;
        }
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        for (TrackRenderer renderer : renderers) {
            renderer.onReady();
        }
        setState(STATE_READY);
    }

    private void onError(int id, ExoPlaybackException error) {
        if (released || id != preparation) {
            return;
        }
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            holdPosition();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public void seekTo(long positionMs) {
        holdPosition();
        this.positionMs = Math.max(0, durationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, durationMs));
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    @Override
    public void stop() {
        holdPosition();
        preparation++;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        holdPosition();
        preparation++;
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        state = STATE_IDLE;
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            for (Listener listener : listeners) {
                listener.onPlayerError(e);
            }
        }
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!playWhenReady || state != STATE_READY) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - anchorRealtimeMs;
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    /** Fixes the running position, so it moves on from now. */
    private void holdPosition() {
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, newState);
            }
        }
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (playWhenReady && state == STATE_READY && durationMs != UNKNOWN_TIME && !released) {
            handler.postDelayed(endOfMedia, Math.max(0, durationMs - positionMs));
        }
    }
}
