/*
 * Height and width of an image, either of which may be null, made parcelable so it can be nested
 * inside Image. Height is written and read before width, and the two must stay in that order.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Size implements Parcelable {

    public Integer height;
    public Integer width;

    public Size() {
        super();
    }

    /**
     * readValue returns null where writeValue wrote null, so missing dimensions survive parceling
     * unchanged.
     */
    @JsonIgnore
    protected Size(Parcel in) {
        height = (Integer) in.readValue(Integer.class.getClassLoader());
        width = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @JsonIgnore
    @Override
    public int describeContents() {
        return 0;
    }

    @JsonIgnore
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(height);
        dest.writeValue(width);
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
        @JsonIgnore
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in);
        }

        @JsonIgnore
        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
