/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer), which no Maven registry serves.
 * No decoders are queried, so this exception is never thrown here.
 */
package com.google.android.exoplayer;

public final class MediaCodecUtil {

    public static class DecoderQueryException extends Exception {
    }

    private MediaCodecUtil() {
    }
}
