/*
 * Base for talk screens that show a ListView fed by an adapter, both built by subclass factory
 * methods. The overridden setContentView builds them right after the layout is inflated, so
 * createListView can look up views in it.
 */
package jp.ixsavel.view.activity.talk;

import android.widget.ListView;

import jp.ixsavel.adapter.BaseTypeListViewAdapter;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;

public abstract class BaseTalkListActivity<LV extends ListView, LA extends BaseTypeListViewAdapter> extends BaseProgressBarActivity {

    protected LV mListView;
    protected LA mListAdapter;
    protected String mTrackingValue;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initListViewAdapter();
        setListViewAdapter();
    }

    protected LV getListView() {
        return mListView;
    }

    protected abstract LV createListView();
    protected abstract LA createListAdapter();

    /**
     * Creates the adapter once; it is assigned before setListViewAdapter runs, so that method's
     * own null check does not call back here.
     */
    protected void initListViewAdapter() {
        LogUtil.mins();
        if (mListAdapter == null) {
            mListAdapter = createListAdapter();
            setListViewAdapter();
        }
    }

    protected void setListViewAdapter() {
        LogUtil.mins();
        if (mListView == null) {
            mListView = createListView();
        }
        if (mListAdapter == null) {
            initListViewAdapter();
        }
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Throws if called before setContentView has created the adapter.
     */
    protected Object getItem(int position) {
        if (mListAdapter == null) {
            throw new IllegalStateException("no list view adapter.");
        }
        return mListAdapter.getItem(position);
    }
}
