package jp.ixsavel.reset.model.event;

/**
 * 編集画面に表示されているサムネイルを削除するイベントです。
 *
 */
public class DeleteThumbFromEditTextEvent {
}
