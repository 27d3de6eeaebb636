/*
 * Base for the presenters. It holds the context, the typed view and one SafeCompositeSubscription
 * that subclasses add their Rx subscriptions to. The lifecycle methods clear that composite on
 * pause and on destroy.
 */
package jp.ixsavel.presenters;

import android.content.Context;

import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;

public abstract class BasePresenter<T> {

    protected SafeCompositeSubscription mCompositeSubscription = new SafeCompositeSubscription();
    protected Context mContext;
    protected T mView;

    public BasePresenter(Context context, T view) {
        mContext = context;
        mView = view;
    }

    public void onResume() {
        // Creates a new composite only when the field is null. onPause and onDestroyView clear the
        // composite rather than null it, so the same instance is normally kept.
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new SafeCompositeSubscription();
        }
    }


    public void onPause() {
        if (mCompositeSubscription != null) {
            try {
                // Exceptions thrown by clear are caught and printed here, whereas onDestroyView
                // lets them propagate to the caller.
                mCompositeSubscription.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onDestroy() {
        onDestroyView();
    }

    public void onDestroyView() {
        if (mCompositeSubscription != null) {
            mCompositeSubscription.clear();
        }
    }

}
