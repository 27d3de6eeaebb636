/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer), which no Maven registry serves:
 * the error a player reports to its listeners.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
