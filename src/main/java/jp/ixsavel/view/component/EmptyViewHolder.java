/*
 * Holder for a row that needs no binding; it only wraps the given view.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyViewHolder extends RecyclerView.ViewHolder{

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
