/*
 * Holds one Subscription so that another class can cut it; unsubscribe forwards the call once and
 * then drops the reference.
 */
package jp.ixsavel.rx.subscriptions;

import rx.Subscription;

/**
 * 外部クラスからsubscriptionを切りたいだけのサブクライバ
 * なのでCompositeSubscriptionで包めばいいじゃん
 */
@Deprecated
public class SimpleSubscription implements Subscription {

    private Subscription mSubscription;

    /**
     * subscriptionを入れる
     *
     * @param subscription
     */
    public void set(Subscription subscription) {
        mSubscription = subscription;
    }

    @Override
    public void unsubscribe() {
        // After this the field is null, so isUnsubscribed returns false again. For example:
        // set(s), then unsubscribe() calls s.unsubscribe(), and isUnsubscribed() then gives false.
        if (mSubscription != null && !isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    @Override
    public boolean isUnsubscribed() {
        return mSubscription != null && mSubscription.isUnsubscribed();
    }
}
