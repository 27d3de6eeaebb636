/*
 * Row holder that shows a single message in its info_text_view; setInfo does nothing when the
 * layout has no such view.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;

public class EmptyDataInfoViewHolder extends RecyclerView.ViewHolder{
    public final TextView mInfoTextView;

    public EmptyDataInfoViewHolder(View itemView) {
        super(itemView);
        mInfoTextView = (TextView) itemView.findViewById(R.id.info_text_view);
    }

    public void setInfo(String info) {
        if (mInfoTextView != null) {
            mInfoTextView.setText(info);
        }
    }
}
