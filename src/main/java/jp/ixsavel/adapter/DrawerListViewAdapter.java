/*
 * Drawer list adapter that renders TextDto items as text rows, registering TextDto with the base
 * class as its view type. getView returns EMPTY_VIEW for a null item. For a TextDto it inflates
 * view_drawer_textview with the item's title; for any other item it returns convertView unchanged.
 */
package jp.ixsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.model.view.dto.TextDto;

public class DrawerListViewAdapter extends BaseTypeListViewAdapter {
    public DrawerListViewAdapter(Context context, List<Object> items) {
        super(context, items);
        setViewTypeClass(TextDto.class);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        Object obj = getItem(position);
        if (obj == null) {
            return EMPTY_VIEW;
        }
        if (isEqualViewType(TextDto.class, viewType)) {
            TextDto textDto = (TextDto) obj;
            // A new TextView is inflated on every call; convertView is not reused.
            TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_drawer_textview, parent, false);
            convertView = textView;
            textView.setText(textDto.title);
        }

        return convertView;
    }
}
