/*
 * Lists blocked users with an unblock button on each, plus plain text rows for String items. It
 * registers NGGUser as view type 0 and String as 1, disables the text rows, and removes users by
 * id. Its Filter replaces the adapter's items with the users whose names match, so the unfiltered
 * list is not kept here.
 */
package jp.ixsavel.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;

/**
 * ブロックユーザリスト表示アダプタ
 */
public class BlockUserListAdapter extends BaseTypeListViewAdapter implements Filterable {

    protected View.OnClickListener mUnBlockClickListener;
    protected Context mContext;
    protected LayoutInflater mInflater;

    /**
     * The base class copies the items; the unblock listener is shared by all rows.
     */
    public BlockUserListAdapter(Context context, List<Object> itemList,
            View.OnClickListener unBlockClickListener) {
        super(context, itemList);
        setViewTypeClass(NGGUser.class, String.class);
        mInflater = LayoutInflater.from(context);
        mUnBlockClickListener = unBlockClickListener;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final int type = getItemViewType(position);
        final Object obj = getItem(position);
        // Only a null entry in the list gives EMPTY_VIEW. Positions past the end come back as the
        // base class's placeholder, whose type matches neither branch below.
        if (obj == null) {
            return EMPTY_VIEW;
        }

        if (isEqualViewType(NGGUser.class, type)) {
            final NGGUser user = (NGGUser) obj;
            // A fresh row is inflated each time and the passed view is discarded.
            view = mInflater.inflate(R.layout.listview_item_block_user, viewGroup, false);
            if (user.getThumbnail() != null) {
                SimpleDraweeView drawed = (SimpleDraweeView) view
                        .findViewById(R.id.block_user_icon_thumb_network_image_view);
                drawed.setImageURI(Uri.parse(user.getThumbnail()));
            }
            TextView textView = (TextView) view.findViewById(R.id.block_user_name_text_view);
            textView.setText(user.getName());
            textView = (TextView) view.findViewById(R.id.block_user_detail_text_view);
            textView.setText(user.getDetail());
            // The user is stored as the button's tag so the one shared listener can tell which
            // user was clicked.
            view.findViewById(R.id.block_remove_button).setTag(user);
            view.findViewById(R.id.block_remove_button).setOnClickListener(mUnBlockClickListener);
        } else if (isEqualViewType(String.class, type)) {
            final String infoText = (String) obj;
            // Text rows show the String item itself in item_empty_data.
            view = mInflater.inflate(R.layout.item_empty_data, viewGroup, false);
            view.setClickable(false);
            TextView textView = (TextView) view.findViewById(R.id.info_text_view);
            textView.setText(infoText);
        }
        // Items of neither registered class return the incoming view unchanged.
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        final int type = getItemViewType(position);
        // Text rows report disabled so the list does not treat them as selectable.
        if (isEqualViewType(String.class, type)) {
            return false;
        }
        return super.isEnabled(position);
    }

    /**
     * ListViewから条件に合うアイテムを削除する。リストも更新
     */
    public void removeItem(@NonNull NGGUser targetItem) {
        // Uses the iterator's remove so entries can be dropped during the loop. Every user with a
        // matching id is removed, not only the first, and a target with no match changes nothing.
        // notifyDataSetChanged then refreshes the cached count.
        Iterator<Object> it = getItemList().iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof NGGUser) {
                NGGUser user = (NGGUser) obj;
                if (user.getUserId().equals(targetItem.getUserId())) {
                    it.remove();
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * フィルター機能
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                //ここでフィルタ処理
                results.values = new ArrayList<Object>();
                results.count = 0;
                // An empty query returns an empty list, so publishing it empties the adapter.
                if (TextUtils.isEmpty(constraint)) {
                    return results;
                }

                List<Object> tmpList = new ArrayList<>();
                // Iterates the live item list. Only NGGUser items whose name contains the query,
                // matched case-sensitively, are kept, so String rows are always dropped.
                for (Object item : getItemList()) {
                    if (item instanceof NGGUser) {
                        NGGUser user = (NGGUser) item;
                        if (!TextUtils.isEmpty(user.getName()) && user.getName()
                                .contains(constraint)) {
                            tmpList.add(item);
                        }
                    }
                }
                results.values = tmpList;
                results.count = tmpList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // setItemList copies the result and refreshes the count. The previous items are
                // gone from the adapter, so showing all users again needs a new setItemList call
                // from outside.
                List<Object> itemList = (List<Object>) results.values;
                setItemList(itemList);
            }
        };
    }
}
