package jp.ixsavel.reset.others;

import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;

/**
 * 拡張用のインターフェース
 */
public interface ICompositive {
    /**
     * SafeCompositeSubscriptionを返すメソッド
     */
    SafeCompositeSubscription getCompositeSubscription();
}
