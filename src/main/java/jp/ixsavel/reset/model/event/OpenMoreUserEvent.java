package jp.ixsavel.reset.model.event;

/**
 * ホームの『ユーザを探す』クリックイベントを行います。
 *
 */
public class OpenMoreUserEvent {
    // nothing to do
}
