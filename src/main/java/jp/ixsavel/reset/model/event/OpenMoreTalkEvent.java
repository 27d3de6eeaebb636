package jp.ixsavel.reset.model.event;

/**
 * ホームの『トーク』クリックイベントを行います。
 *
 */
public class OpenMoreTalkEvent {
    // nothing to do
}
