package jp.ixsavel.reset.model.event;

/**
 * 検索ワードの入力画面へ画面遷移させるイベントです。
 *
 */
public class ClickFindFriendHeaderEvent {
}
