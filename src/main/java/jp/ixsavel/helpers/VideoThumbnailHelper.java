/*
 * Opens one video with MediaMetadataRetriever, reads its rotation once, and grabs frames at
 * millisecond times. It can write a frame as a JPEG into the cache directory and return a file
 * Uri. The width and height getters report the frame most recently grabbed or written, and
 * release() must be called when the retriever is no longer needed.
 */
package jp.ixsavel.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoThumbnailHelper {

    private final MediaMetadataRetriever mMediaMetadataRetriever = new MediaMetadataRetriever();
    private final Context mContext;
    private final int mVideoOrientation;
    /**
     * Last frame grabbed or written; getWidth and getHeight return 0 while it is null.
     */
    private Bitmap mCurrentThumbnail;

    public VideoThumbnailHelper(Context context, Uri videoUri) {
        mContext = context;

        mMediaMetadataRetriever.setDataSource(mContext, videoUri);
        // extract the video container's original orientation if available for sdk >= 17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The rotation value is parsed directly from the metadata; a missing value counts
            // as 0.
            String rotation = mMediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            mVideoOrientation = rotation == null ? 0 : Integer.valueOf(rotation);
        } else {
            mVideoOrientation = 0;
        }

        // Grabs the first frame so the size getters have a value right after construction.
        getVideoThumbnail(0);
    }

    public int getHeight() {
        return mCurrentThumbnail == null ? 0 : mCurrentThumbnail.getHeight();
    }

    public int getWidth() {
        return mCurrentThumbnail == null ? 0 : mCurrentThumbnail.getWidth();
    }

    public int getOrientation() {
        return mVideoOrientation;
    }

    public void release() {
        try {
            mMediaMetadataRetriever.release();
        } catch (java.io.IOException e) {
            Log.e("video", e.toString());
        }
    }

    /**
     * Writes at JPEG quality 100 to "<millis>.jpg", so two calls in the same millisecond use the
     * same file. The Uri is returned even when the write throws, and only a successful write
     * updates the current thumbnail.
     */
    public Uri createThumbnailUri(Bitmap thumbnail) {
        if (thumbnail == null) {
            return null;
        }

        File file = new File(mContext.getCacheDir(), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
            mCurrentThumbnail = thumbnail;
        } catch (IOException e) {
            Log.e("video", e.toString());
        }

        return Uri.fromFile(file);
    }

    /**
     * Converts milliseconds to the microseconds getFrameAtTime expects: 1500 ms becomes 1,500,000
     * µs. A null frame clears the current thumbnail. A RuntimeException returns null and keeps the
     * previous one.
     */
    public Bitmap getVideoThumbnail(long timeMS) {
        Bitmap bitmap = null;
        try {
            bitmap = mMediaMetadataRetriever.getFrameAtTime(timeMS * 1000);
            mCurrentThumbnail = bitmap;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
