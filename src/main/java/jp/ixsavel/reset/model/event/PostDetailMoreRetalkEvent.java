package jp.ixsavel.reset.model.event;

/**
 * 再トークを閲覧する分岐に進むためのイベント
 *
 */
public class PostDetailMoreRetalkEvent {
}
