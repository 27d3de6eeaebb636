/*
 * Image reference by URL with optional dimensions, made parcelable. size is written before url and
 * read back in that order. The url-only constructor leaves size null, which writeParcelable stores
 * as a null marker.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Image implements Parcelable {

    public Size size;
    public String url;

    public Image() {
    }

    public Image(String url) {
        this.url = url;
    }

    /**
     * Must read size and then url, matching writeToParcel. Size is rebuilt through its own
     * CREATOR.
     */
    @JsonIgnore
    protected Image(Parcel in) {
        size = in.readParcelable(Size.class.getClassLoader());
        url = in.readString();
    }

    @JsonIgnore
    @Override
    public int describeContents() {
        return 0;
    }

    @JsonIgnore
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(size, flags);
        dest.writeString(url);
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        @JsonIgnore
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @JsonIgnore
        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
