/*
 * Holds one talk's background and colour settings and works out from backgroundType which
 * background object, image and theme apply. The resolver methods fall back to the shared
 * ApplicationConst.talkCustomGlobalSetting, so their results change when that global is replaced
 * or is still null. Instances are passed between components as Parcelables, and writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.data.constant.ApplicationConst;

/**
 * The User Interface Setting for Talk.
 */
public class TalkUiSetting implements Parcelable {
    public static String NOT_APPLICABLE = "NOT_APPLICABLE";
    public static String SERVICE_PUBLICATION_IMAGE = "SERVICE_PUBLICATION_IMAGE";
    public static String USER_CUSTOM_IMAGE = "USER_CUSTOM_IMAGE";

    public String talkCode;
    public Color color;
    public String backgroundType;
    public CustomBackground customBackground;
    public List<CustomBackground> customBackgrounds;
    public Background background;
    public Long editDate;

    /**
     * Returns a Background for SERVICE_PUBLICATION_IMAGE when one is set, and customBackground,
     * which may be null, for USER_CUSTOM_IMAGE. It returns null in every other case:
     * NOT_APPLICABLE, a null or empty type, or a service type with no background. Callers must
     * check the runtime type of the result.
     */
    @JsonIgnore
    public Object getBackground() {
        if (TextUtils.isEmpty(backgroundType)) {
            return null;
        }
        if (backgroundType.equals(SERVICE_PUBLICATION_IMAGE) && background != null) {
            return background;
        }
        if (backgroundType.equals(USER_CUSTOM_IMAGE)) {
            return customBackground;
        }
        return null;
    }

    /**
     * TextUtils.isEmpty treats null and the empty string alike, so either one gives false.
     */
    @JsonIgnore
    public boolean isUserCustomImage() {
        return !TextUtils.isEmpty(backgroundType) && backgroundType.equals(USER_CUSTOM_IMAGE);
    }

    /**
     * Uses the global default talk background image whenever the chosen source is missing. For
     * example, type SERVICE_PUBLICATION_IMAGE with a null background skips both specific branches
     * and returns defaultTalkBackground.image. The result is null when the global setting or its
     * default is absent.
     */
    @JsonIgnore
    public Image getImage() {
        if (TextUtils.isEmpty(backgroundType)) {
            return (ApplicationConst.talkCustomGlobalSetting != null && ApplicationConst.talkCustomGlobalSetting.defaultTalkBackground != null ? ApplicationConst.talkCustomGlobalSetting.defaultTalkBackground.image : null);
        }
        if (backgroundType.equals(SERVICE_PUBLICATION_IMAGE) && background != null) {
            return background.image;
        }
        if (backgroundType.equals(USER_CUSTOM_IMAGE) && customBackground != null) {
            return customBackground.image;
        }
        if (ApplicationConst.talkCustomGlobalSetting != null && ApplicationConst.talkCustomGlobalSetting.defaultTalkBackground != null && ApplicationConst.talkCustomGlobalSetting.defaultTalkBackground.image != null) {
            return ApplicationConst.talkCustomGlobalSetting.defaultTalkBackground.image;
        }
        return null;
    }

    /**
     * Unlike getImage, USER_CUSTOM_IMAGE ignores customBackground and always takes the global
     * userCustomBackgroundTheme. An empty type, an unknown type or a service type with no
     * background all get the global default theme, or null if the global setting is absent.
     */
    @JsonIgnore
    public Theme getTheme() {
        if (TextUtils.isEmpty(backgroundType)) {
            return (ApplicationConst.talkCustomGlobalSetting != null && ApplicationConst.talkCustomGlobalSetting.defaultTalkBackground != null ? ApplicationConst.talkCustomGlobalSetting.defaultTalkBackground.theme : null);
        }
        if (backgroundType.equals(SERVICE_PUBLICATION_IMAGE) && background != null) {
            return background.theme;
        }
        if (backgroundType.equals(USER_CUSTOM_IMAGE)) {
            return (ApplicationConst.talkCustomGlobalSetting != null ? ApplicationConst.talkCustomGlobalSetting.userCustomBackgroundTheme : null);
        }
        return (ApplicationConst.talkCustomGlobalSetting != null && ApplicationConst.talkCustomGlobalSetting.defaultTalkBackground != null ? ApplicationConst.talkCustomGlobalSetting.defaultTalkBackground.theme : null);
    }

    /**
     * Reads only the global setting, so every instance returns the same value.
     */
    @JsonIgnore
    public Rgba getUserCustomBackgroundMaskColor() {
        return (ApplicationConst.talkCustomGlobalSetting == null ? null : ApplicationConst.talkCustomGlobalSetting.userCustomBackgroundMaskColor);
    }

    public TalkUiSetting() {
    }

    @JsonIgnore
    public int describeContents() {
        return 0;
    }

    @Override
    @JsonIgnore
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.talkCode);
        dest.writeParcelable(this.color, flags);
        dest.writeString(this.backgroundType);
        dest.writeParcelable(this.customBackground, flags);
        dest.writeList(this.customBackgrounds);
        dest.writeParcelable(this.background, flags);
        dest.writeValue(this.editDate);
    }

    @JsonIgnore
    protected TalkUiSetting(Parcel in) {
        this.talkCode = in.readString();
        this.color = in.readParcelable(Color.class.getClassLoader());
        this.backgroundType = in.readString();
        this.customBackground = in.readParcelable(CustomBackground.class.getClassLoader());
        // readList appends into an existing list, so an empty one is created first. This keeps
        // customBackgrounds non-null after unparcelling.
        this.customBackgrounds = new ArrayList<CustomBackground>();
        in.readList(this.customBackgrounds, CustomBackground.class.getClassLoader());
        this.background = in.readParcelable(Background.class.getClassLoader());
        this.editDate = (Long) in.readValue(Long.class.getClassLoader());
    }

    @JsonIgnore
    public static final Parcelable.Creator<TalkUiSetting> CREATOR = new Parcelable.Creator<TalkUiSetting>() {
        @Override
        public TalkUiSetting createFromParcel(Parcel source) {
            return new TalkUiSetting(source);
        }

        @Override
        public TalkUiSetting[] newArray(int size) {
            return new TalkUiSetting[size];
        }
    };
}
