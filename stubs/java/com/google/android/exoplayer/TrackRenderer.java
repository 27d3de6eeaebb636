/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer), which no Maven registry serves.
 * A renderer here renders nothing; it ties a sample source to the player.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    final SampleSource source;

    TrackRenderer(SampleSource source) {
        this.source = source;
    }

    /** Nothing is drawn, so messages such as the output surface need no handling. */
    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }

    /** Called on the player's thread once the player is prepared. */
    void onReady() {
    }
}
