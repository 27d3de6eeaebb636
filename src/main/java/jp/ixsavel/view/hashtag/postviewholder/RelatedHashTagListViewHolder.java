/*
 * Hosts a nested horizontal list of related hashtags. The constructor gives the inner RecyclerView
 * a horizontal layout and its own adapter once, and bind hands each new tag list to that adapter.
 */
package jp.ixsavel.view.hashtag.postviewholder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.view.hashtag.RelatedHashTagListAdapter;

public class RelatedHashTagListViewHolder extends RecyclerView.ViewHolder {
    public RelatedHashTagListViewHolder(View itemView) {
        super(itemView);
        RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.related_hashtag_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new RelatedHashTagListAdapter());
    }

    public void bind(List<String> items) {
        RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.related_hashtag_list);
        // The cast holds only because the constructor put this adapter type on the same view.
        RelatedHashTagListAdapter adapter = (RelatedHashTagListAdapter) recyclerView.getAdapter();
        adapter.setItems(items);
    }
}
