/*
 * Feeds a horizontal list of related hashtags whose first row is a header slot. The adapter
 * reports one more row than it holds tags, and binds an empty string at position 0.
 */
package jp.ixsavel.view.hashtag;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.view.hashtag.postviewholder.RelatedHashTagViewHolder;

public class RelatedHashTagListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> mHashTags = new ArrayList<>();

    public void setItems(List<String> hashTags) {
        // Copies the tags into the adapter's own list, so later changes to the caller's list do
        // not reach the adapter.
        mHashTags.clear();
        mHashTags.addAll(hashTags);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new RelatedHashTagViewHolder(inflater.inflate(R.layout.item_hashtag_related, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Tags shift by one: with [a, b] the count is 3, position 1 binds a and position 2 binds
        // b.
        if (holder instanceof RelatedHashTagViewHolder) {
            ((RelatedHashTagViewHolder) holder).bind(position == 0 ? "" : mHashTags.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        return mHashTags.size() + 1;
    }
}
