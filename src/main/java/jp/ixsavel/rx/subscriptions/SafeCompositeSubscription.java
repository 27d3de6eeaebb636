/*
 * Wraps a CompositeSubscription so that clear and remove catch RuntimeException and
 * StackOverflowError thrown while children unsubscribe, and print the trace instead of propagating
 * it.
 */
package jp.ixsavel.rx.subscriptions;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class SafeCompositeSubscription {

    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    public synchronized boolean isUnsubscribed() {
        return mCompositeSubscription.isUnsubscribed();
    }

    public void add(final Subscription s) {
        mCompositeSubscription.add(s);
    }

    public void clear() {
        try {
            // Unsubscribes all children but leaves the composite usable for later add calls.
            mCompositeSubscription.clear();
        } catch (RuntimeException | StackOverflowError e) {
            e.printStackTrace();
        }
    }

    public void remove(final Subscription s) {
        try {
            // Removing also unsubscribes the given subscription.
            mCompositeSubscription.remove(s);
        } catch (RuntimeException | StackOverflowError e) {
            e.printStackTrace();
        }
    }
}
