/*
 * Wraps a single ExoPlayer together with a PlayerControl, and exposes playback calls that do
 * nothing without a player. Each create overload builds a player only if none exists, and release
 * stops it and clears both fields so a later create builds a fresh one. The wrapper listens to its
 * own player and seeks back to zero when playback ends.
 */
package jp.ixsavel.view.component.video;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.util.PlayerControl;

import jp.ixsavel.utils.LogUtil;

public class Player implements ExoPlayer.Listener {
    @Nullable
    private ExoPlayer mExoPlayer;
    public PlayerControl mPlayerControl;

    public void create(@NonNull Context context, @NonNull Uri videoUrl, @NonNull Surface surface, long startingPosition) {
        // The player is built only when none exists, so repeated create calls reuse the current
        // player.
        if (mExoPlayer == null) {
            mExoPlayer = ExoPlayerFactory.newInstance(context, videoUrl, startingPosition, surface);
        }
        // The factory returns null when the URI cannot be turned into a path, and then this
        // overload stops before adding the listener.
        if (mExoPlayer == null) return;
        mExoPlayer.addListener(this);
        createPlayerControl();
    }

    public void create(@NonNull Context mContext, @NonNull String path, @NonNull Surface surface, long startingPosition) {
        if (mExoPlayer == null) {
            mExoPlayer = ExoPlayerFactory.newInstance(mContext, path, startingPosition, surface);
        }

        mExoPlayer.addListener(this);
        createPlayerControl();
    }

    public void create(@NonNull MediaCodecVideoTrackRenderer videoRenderer,
                       @NonNull MediaCodecAudioTrackRenderer audioRenderer,
                       @NonNull Surface surface) {
        if (mExoPlayer == null) {
            mExoPlayer = ExoPlayerFactory.newInstance(videoRenderer, audioRenderer, surface);
        }

        mExoPlayer.addListener(this);
        createPlayerControl();
    }

    private void createPlayerControl() {
        if (mExoPlayer == null) return;
        // Rebuilt on every create, always bound to the current player.
        mPlayerControl = new PlayerControl(mExoPlayer);
    }

    public void start() {
        // start and pause go through PlayerControl, so they do nothing before create or after
        // release.
        if (mPlayerControl == null) return;
        mPlayerControl.start();
    }

    public void prepare() {
        if (mExoPlayer == null) return;
        // Requests playback and rewinds to 0, so a player created paused at some position starts
        // from the beginning instead.
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.seekTo(0);
    }

    public void pause() {
        if (mPlayerControl == null) return;
        mPlayerControl.pause();
    }

    public void seekTo(int position) {
        if (mExoPlayer == null) return;
        mExoPlayer.seekTo(position);
    }

    public int getDuration() {
        // Returns 0 when no player has been created or it was released.
        if (mPlayerControl == null) return 0;
        return mPlayerControl.getDuration();
    }

    public void release() {
        if (mExoPlayer == null) return;
        mExoPlayer.stop();
        mExoPlayer.release();
        // Clearing the references lets create build a new player and makes the control calls
        // no-ops.
        mExoPlayer = null;
        mPlayerControl = null;
    }

    public long getCurrentPosition() {
        // Position in milliseconds, or 0 without a player.
        if (mExoPlayer == null) return 0;
        return mExoPlayer.getCurrentPosition();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (mExoPlayer == null) return;
        // Only STATE_ENDED is handled. Seeking to 0 leaves playWhenReady unchanged, so a player
        // still set to play starts again from the beginning.
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                mExoPlayer.seekTo(0);
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Errors are only logged here, and the player is kept, not released.
        LogUtil.me(e);
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }
}
