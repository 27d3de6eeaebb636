package jp.ixsavel.view.component.keyboard;

import android.text.Editable;

/**
 * Callbacks from the input bar to its host, plus the rich keyboard actions it inherits.
 */
public interface InputPostViewAction extends IRichKeyboardAction {
    /**
     * 送信ボタンタップ時
     * @param editable 入力テキスト
     */
    void tapSendButton(Editable editable);
    /**
     * 送信スタンプタップ時
     * @param editable スタンプ
     */
    void tapStampButton(Editable editable);
    /**
     * ハッシュタグ入力時
     * @param keyword キーワード
     */
    void onHashTagTextChanged(String keyword);
}
