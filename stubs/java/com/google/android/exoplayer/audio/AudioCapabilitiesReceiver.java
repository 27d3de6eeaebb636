/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.audio), which no Maven registry
 * serves. As with the real receiver, the listener gets the current capabilities as soon as it is
 * registered; HDMI plug changes are not watched.
 */
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Listener listener;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.listener = listener;
    }

    public void register() {
        listener.onAudioCapabilitiesChanged(new AudioCapabilities());
    }

    /** Nothing was registered with the system, so there is nothing to undo. */
    public void unregister() {
    }
}
