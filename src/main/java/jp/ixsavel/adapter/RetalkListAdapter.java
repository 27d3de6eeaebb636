/*
 * Lists repost entries, one row per NGGPost, each inflated from a single layout and filled by a
 * ReTalkPostViewHolder.
 */
package jp.ixsavel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.view.timeline.postdetail.ReTalkPostViewHolder;

public class RetalkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<NGGPost> mReTalkPosts = new ArrayList<>();

    /**
     * Appends to the existing posts instead of replacing them. Null or empty input skips the
     * refresh.
     */
    public void setReTalkPosts(List<NGGPost> posts) {
        if (posts == null || posts.size() == 0) {
            return;
        }
        mReTalkPosts.addAll(posts);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View replyCell = inflater.inflate(R.layout.item_retalk_user, parent, false);
        return new ReTalkPostViewHolder(replyCell);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of another type are left unbound.
        if (!(holder instanceof ReTalkPostViewHolder)) {
            return;
        }

        // The bounds check keeps the lookup inside mReTalkPosts.
        if (position < 0 || position >= mReTalkPosts.size()) {
            return;
        }

        ReTalkPostViewHolder retalkViewHolder = (ReTalkPostViewHolder) holder;
        retalkViewHolder.bind(mReTalkPosts.get(position));
    }

    @Override
    public int getItemCount() {
        return mReTalkPosts.size();
    }
}
