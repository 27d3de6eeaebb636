/*
 * Carries a colour theme made of an id, a name, five app and five web Rgba colours, and an edit
 * timestamp. It is passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must share one field order, because a Parcel is read back by position and holds no
 * field names.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The Theme model.
 */
public class Theme implements Parcelable {
    public Integer id;
    public String name;
    public Rgba rgbaApp1;
    public Rgba rgbaApp2;
    public Rgba rgbaApp3;
    public Rgba rgbaApp4;
    public Rgba rgbaApp5;
    public Rgba rgbaWeb1;
    public Rgba rgbaWeb2;
    public Rgba rgbaWeb3;
    public Rgba rgbaWeb4;
    public Rgba rgbaWeb5;
    public Long editDate;

    public Theme() {
    }

    @JsonIgnore
    public int describeContents() {
        return 0;
    }

    @Override
    @JsonIgnore
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.name);
        dest.writeParcelable(this.rgbaApp1, flags);
        dest.writeParcelable(this.rgbaApp2, flags);
        dest.writeParcelable(this.rgbaApp3, flags);
        dest.writeParcelable(this.rgbaApp4, flags);
        dest.writeParcelable(this.rgbaApp5, flags);
        dest.writeParcelable(this.rgbaWeb1, flags);
        dest.writeParcelable(this.rgbaWeb2, flags);
        dest.writeParcelable(this.rgbaWeb3, flags);
        dest.writeParcelable(this.rgbaWeb4, flags);
        dest.writeParcelable(this.rgbaWeb5, flags);
        dest.writeValue(this.editDate);
    }

    @JsonIgnore
    protected Theme(Parcel in) {
        // Reads fields in exactly the order they were written above. Adding or moving a field on
        // only one side shifts every later read.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
        this.rgbaApp1 = in.readParcelable(Rgba.class.getClassLoader());
        this.rgbaApp2 = in.readParcelable(Rgba.class.getClassLoader());
        this.rgbaApp3 = in.readParcelable(Rgba.class.getClassLoader());
        this.rgbaApp4 = in.readParcelable(Rgba.class.getClassLoader());
        this.rgbaApp5 = in.readParcelable(Rgba.class.getClassLoader());
        this.rgbaWeb1 = in.readParcelable(Rgba.class.getClassLoader());
        this.rgbaWeb2 = in.readParcelable(Rgba.class.getClassLoader());
        this.rgbaWeb3 = in.readParcelable(Rgba.class.getClassLoader());
        this.rgbaWeb4 = in.readParcelable(Rgba.class.getClassLoader());
        this.rgbaWeb5 = in.readParcelable(Rgba.class.getClassLoader());
        this.editDate = (Long) in.readValue(Long.class.getClassLoader());
    }

    @JsonIgnore
    public static final Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel source) {
            return new Theme(source);
        }

        @Override
        public Theme[] newArray(int size) {
            return new Theme[size];
        }
    };
}
