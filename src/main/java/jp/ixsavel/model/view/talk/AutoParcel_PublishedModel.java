/*
 * Immutable value implementation of PublishedModel holding a layout list and a map of talk models
 * keyed by string, both required to be non-null. equals and hashCode delegate to the collections'
 * own equality and hash. Parceling writes the list and then the map with writeValue, and reads
 * them back in that order through the checking constructor.
 */
package jp.ixsavel.model.view.talk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

import jp.ixsavel.model.api.LayoutDto;

final class AutoParcel_PublishedModel extends PublishedModel {

    public static final Parcelable.Creator<AutoParcel_PublishedModel> CREATOR = new Parcelable.Creator<AutoParcel_PublishedModel>() {
        @Override
        public AutoParcel_PublishedModel createFromParcel(Parcel in) {
            return new AutoParcel_PublishedModel(in);
        }

        @Override
        public AutoParcel_PublishedModel[] newArray(int size) {
            return new AutoParcel_PublishedModel[size];
        }
    };

    /**
     * Given to readValue so that PublishedTalkModel values stored inside the map can be recreated
     * through their CREATOR.
     */
    private static final ClassLoader CL = AutoParcel_PublishedModel.class.getClassLoader();

    private final List<LayoutDto> layoutList;
    private final Map<String, PublishedTalkModel> talkModelMap;

    /**
     * Keeps the collections it is given by reference, so later changes the caller makes to them
     * show through the accessors, equals and hashCode.
     */
    AutoParcel_PublishedModel(
            List<LayoutDto> layoutList,
            Map<String, PublishedTalkModel> talkModelMap) {
        if (layoutList == null) {
            throw new NullPointerException("Null layoutList");
        }
        this.layoutList = layoutList;
        if (talkModelMap == null) {
            throw new NullPointerException("Null talkModelMap");
        }
        this.talkModelMap = talkModelMap;
    }

    @Override public List<LayoutDto> layoutList() {
        return layoutList;
    }

    @Override public Map<String, PublishedTalkModel> talkModelMap() {
        return talkModelMap;
    }

    @Override public String toString() {
        return "PublishedModel{"
                + "layoutList=" + layoutList + ", "
                + "talkModelMap=" + talkModelMap
                + "}";
    }

    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PublishedModel) {
            PublishedModel that = (PublishedModel) o;
            return layoutList.equals(that.layoutList())
                    && talkModelMap.equals(that.talkModelMap());
        }
        return false;
    }

    /**
     * Same fold as the other models: 1 * 1000003, XOR the list hash, multiply by 1000003 again,
     * then XOR the map hash.
     */
    @Override public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= layoutList.hashCode();
        h *= 1000003;
        h ^= talkModelMap.hashCode();
        return h;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(layoutList());
        dest.writeValue(talkModelMap());
    }

    /**
     * The casts are unchecked because the parcel carries no element types; wrong contents would
     * only fail later, when their elements are used.
     */
    @SuppressWarnings("unchecked")
    private AutoParcel_PublishedModel(Parcel in) {
        this(
            (List<LayoutDto>) in.readValue(CL),
            (Map<String, PublishedTalkModel>) in.readValue(CL));
    }
}
