/*
 * Observer base that unsubscribes its SimpleSubscription on the first callback of any kind,
 * whether onNext, onError or onCompleted. Subclasses that override these must call super to keep
 * that behaviour. With the no-argument constructor the field stays null and every callback does
 * nothing.
 */
package jp.ixsavel.rx.observer;

import jp.ixsavel.rx.subscriptions.SimpleSubscription;

import rx.Observer;

public abstract class CrashlyticsObserver<T> implements Observer<T> {

    private SimpleSubscription mSimpleSubscription;

    public CrashlyticsObserver() {
        // empty
    }

    public CrashlyticsObserver(SimpleSubscription simpleSubscription) {
        mSimpleSubscription = simpleSubscription;
    }

    @Override
    public void onCompleted() {
        if (mSimpleSubscription != null) {
            mSimpleSubscription.unsubscribe();
        }
    }

    @Override
    public void onError(final Throwable e) {
        if (mSimpleSubscription != null) {
            mSimpleSubscription.unsubscribe();
        }
    }

    @Override
    public void onNext(final T t) {
        // Unsubscribing here cuts the stream after its first item.
        if (mSimpleSubscription != null) {
            mSimpleSubscription.unsubscribe();
        }
    }
}
