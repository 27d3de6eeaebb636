/*
 * A view holder for a profile list header that adds no state or behaviour to
 * RecyclerView.ViewHolder.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ProfileRecyclerHeaderViewHolder extends RecyclerView.ViewHolder {

    public ProfileRecyclerHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
