/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.upstream), which no Maven registry
 * serves. No media is streamed, so there is no bandwidth to measure.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter {
}
