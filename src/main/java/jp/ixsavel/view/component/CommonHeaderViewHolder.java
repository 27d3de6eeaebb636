/*
 * Holds a header row's title view and sets its text.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;

/**
 * 共通ヘッダービューホルダ
 */
public class CommonHeaderViewHolder extends RecyclerView.ViewHolder {

    public final TextView mTitleTextView;

    public CommonHeaderViewHolder(View itemView) {

        super(itemView);

        mTitleTextView = (TextView) itemView.findViewById(R.id.title_text_view);
    }

    public void setInfo(String title) {

        // A layout without title_text_view leaves the field null, and setInfo then does nothing.
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }
}
