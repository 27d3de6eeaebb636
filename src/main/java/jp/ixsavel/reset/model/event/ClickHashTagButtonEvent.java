/*
 * Carries the button's selected state; the constructor always overwrites the field's false default
 * because it is the only constructor.
 */
package jp.ixsavel.reset.model.event;

/**
 * ホームの『ハッシュタグ』クリックイベントを行います。
 *
 */
public class ClickHashTagButtonEvent {

    /**
     * ボタン選択フラグです。
     *   true  : 選択
     *   false : 未選択
     */
    public boolean isSelected = false;

    public ClickHashTagButtonEvent(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
