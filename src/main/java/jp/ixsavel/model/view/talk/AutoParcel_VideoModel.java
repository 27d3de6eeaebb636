/*
 * Immutable value implementation of VideoModel: eleven fields covering the post identity, the
 * frame size, four URLs and a save flag. The constructor rejects a null talkId or any null URL.
 * writeToParcel writes the fields positionally and the private Parcel constructor reads them back
 * in the same order. Unlike ImageModel, height and width come before the strings here, so code
 * that shares logic between the two models must not assume one argument order.
 */
package jp.ixsavel.model.view.talk;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoParcel_VideoModel extends VideoModel {

    public static final Parcelable.Creator<AutoParcel_VideoModel> CREATOR = new Parcelable.Creator<AutoParcel_VideoModel>() {
        @Override
        public AutoParcel_VideoModel createFromParcel(Parcel in) {
            return new AutoParcel_VideoModel(in);
        }

        @Override
        public AutoParcel_VideoModel[] newArray(int size) {
            return new AutoParcel_VideoModel[size];
        }
    };

    /**
     * Given to readValue so any value read back resolves its class through this app's loader.
     */
    private static final ClassLoader CL = AutoParcel_VideoModel.class.getClassLoader();

    private final String talkId;
    private final int postId;
    private final int postType;
    private final int sourcePostType;
    private final int height;
    private final int width;
    private final String thumbnailUrl;
    private final String movieUrlHls;
    private final String movieUrlHq;
    private final String movieUrlNormal;
    private final boolean canSave;

    /**
     * Package-private; VideoModel.create is the public entry. talkId, thumbnailUrl, movieUrlHls,
     * movieUrlHq and movieUrlNormal each throw NullPointerException when null, but an empty string
     * passes. The ints and canSave are stored unchecked.
     */
    AutoParcel_VideoModel(
            String talkId,
            int postId,
            int postType,
            int sourcePostType,
            int height,
            int width,
            String thumbnailUrl,
            String movieUrlHls,
            String movieUrlHq,
            String movieUrlNormal,
            boolean canSave) {
        if (talkId == null) {
            throw new NullPointerException("Null talkId");
        }
        this.talkId = talkId;
        this.postId = postId;
        this.postType = postType;
        this.sourcePostType = sourcePostType;
        this.height = height;
        this.width = width;
        if (thumbnailUrl == null) {
            throw new NullPointerException("Null thumbnailUrl");
        }
        this.thumbnailUrl = thumbnailUrl;
        if (movieUrlHls == null) {
            throw new NullPointerException("Null movieUrlHls");
        }
        this.movieUrlHls = movieUrlHls;
        if (movieUrlHq == null) {
            throw new NullPointerException("Null movieUrlHq");
        }
        this.movieUrlHq = movieUrlHq;
        if (movieUrlNormal == null) {
            throw new NullPointerException("Null movieUrlNormal");
        }
        this.movieUrlNormal = movieUrlNormal;
        this.canSave = canSave;
    }

    @Override public String talkId() {
        return talkId;
    }

    @Override public int postId() {
        return postId;
    }

    @Override public int postType() {
        return postType;
    }

    @Override public int sourcePostType() {
        return sourcePostType;
    }

    @Override public int height() {
        return height;
    }

    @Override public int width() {
        return width;
    }

    @Override public String thumbnailUrl() {
        return thumbnailUrl;
    }

    @Override public String movieUrlHls() {
        return movieUrlHls;
    }

    @Override public String movieUrlHq() {
        return movieUrlHq;
    }

    @Override public String movieUrlNormal() {
        return movieUrlNormal;
    }

    @Override public boolean canSave() {
        return canSave;
    }

    @Override public String toString() {
        return "VideoModel{"
                + "talkId=" + talkId + ", "
                + "postId=" + postId + ", "
                + "postType=" + postType + ", "
                + "sourcePostType=" + sourcePostType + ", "
                + "height=" + height + ", "
                + "width=" + width + ", "
                + "thumbnailUrl=" + thumbnailUrl + ", "
                + "movieUrlHls=" + movieUrlHls + ", "
                + "movieUrlHq=" + movieUrlHq + ", "
                + "movieUrlNormal=" + movieUrlNormal + ", "
                + "canSave=" + canSave
                + "}";
    }

    /**
     * Equality holds against any VideoModel with the same eleven values, read through its
     * accessors; the four URL strings are compared with equals.
     */
    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof VideoModel) {
            VideoModel that = (VideoModel) o;
            return talkId.equals(that.talkId())
                    && postId == that.postId()
                    && postType == that.postType()
                    && sourcePostType == that.sourcePostType()
                    && height == that.height()
                    && width == that.width()
                    && thumbnailUrl.equals(that.thumbnailUrl())
                    && movieUrlHls.equals(that.movieUrlHls())
                    && movieUrlHq.equals(that.movieUrlHq())
                    && movieUrlNormal.equals(that.movieUrlNormal())
                    && canSave == that.canSave();
        }
        return false;
    }

    /**
     * Folds the fields in declaration order: multiply h by 1000003, then XOR in the field's hash,
     * starting from h = 1. The boolean contributes 1231 or 1237, and ints such as height and width
     * are XORed raw.
     */
    @Override public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= talkId.hashCode();
        h *= 1000003;
        h ^= postId;
        h *= 1000003;
        h ^= postType;
        h *= 1000003;
        h ^= sourcePostType;
        h *= 1000003;
        h ^= height;
        h *= 1000003;
        h ^= width;
        h *= 1000003;
        h ^= thumbnailUrl.hashCode();
        h *= 1000003;
        h ^= movieUrlHls.hashCode();
        h *= 1000003;
        h ^= movieUrlHq.hashCode();
        h *= 1000003;
        h ^= movieUrlNormal.hashCode();
        h *= 1000003;
        h ^= canSave ? 1231 : 1237;
        return h;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The eleven writes must stay in constructor order, because the private Parcel constructor
     * reads them positionally; ints and the boolean are boxed by writeValue.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(talkId());
        dest.writeValue(postId());
        dest.writeValue(postType());
        dest.writeValue(sourcePostType());
        dest.writeValue(height());
        dest.writeValue(width());
        dest.writeValue(thumbnailUrl());
        dest.writeValue(movieUrlHls());
        dest.writeValue(movieUrlHq());
        dest.writeValue(movieUrlNormal());
        dest.writeValue(canSave());
    }

    /**
     * Five int reads follow the first string, matching postId, postType, sourcePostType, height
     * and width; a null or mismatched value fails at the unboxing cast before any check runs.
     */
    private AutoParcel_VideoModel(Parcel in) {
        this(
            (String) in.readValue(CL),
            (int) in.readValue(CL),
            (int) in.readValue(CL),
            (int) in.readValue(CL),
            (int) in.readValue(CL),
            (int) in.readValue(CL),
            (String) in.readValue(CL),
            (String) in.readValue(CL),
            (String) in.readValue(CL),
            (String) in.readValue(CL),
            (boolean) in.readValue(CL));
    }
}
