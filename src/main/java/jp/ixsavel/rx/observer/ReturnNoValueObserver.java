/*
 * Observer for Void streams where only completion and error matter; emitted items are ignored.
 */
package jp.ixsavel.rx.observer;

import rx.Observer;

public abstract class ReturnNoValueObserver implements Observer<Void> {
    @Override
    public abstract void onCompleted();

    @Override
    public abstract void onError(final Throwable e);

    @Override
    public void onNext(final Void aVoid) {
        // 何もしない
    }
}
