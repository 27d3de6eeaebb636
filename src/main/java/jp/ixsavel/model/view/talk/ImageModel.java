/*
 * Abstract ImageModel value type built through create, which passes all nine arguments unchanged
 * and in the same order to AutoParcel_ImageModel, whose constructor rejects null strings.
 */
package jp.ixsavel.model.view.talk;

import android.os.Parcelable;

public abstract class ImageModel implements Parcelable {
    public static ImageModel create(String talkId, int postId, int postType, int sourcePostType, String image, String thumbnail, int height, int width, boolean canSave) {
        return new AutoParcel_ImageModel(talkId, postId, postType, sourcePostType, image, thumbnail, height, width, canSave);
    }

    public abstract String talkId();
    public abstract int postId();
    public abstract int postType();
    public abstract int sourcePostType();
    public abstract String image();
    public abstract String thumbnail();
    public abstract int height();
    public abstract int width();
    public abstract boolean canSave();
}
