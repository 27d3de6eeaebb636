package jp.ixsavel.reset.model.event;

/**
 * 前回読み込み位置より前のコメントを読み込むためのイベントです。
 *
 */
public class PostCommentReadPreviousEvent {
    // nothing to do
}
