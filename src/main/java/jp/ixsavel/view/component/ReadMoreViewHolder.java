/*
 * Row holder that passes taps on its whole item view to an optional listener. With no listener,
 * taps are ignored.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ReadMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface ItemClickListener{
        void onClick(View view);
    }
    private ItemClickListener mClickListener;
    /**
     * Leaves the listener null, so the row still receives taps but does nothing with them.
     */
    public ReadMoreViewHolder(View itemView) {
        this(itemView, null);
    }
    public ReadMoreViewHolder( View itemView, ItemClickListener listener ) {
        super( itemView );
        mClickListener = listener;
        itemView.setOnClickListener( this );
    }

    @Override
    public void onClick( View itemView ) {
        if( mClickListener != null ) {
            mClickListener.onClick( itemView );
        }
    }
}
