/*
 * Image span that stores the image Uri and, optionally, a video Uri. Passing a non-null videoUri
 * is the only thing that marks the span as a video.
 */
package jp.ixsavel.text.style;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.style.ImageSpan;

public class PhotoSpan extends ImageSpan {
    private Uri mUri;
    private boolean isVideo = false;
    @Nullable
    private Uri mVideoUri;

    public PhotoSpan(Uri uri, Drawable drawable,@Nullable Uri videoUri) {
        super(drawable);
        this.mUri = uri;
        if (videoUri != null) {
            this.mVideoUri = videoUri;
            isVideo = true;
        }
    }

    public boolean isVideo() {
        return isVideo;
    }

    public Uri getUri() {
        return mUri;
    }

    @Nullable
    public Uri getVideoUri() {
        // Returns null for photo spans, since isVideo and mVideoUri are set together only in the
        // constructor.
        return isVideo ? mVideoUri : null;
    }
}
