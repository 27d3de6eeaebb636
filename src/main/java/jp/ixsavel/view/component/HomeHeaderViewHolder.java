/*
 * Section header row that shows one title, given either as text or as a string resource id
 * resolved through the title view's context; both setters skip a layout without the title view.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;

public class HomeHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView mHeaderTitle;

    public HomeHeaderViewHolder(View itemView) {
        super(itemView);
        mHeaderTitle = (TextView) itemView.findViewById(R.id.home_header_title);
    }

    public void setHeaderTitle(String title) {
        if (mHeaderTitle != null) {
            mHeaderTitle.setText(title);
        }
    }

    public void setHeaderTitle(int id) {
        if (mHeaderTitle != null) {
            mHeaderTitle.setText(mHeaderTitle.getContext().getString(id));
        }
    }
}
