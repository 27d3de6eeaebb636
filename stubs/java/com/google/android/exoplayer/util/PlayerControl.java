/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.util), which no Maven registry
 * serves: start/pause/duration over an ExoPlayer, as the real PlayerControl maps them.
 */
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {

    private final ExoPlayer exoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    public int getDuration() {
        long duration = exoPlayer.getDuration();
        return duration == ExoPlayer.UNKNOWN_TIME ? 0 : (int) duration;
    }
}
