/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer), which no Maven registry serves:
 * the audio renderer. It plays no sound.
 */
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source, null, null);
    }
}
