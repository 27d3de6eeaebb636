/*
 * Final pair of a flag for opening the talk custom settings and the id of the talk it concerns.
 */
package jp.ixsavel.reset.model.event;

public class TalkCustomTutorialHeaderEvent {
    public final boolean openTalkCustomSetting;

    public final String talkId;

    public TalkCustomTutorialHeaderEvent(boolean openTalkCustomSetting, String talkId) {
        this.openTalkCustomSetting = openTalkCustomSetting;
        this.talkId = talkId;
    }
}
