/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.audio), which no Maven registry
 * serves. Nothing is decoded or passed through, so the capabilities carry nothing here.
 */
package com.google.android.exoplayer.audio;

public final class AudioCapabilities {

    AudioCapabilities() {
    }
}
