package jp.ixsavel.reset.model.event;

/**
 * 次の画像を検索するためのイベントです。
 *
 */
public class SearchNextImageEvent {
    // nothing to do
}
