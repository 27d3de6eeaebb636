package jp.ixsavel.reset.model.event;

/**
 * ホームの『ハッシュタグ』クリックイベントを行います。
 *
 */
public class OpenMoreHashTagEvent {
    // nothing to do
}
