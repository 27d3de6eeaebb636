package jp.ixsavel.reset.model.event;

/**
 * ログインユーザの情報が更新された時のイベントです。
 *
 */
public class LoginUserInfoUpdatedEvent {
}
