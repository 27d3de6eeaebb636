/*
 * Base ListView adapter that gives each registered item class a view type number by registration
 * order. It keeps its own copy of the items together with a cached row count. Subclasses register
 * classes through setViewTypeClass and build rows in getView.
 */
package jp.ixsavel.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTypeListViewAdapter extends BaseAdapter {
    private Context mContext;
    @NonNull
    private static final Object EMPTY_OBJECT = new Object();
    protected final View EMPTY_VIEW;

    @NonNull
    private SparseArray<String> mViewTypeArray = new SparseArray<>();
    @NonNull
    private ArrayList<Object> mItemList = new ArrayList<>();

    /**
     * The count is cached and only updated at construction and in notifyDataSetChanged, so changes made straight to
     * getItemList stay unseen until that is called.
     */
    private int mCount = 0;

    public BaseTypeListViewAdapter(Context context) {
        super();
        mContext = context;
        EMPTY_VIEW = new View(context);
    }

    public BaseTypeListViewAdapter(Context context, List<Object> itemList) {
        super();
        mContext = context;
        // The caller's list is copied, so later changes to that list are not seen.
        mItemList = new ArrayList<>(itemList);
        mCount = mItemList.size();
        EMPTY_VIEW = new View(context);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public final int getCount() {
        return mCount;
    }

    @Override
    public final Object getItem(int position) {
        if (position > (mItemList.size() - 1)) {
            return EMPTY_OBJECT;
        }
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public final int getItemViewType(int position) {
        Object obj = getItem(position);
        // Looks up the item's class name among the registered names; an unregistered class gives
        // -1. Example: after setViewTypeClass(NGGUser.class, String.class), an NGGUser gives 0 and
        // a String gives 1.
        return mViewTypeArray.indexOfValue(obj.getClass().getName());
    }

    @Override
    public final int getViewTypeCount() {
        return mViewTypeArray.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    /**
     * viewTypeを取得する.
     */
    public final int getClassViewType(Class viewTypeClass) {
        return mViewTypeArray.indexOfValue(viewTypeClass.getName());
    }

    public final boolean isEqualViewType(Class viewTypeClass, int type) {
        return getClassViewType(viewTypeClass) == type;
    }

    /**
     * viewType対応関係を設定.
     */
    public void setViewTypeClass(Class... viewTypeClasses) {
        // Classes are stored at keys 0, 1, 2 and so on in argument order. A second call overwrites
        // from key 0, and keys past its length keep the earlier classes.
        int pos = 0;
        for (Class cls : viewTypeClasses) {
            mViewTypeArray.put(pos, cls.getName());
            pos++;
        }
    }

    /**
     * itemListのゲッタ。
     */
    @NonNull
    public ArrayList<Object> getItemList() {
        return mItemList;
    }

    /**
     * itemListのセッタ。
     */
    public void setItemList(@NonNull List<Object> itemList) {
        // Copied as in the constructor, then the count is refreshed through notifyDataSetChanged.
        mItemList = new ArrayList<>(itemList);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The count is refreshed before observers are told, so they read the new size.
        updateCount();
        super.notifyDataSetChanged();
    }

    public void updateCount() {
        mCount = mItemList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns null here; BlockUserListAdapter overrides this to build its rows.
        return null;
    }
}
