/*
 * Holds one background entry with its full image, thumbnail, theme and sort order, and lets it
 * move between Android components as a Parcelable. The Parcel constructor and writeToParcel must
 * handle the same fields in the same order, and CREATOR rebuilds instances through that
 * constructor. Jackson ignores every parcel member, so JSON mapping sees only the public fields.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Background implements Parcelable {

    public Integer id;
    public String name;
    public Image image;
    public Image thumbnail;
    public Theme theme;
    public Integer sortOrder;
    public Long editDate;
    public Boolean enable;

    public Background() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Boxed values go through
     * readValue, so a null id, sortOrder, editDate or enable survives the round trip.
     */
    @JsonIgnore
    protected Background(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
        thumbnail = in.readParcelable(Image.class.getClassLoader());
        theme = in.readParcelable(Theme.class.getClassLoader());
        sortOrder = (Integer) in.readValue(Integer.class.getClassLoader());
        editDate = (Long) in.readValue(Long.class.getClassLoader());
        enable = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @JsonIgnore
    @Override
    public int describeContents() {
        return 0;
    }

    @JsonIgnore
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag with each boxed value and so can write null. Images and
        // theme are written as nested Parcelables, and null is allowed for them.
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeParcelable(image, flags);
        dest.writeParcelable(thumbnail, flags);
        dest.writeParcelable(theme, flags);
        dest.writeValue(sortOrder);
        dest.writeValue(editDate);
        dest.writeValue(enable);
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public static final Parcelable.Creator<Background> CREATOR = new Parcelable.Creator<Background>() {
        @JsonIgnore
        @Override
        public Background createFromParcel(Parcel in) {
            return new Background(in);
        }

        @JsonIgnore
        @Override
        public Background[] newArray(int size) {
            return new Background[size];
        }
    };
}
