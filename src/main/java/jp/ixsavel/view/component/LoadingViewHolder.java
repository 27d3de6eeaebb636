/*
 * RecyclerView holder that only wraps the given view, with no fields or binding of its own.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LoadingViewHolder extends RecyclerView.ViewHolder {
    public LoadingViewHolder(View v) {
        super(v);
    }
}
