package jp.ixsavel.model.request;

import jp.ixsavel.data.model.Background;
import jp.ixsavel.data.model.CustomBackground;
import jp.ixsavel.data.model.TalkUiSetting;

/**
 * Talk UI settings update: setBackground fills the fields for whichever background kind it
 * receives, and getBackgroundId reads back the matching id.
 */
public class TalkCustomUiSettingUpdate {
    public String backgroundType;
    public Integer backgroundId;
    public String backgroundName;
    public Integer customBackgroundId;

    public Integer colorId;
    public String colorName;

    /**
     * A Background sets backgroundId and its name; a CustomBackground sets customBackgroundId and
     * a fixed name; any other object, including null, changes nothing.
     */
    public void setBackground(Object background) {
        if (background instanceof Background) {
            this.backgroundType = TalkUiSetting.SERVICE_PUBLICATION_IMAGE;
            this.backgroundId = ((Background) background).id;
            this.backgroundName = ((Background) background).name;
        } else if (background instanceof CustomBackground) {
            this.backgroundType = TalkUiSetting.USER_CUSTOM_IMAGE;
            this.customBackgroundId = ((CustomBackground) background).id;
            this.backgroundName = "userCustomImage";
        }
    }

    public Integer getBackgroundId() {
        // Only the service image type returns backgroundId; a null or any other type falls through
        // to customBackgroundId.
        if (backgroundType != null && backgroundType.equals(TalkUiSetting.SERVICE_PUBLICATION_IMAGE)) {
            return backgroundId;
        } else {
            return customBackgroundId;
        }
    }
}
