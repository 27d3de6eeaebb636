/*
 * Describes a named, orderable color whose value is a nested Rgba, and makes it parcelable so it
 * can be passed between Android components. Reading and writing must follow one field order, and
 * readValue/writeValue keep null boxed fields intact.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Color implements Parcelable {

    public Integer id;
    public String name;
    public Rgba rgba;
    public Integer sortOrder;
    public Boolean enable;
    public Long editDate;

    public Color() {
        super();
    }

    /**
     * Order must mirror writeToParcel: id, name, rgba, sortOrder, enable, editDate. Swapping any
     * two would misread the stream.
     */
    @JsonIgnore
    protected Color(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        rgba = in.readParcelable(Rgba.class.getClassLoader());
        sortOrder = (Integer) in.readValue(Integer.class.getClassLoader());
        enable = (Boolean) in.readValue(Boolean.class.getClassLoader());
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
        // enable is written before editDate, unlike the declaration order, and the Parcel
        // constructor relies on that same sequence.
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeParcelable(rgba, flags);
        dest.writeValue(sortOrder);
        dest.writeValue(enable);
        dest.writeValue(editDate);
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public static final Parcelable.Creator<Color> CREATOR = new Parcelable.Creator<Color>() {
        @JsonIgnore
        @Override
        public Color createFromParcel(Parcel in) {
            return new Color(in);
        }

        @JsonIgnore
        @Override
        public Color[] newArray(int size) {
            return new Color[size];
        }
    };
}
