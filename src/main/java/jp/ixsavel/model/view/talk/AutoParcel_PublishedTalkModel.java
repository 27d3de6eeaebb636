/*
 * Immutable value implementation of PublishedTalkModel with five required fields (id, name,
 * detail, thumbnail, displayTime) plus an official flag, a watch count and a last post id.
 * Instances come from PublishedTalkModel.create or from CREATOR. equals and hashCode cover all
 * eight fields. writeToParcel and the private Parcel constructor must list the fields in the same
 * order, because Parcel values are read back positionally.
 */
package jp.ixsavel.model.view.talk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

final class AutoParcel_PublishedTalkModel extends PublishedTalkModel {

    public static final Parcelable.Creator<AutoParcel_PublishedTalkModel> CREATOR = new Parcelable.Creator<AutoParcel_PublishedTalkModel>() {
        @Override
        public AutoParcel_PublishedTalkModel createFromParcel(Parcel in) {
            return new AutoParcel_PublishedTalkModel(in);
        }

        @Override
        public AutoParcel_PublishedTalkModel[] newArray(int size) {
            return new AutoParcel_PublishedTalkModel[size];
        }
    };

    /**
     * Given to readValue so values read back, such as the Date, resolve their classes through this
     * app's loader.
     */
    private static final ClassLoader CL = AutoParcel_PublishedTalkModel.class.getClassLoader();

    private final String id;
    private final String name;
    private final String detail;
    private final String thumbnail;
    /**
     * The accessor returns this same Date object, so a caller that mutates it changes this model's
     * equality and hash.
     */
    private final Date displayTime;
    private final boolean isOfficial;
    private final int totalWatchCount;
    private final int lastPostId;

    /**
     * Null checks cover every reference field, and each failure names the field in its
     * NullPointerException. The counts and lastPostId are taken as given, including zero or
     * negatives.
     */
    AutoParcel_PublishedTalkModel(
            String id,
            String name,
            String detail,
            String thumbnail,
            Date displayTime,
            boolean isOfficial,
            int totalWatchCount,
            int lastPostId) {
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        if (name == null) {
            throw new NullPointerException("Null name");
        }
        this.name = name;
        if (detail == null) {
            throw new NullPointerException("Null detail");
        }
        this.detail = detail;
        if (thumbnail == null) {
            throw new NullPointerException("Null thumbnail");
        }
        this.thumbnail = thumbnail;
        if (displayTime == null) {
            throw new NullPointerException("Null displayTime");
        }
        this.displayTime = displayTime;
        this.isOfficial = isOfficial;
        this.totalWatchCount = totalWatchCount;
        this.lastPostId = lastPostId;
    }

    @Override public String id() {
        return id;
    }

    @Override public String name() {
        return name;
    }

    @Override public String detail() {
        return detail;
    }

    @Override public String thumbnail() {
        return thumbnail;
    }

    @Override public Date displayTime() {
        return displayTime;
    }

    @Override public boolean isOfficial() {
        return isOfficial;
    }

    @Override public int totalWatchCount() {
        return totalWatchCount;
    }

    @Override public int lastPostId() {
        return lastPostId;
    }

    @Override public String toString() {
        return "PublishedTalkModel{"
                + "id=" + id + ", "
                + "name=" + name + ", "
                + "detail=" + detail + ", "
                + "thumbnail=" + thumbnail + ", "
                + "displayTime=" + displayTime + ", "
                + "isOfficial=" + isOfficial + ", "
                + "totalWatchCount=" + totalWatchCount + ", "
                + "lastPostId=" + lastPostId
                + "}";
    }

    /**
     * Matches any PublishedTalkModel through its accessors; displayTime compares by the
     * millisecond value of the Date, not by identity.
     */
    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PublishedTalkModel) {
            PublishedTalkModel that = (PublishedTalkModel) o;
            return id.equals(that.id())
                    && name.equals(that.name())
                    && detail.equals(that.detail())
                    && thumbnail.equals(that.thumbnail())
                    && displayTime.equals(that.displayTime())
                    && isOfficial == that.isOfficial()
                    && totalWatchCount == that.totalWatchCount()
                    && lastPostId == that.lastPostId();
        }
        return false;
    }

    /**
     * Multiply-by-1000003-then-XOR fold over the fields in declaration order. isOfficial adds 1231
     * when true and 1237 when false, and displayTime adds the Date's own hash.
     */
    @Override public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= id.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        h *= 1000003;
        h ^= detail.hashCode();
        h *= 1000003;
        h ^= thumbnail.hashCode();
        h *= 1000003;
        h ^= displayTime.hashCode();
        h *= 1000003;
        h ^= isOfficial ? 1231 : 1237;
        h *= 1000003;
        h ^= totalWatchCount;
        h *= 1000003;
        h ^= lastPostId;
        return h;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Date is not one of Parcel's primitive types, so writeValue stores it as a Serializable. The
     * booleans and ints are boxed with type tags, and flags is unused.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id());
        dest.writeValue(name());
        dest.writeValue(detail());
        dest.writeValue(thumbnail());
        dest.writeValue(displayTime());
        dest.writeValue(isOfficial());
        dest.writeValue(totalWatchCount());
        dest.writeValue(lastPostId());
    }

    /**
     * Reads the eight values in write order and casts each one back; the boolean and int casts
     * unbox, so a reordered write would throw when it is read.
     */
    private AutoParcel_PublishedTalkModel(Parcel in) {
        this(
            (String) in.readValue(CL),
            (String) in.readValue(CL),
            (String) in.readValue(CL),
            (String) in.readValue(CL),
            (Date) in.readValue(CL),
            (boolean) in.readValue(CL),
            (int) in.readValue(CL),
            (int) in.readValue(CL));
    }
}
