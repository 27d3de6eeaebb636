package jp.ixsavel.view.activity;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import jp.ixsavel.R;

/**
 * Wires a shared toolbar into every screen after setContentView and colors the status bar red in
 * onCreate. A title given before the toolbar exists is stored and applied once the content view is
 * set. Any layout passed in must contain the toolbar_common view.
 */
public class BaseSecondaryActivity extends BaseProgressBarActivity {

    protected Toolbar mToolbar;
    private String mTitleText;
    /**
     * -1 means no resource title has been set.
     */
    @StringRes private int mTitleTextResId = -1;

    private void initToolBar() {
        // Runs once per activity, so later setContentView calls reuse the first toolbar found.
        if (mToolbar != null) {
            // already initiated.
            return;
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar_common);
        // Cleared so that only a title set through setToolBarTitle is shown.
        mToolbar.setTitle("");

        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRedStatusBar();
    }

    public void setToolBarTitle(String title) {
        mTitleText = title;

        if (mToolbar != null) {
            setToolBarTitleInternal();
        }
    }

    public void setToolBarTitle(@StringRes int titleResId) {
        mTitleTextResId = titleResId;

        if (mToolbar != null) {
            setToolBarTitleInternal();
        }
    }

    private void setToolBarTitleInternal() {
        // A non-empty text title wins over a resource id when both are set.
        if (!TextUtils.isEmpty(mTitleText)) {
            mToolbar.setTitle(mTitleText);
        } else if (mTitleTextResId != - 1) {
            mToolbar.setTitle(getString(mTitleTextResId));
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        initToolBar();
        setToolBarTitleInternal();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        initToolBar();
        setToolBarTitleInternal();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        initToolBar();
        setToolBarTitleInternal();
    }
}
