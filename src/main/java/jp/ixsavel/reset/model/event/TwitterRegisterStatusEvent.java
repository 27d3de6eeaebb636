package jp.ixsavel.reset.model.event;

/**
 * Twitter 登録状況変更イベントです。
 *
 */
public class TwitterRegisterStatusEvent {
    // なにもしない
}
