/*
 * Base fragment that owns one progress dialog and forwards lifecycle calls to an optional
 * presenter. onCreate creates the dialog, showProgressDialog adds it through the child fragment
 * manager, and dismissProgressDialog removes it, so showing only works after onCreate. Resume,
 * pause and destroy are passed to the presenter given to setPresenter. onDestroy also dismisses a
 * dialog that is still added and hands the fragment to the leak watcher.
 */
package jp.ixsavel.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.squareup.leakcanary.RefWatcher;

import java.util.Date;

import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.presenters.BasePresenter;
import jp.ixsavel.view.fragment.common.ProgressDialogFragment;

public class BaseProgressBarFragment extends Fragment {
    /**
     * The creation time in milliseconds makes the tag differ between instances made at different
     * times.
     */
    private final String PROGRESS_FRAGMENT_TAG = "progress_fragment_" + (new Date()).getTime();
    private ProgressDialogFragment mProgressDialog;

    private BasePresenter mPresenter;

    public final void setPresenter(BasePresenter presenter) {
        mPresenter = presenter;
    }

    public final void showProgressDialog() {
        try {
            // Lookup and adding both use the child manager.
            ProgressDialogFragment progress = (ProgressDialogFragment) getChildFragmentManager().findFragmentByTag(PROGRESS_FRAGMENT_TAG);
            // Returns without adding when a dialog already sits under the tag, or when
            // mProgressDialog is missing or in the middle of a change, so repeated calls still
            // show one dialog.
            if (progress != null || mProgressDialog == null
                    || mProgressDialog.isAdded() || mProgressDialog.isDetached() || mProgressDialog.isRemoving())
                return;
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(mProgressDialog, PROGRESS_FRAGMENT_TAG);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
            // Running the transaction now lets a later call find the dialog by tag or see it as
            // added.
            getChildFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void dismissProgressDialog() {
        // Only an added dialog is dismissed, so calls before it is added are ignored.
        if (mProgressDialog == null || !mProgressDialog.isAdded())
            return;
        mProgressDialog.dismissAllowingStateLoss();
    }

    protected final void setProgressDialogCancelable(boolean cancelable) {
        // The dialog object exists only once the fragment has created it, so earlier calls change
        // nothing.
        if (mProgressDialog != null && mProgressDialog.getDialog() != null)
            mProgressDialog.getDialog().setCancelable(cancelable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialog = new ProgressDialogFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresenter != null) mPresenter.onResume();
    }

    @Override
    public void onPause() {
        if (mPresenter != null) mPresenter.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isAdded()
            && !mProgressDialog.isRemoving()) {
            try {
                mProgressDialog.dismissAllowingStateLoss();
                mProgressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mPresenter != null) mPresenter.onDestroyView();
        leakCanary();
    }

    protected void leakCanary() {
        RefWatcher refWatcher = IxsavelApplication.getRefWatcher(BaseProgressBarFragment.this.getActivity());
        if (refWatcher != null) refWatcher.watch(this);
    }
}
