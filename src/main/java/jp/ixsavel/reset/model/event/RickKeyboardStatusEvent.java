package jp.ixsavel.reset.model.event;

import jp.ixsavel.view.component.keyboard.RichKeyboard;

/**
 * Carries the keyboard view together with its visibility.
 */
public class RickKeyboardStatusEvent {

    public final RichKeyboard richKeyboard;
    public final boolean shown;

    /**
     * Constructor.
     * @param richKeyboard リッチキーボードのView
     * @param shown 表示ステータス TRUE:表示 FALSE:非表示
     */
    public RickKeyboardStatusEvent(RichKeyboard richKeyboard, boolean shown) {
        this.richKeyboard = richKeyboard;
        this.shown = shown;
    }
}
