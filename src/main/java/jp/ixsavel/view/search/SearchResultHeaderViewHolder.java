/*
 * Binds the header row that shows the total search hit count, formatted with
 * StringUtil.delimitDigits and placed into a string resource.
 */
package jp.ixsavel.view.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.utils.StringUtil;

public class SearchResultHeaderViewHolder extends RecyclerView.ViewHolder {

    public SearchResultHeaderViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The label view is looked up on every bind, because no reference to it is stored.
     */
    public void bind(int hitCount) {
        Context context = itemView.getContext();
        TextView hitCountLabel = (TextView) itemView.findViewById(R.id.search_hit_count);
        hitCountLabel.setText(
                context.getString(
                        R.string.label_search_all_result,
                        StringUtil.delimitDigits(String.valueOf(hitCount)))
        );
    }

}
