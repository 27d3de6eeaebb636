/*
 * A list row that, when tapped anywhere, posts a PostCommentReadPreviousEvent on the shared bus
 * for whoever loads earlier comments; it holds no state.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.ixsavel.reset.model.event.PostCommentReadPreviousEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;

public class PostCommentReadPreviousViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public PostCommentReadPreviousViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        BusProvider.getInstance().post(new PostCommentReadPreviousEvent());
    }
}
