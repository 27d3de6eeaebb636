/*
 * Holds a list header row and sets the text of its header_title view.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;

public class TalkMemberListHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView mHeaderTitle;

    public TalkMemberListHeaderViewHolder(View itemView) {
        super(itemView);
        mHeaderTitle = (TextView) itemView.findViewById(R.id.header_title);
    }

    /**
     * The view is looked up once in the constructor. This method only replaces its text.
     */
    public void setTitle(String title) {
        mHeaderTitle.setText(title);
    }

}
