/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer), which no Maven registry serves:
 * the SurfaceView that layouts name for video output.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
