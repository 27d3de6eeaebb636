package jp.ixsavel.reset.model.event;

/**
 * 画像リストの先頭に戻って再取得するためのイベントです。
 *
 */
public class RefreshSearchImageEvent {
    // nothing to do
}
