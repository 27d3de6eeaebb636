/*
 * Abstract VideoModel value type. Its create factory forwards all eleven arguments, in the same
 * order, to AutoParcel_VideoModel, which rejects a null talkId or URL and handles equality,
 * hashing and parceling. Code reading a VideoModel uses only the accessors declared here.
 */
package jp.ixsavel.model.view.talk;

import android.os.Parcelable;

public abstract class VideoModel implements Parcelable {
    public static VideoModel create(String talkId, int postId, int postType, int sourcePostType, int height, int width, String thumbnailUrl, String movieUrlHls, String movieUrlHq, String movieUrlNormal, boolean canSave) {
        return new AutoParcel_VideoModel(talkId, postId, postType, sourcePostType, height, width, thumbnailUrl, movieUrlHls, movieUrlHq, movieUrlNormal, canSave);
    }

    public abstract String talkId();
    public abstract int postId();
    public abstract int postType();
    public abstract int sourcePostType();
    public abstract int height();
    public abstract int width();
    public abstract String thumbnailUrl();
    public abstract String movieUrlHls();
    public abstract String movieUrlHq();
    public abstract String movieUrlNormal();
    public abstract boolean canSave();
}
