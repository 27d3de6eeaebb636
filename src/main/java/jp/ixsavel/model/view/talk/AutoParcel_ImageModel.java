/*
 * Immutable value implementation of ImageModel that rejects null strings, compares and hashes on
 * all nine fields, and round-trips through an Android Parcel. writeToParcel writes each field with
 * Parcel.writeValue in one fixed order. The private Parcel constructor reads them back in that
 * same order and passes them to the checking constructor, so copies built by CREATOR obey the same
 * null rules. Adding or reordering a field means changing the constructor, both parcel methods,
 * equals, hashCode and toString together.
 */
package jp.ixsavel.model.view.talk;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoParcel_ImageModel extends ImageModel {

    /**
     * Android uses this to rebuild instances from a Parcel; newArray only allocates an empty array
     * of the requested size.
     */
    public static final Parcelable.Creator<AutoParcel_ImageModel> CREATOR = new Parcelable.Creator<AutoParcel_ImageModel>() {
        @Override
        public AutoParcel_ImageModel createFromParcel(Parcel in) {
            return new AutoParcel_ImageModel(in);
        }

        @Override
        public AutoParcel_ImageModel[] newArray(int size) {
            return new AutoParcel_ImageModel[size];
        }
    };

    /**
     * Passed to every readValue call so any value that needs a class lookup resolves against this
     * app's classes.
     */
    private static final ClassLoader CL = AutoParcel_ImageModel.class.getClassLoader();

    private final String talkId;
    private final int postId;
    private final int postType;
    private final int sourcePostType;
    private final String image;
    private final String thumbnail;
    private final int height;
    private final int width;
    private final boolean canSave;

    /**
     * Package-private, so callers go through ImageModel.create. Only talkId, image and thumbnail
     * are null-checked, and a null one throws NullPointerException; the ints and the boolean
     * accept any value, including zero or negatives.
     */
    AutoParcel_ImageModel(
            String talkId,
            int postId,
            int postType,
            int sourcePostType,
            String image,
            String thumbnail,
            int height,
            int width,
            boolean canSave) {
        if (talkId == null) {
            throw new NullPointerException("Null talkId");
        }
        this.talkId = talkId;
        this.postId = postId;
        this.postType = postType;
        this.sourcePostType = sourcePostType;
        if (image == null) {
            throw new NullPointerException("Null image");
        }
        this.image = image;
        if (thumbnail == null) {
            throw new NullPointerException("Null thumbnail");
        }
        this.thumbnail = thumbnail;
        this.height = height;
        this.width = width;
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

    @Override public String image() {
        return image;
    }

    @Override public String thumbnail() {
        return thumbnail;
    }

    @Override public int height() {
        return height;
    }

    @Override public int width() {
        return width;
    }

    @Override public boolean canSave() {
        return canSave;
    }

    @Override public String toString() {
        return "ImageModel{"
                + "talkId=" + talkId + ", "
                + "postId=" + postId + ", "
                + "postType=" + postType + ", "
                + "sourcePostType=" + sourcePostType + ", "
                + "image=" + image + ", "
                + "thumbnail=" + thumbnail + ", "
                + "height=" + height + ", "
                + "width=" + width + ", "
                + "canSave=" + canSave
                + "}";
    }

    /**
     * Accepts any ImageModel, not only this class, and compares through the accessors, with equals
     * for strings and == for primitives, so two instances holding identical values are equal.
     */
    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ImageModel) {
            ImageModel that = (ImageModel) o;
            return talkId.equals(that.talkId())
                    && postId == that.postId()
                    && postType == that.postType()
                    && sourcePostType == that.sourcePostType()
                    && image.equals(that.image())
                    && thumbnail.equals(that.thumbnail())
                    && height == that.height()
                    && width == that.width()
                    && canSave == that.canSave();
        }
        return false;
    }

    /**
     * Each field is folded in declaration order by multiplying by 1000003 and then XORing in the
     * field's hash. Ints are XORed directly, and the boolean contributes 1231 for true or 1237 for
     * false. For example, the first step gives 1 * 1000003 = 1000003, which is then XORed with
     * talkId.hashCode(); later products wrap around in int arithmetic.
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
        h ^= image.hashCode();
        h *= 1000003;
        h ^= thumbnail.hashCode();
        h *= 1000003;
        h ^= height;
        h *= 1000003;
        h ^= width;
        h *= 1000003;
        h ^= canSave ? 1231 : 1237;
        return h;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * writeValue stores a type tag before each value, so the ints and the boolean go in boxed;
     * flags is unused. This order must match the reads in the private Parcel constructor.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(talkId());
        dest.writeValue(postId());
        dest.writeValue(postType());
        dest.writeValue(sourcePostType());
        dest.writeValue(image());
        dest.writeValue(thumbnail());
        dest.writeValue(height());
        dest.writeValue(width());
        dest.writeValue(canSave());
    }

    /**
     * Reads in exactly the order writeToParcel wrote; each cast unboxes the tagged value, so a
     * changed order fails with ClassCastException. Delegating to the main constructor reapplies
     * its null checks.
     */
    private AutoParcel_ImageModel(Parcel in) {
        this(
            (String) in.readValue(CL),
            (int) in.readValue(CL),
            (int) in.readValue(CL),
            (int) in.readValue(CL),
            (String) in.readValue(CL),
            (String) in.readValue(CL),
            (int) in.readValue(CL),
            (int) in.readValue(CL),
            (boolean) in.readValue(CL));
    }
}
