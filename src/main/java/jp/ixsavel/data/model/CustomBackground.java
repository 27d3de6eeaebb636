/*
 * Holds a user-supplied background with a full image, a thumbnail and a protective flag, and makes
 * it parcelable so it can move between Android components. The Parcel constructor and
 * writeToParcel share one field order, and CREATOR builds instances from a Parcel.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class CustomBackground implements Parcelable {

    public Integer id;
    public Image image;
    public Image thumbnail;
    public Boolean protective;
    public Long editDate;

    public CustomBackground() {
        super();
    }

    /**
     * Reads id, image, thumbnail, protective, editDate in the order writeToParcel writes them.
     * readValue restores null boxed fields as null.
     */
    @JsonIgnore
    protected CustomBackground(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        image = in.readParcelable(Image.class.getClassLoader());
        thumbnail = in.readParcelable(Image.class.getClassLoader());
        protective = (Boolean) in.readValue(Boolean.class.getClassLoader());
        editDate = (Long) in.readValue(Long.class.getClassLoader());
    }

    @JsonIgnore
    @Override
    public int describeContents() {
        return 0;
    }

    @JsonIgnore
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each boxed value, so nulls are kept. Images go through their own
        // writeToParcel, or a null marker when absent.
        dest.writeValue(id);
        dest.writeParcelable(image, flags);
        dest.writeParcelable(thumbnail, flags);
        dest.writeValue(protective);
        dest.writeValue(editDate);
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public static final Parcelable.Creator<CustomBackground> CREATOR = new Parcelable.Creator<CustomBackground>() {
        @JsonIgnore
        @Override
        public CustomBackground createFromParcel(Parcel in) {
            return new CustomBackground(in);
        }

        @JsonIgnore
        @Override
        public CustomBackground[] newArray(int size) {
            return new CustomBackground[size];
        }
    };
}
