/*
 * Declares callbacks for a talk's custom UI setting and background: load, set, update and delete
 * results, plus errors as a Throwable.
 */
package jp.ixsavel.presenters.views;

import jp.ixsavel.data.model.CustomBackground;
import jp.ixsavel.data.model.TalkUiSetting;

public interface TalkCustomSettingView {
    void onSetTalkCustomBackground(CustomBackground customBackground);

    void onLoadTalkUiSetting(TalkUiSetting uiSetting);

    /**
     * Deletion reports only the boxed background id, not the whole CustomBackground.
     */
    void onDeleteTalkCustomBackground(Long uiBackgroundId);

    void onUpdateTalkCustomUiSetting(TalkUiSetting uiSetting);

    void onUpdateTalkCustomBackground(CustomBackground customBackground);

    void onError(Throwable throwable);
}
