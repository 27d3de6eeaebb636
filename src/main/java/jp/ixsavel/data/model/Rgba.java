/*
 * Color stored as separate red, green, blue and alpha values. It is converted to an Android ARGB
 * int by building a #AARRGGBB string and parsing it with Color.parseColor. The class is also
 * parcelable, with each nullable component stored through writeValue.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Rgba implements Parcelable {

    public Integer red;
    public Integer green;
    public Integer blue;
    public Float alpha;

    /**
     * A null alpha means fully opaque and is passed on as 1.
     */
    @JsonIgnore
    public int getColor() {
        if (alpha == null) {
            return getColor(1);
        }

        return getColor(alpha);
    }

    /**
     * Returns white if any color channel is null. Alpha in 0..1 is scaled to 0..255, and each part
     * becomes two hex digits. For example, red 255, green 0, blue 16 and alpha 0.5 give
     * round(127.5)=128, so the string is #80ff0010. A part outside 0..255 gives a longer hex
     * string; parseColor then throws, and 0 is returned.
     */
    @JsonIgnore
    public int getColor(float alpha) {
        if (red == null || green == null || blue == null) {
            return android.graphics.Color.WHITE;
        }

        long alphaLong = Math.round(255 * alpha);
        String alphaStr = alphaLong == 0 ? "00" : Long.toHexString(alphaLong);
        String redStr = red == 0 ? "00" : Integer.toHexString(red);
        String greenStr = green == 0 ? "00" : Integer.toHexString(green);
        String blueStr = blue == 0 ? "00" : Integer.toHexString(blue);

        // Single hex digits, meaning values 1 to 15, are left-padded so each part is exactly two
        // characters.
        if (alphaStr.length() == 1) {
            alphaStr = "0" + alphaStr;
        }

        if (redStr.length() == 1) {
            redStr = "0" + redStr;
        }

        if (greenStr.length() == 1) {
            greenStr = "0" + greenStr;
        }

        if (blueStr.length() == 1) {
            blueStr = "0" + blueStr;
        }

        try {
            return android.graphics.Color.parseColor("#" + alphaStr + redStr + greenStr + blueStr);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public Rgba() {
        super();
    }

    @JsonIgnore
    protected Rgba(Parcel in) {
        red = (Integer) in.readValue(Integer.class.getClassLoader());
        green = (Integer) in.readValue(Integer.class.getClassLoader());
        blue = (Integer) in.readValue(Integer.class.getClassLoader());
        alpha = (Float) in.readValue(Float.class.getClassLoader());
    }

    @JsonIgnore
    @Override
    public int describeContents() {
        return 0;
    }

    @JsonIgnore
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(red);
        dest.writeValue(green);
        dest.writeValue(blue);
        dest.writeValue(alpha);
    }

    @SuppressWarnings("unused")
    @JsonIgnore
    public static final Parcelable.Creator<Rgba> CREATOR = new Parcelable.Creator<Rgba>() {
        @JsonIgnore
        @Override
        public Rgba createFromParcel(Parcel in) {
            return new Rgba(in);
        }

        @JsonIgnore
        @Override
        public Rgba[] newArray(int size) {
            return new Rgba[size];
        }
    };
}
