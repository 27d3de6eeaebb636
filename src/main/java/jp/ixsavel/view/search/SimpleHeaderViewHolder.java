/*
 * Shows a plain section header with fixed text. The two-argument constructor sets the name and
 * hides the more button, while the one-argument form leaves both for later calls.
 */
package jp.ixsavel.view.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;

public class SimpleHeaderViewHolder extends RecyclerView.ViewHolder {

    public SimpleHeaderViewHolder(View itemView) {
        super(itemView);
    }

    public SimpleHeaderViewHolder(View itemView, String name) {
        super(itemView);
        setName(name);
        itemView.findViewById(R.id.more_search_result_button).setVisibility(View.GONE);
    }

    /**
     * The header view is looked up on every call, so setName can be called again to change the
     * text.
     */
    public void setName(String name) {
        TextView headerText = (TextView) itemView.findViewById(R.id.search_section_header_text);
        headerText.setText(name);
    }
}
