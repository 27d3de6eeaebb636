/*
 * Shows hashtag suggestions in a RecyclerView and reports taps on them. addList replaces the
 * backing list and redraws every row. Each row holder prefixes its string with "#" when bound, and
 * its click handler passes the tapped text to the listener given at construction.
 */
package jp.ixsavel.view.component.keyboard;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;

public class KeyboardHashTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This list is owned by the adapter: addList clears it and copies the elements in, so later
     * changes to the caller's list do not reach the rows.
     */
    private final List<String> mHashTags = new ArrayList<>();
    private final OnItemClickListener mListener;

    public KeyboardHashTagAdapter(final OnItemClickListener listener) {
        mListener = listener;
    }

    public void addList(final List<String> list) {
        mHashTags.clear();
        mHashTags.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new HashTagItemViewHolder(inflater.inflate(R.layout.item_hashtag_suggest, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (!(holder instanceof HashTagItemViewHolder)) {
            return;
        }
        final HashTagItemViewHolder h = (HashTagItemViewHolder) holder;
        h.bind(mHashTags.get(position));
    }

    @Override
    public int getItemCount() {
        return mHashTags.size();
    }

    public interface OnItemClickListener {
        void onClick(final String hashTag);
    }

    private class HashTagItemViewHolder extends RecyclerView.ViewHolder {

        public HashTagItemViewHolder(View itemView) {
            super(itemView);
            // The click listener is attached once, when the holder is created, not on each bind.
            // It reads the text back from the view, so it always matches the row currently bound.
            itemView.findViewById(R.id.hashtag_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The reported string is the displayed text, so it keeps the "#" that bind
                    // adds: binding "cafe" makes this report "#cafe".
                    mListener.onClick(((TextView) view).getText().toString());
                }
            });
        }

        public void bind(final String text) {
            ((TextView) itemView.findViewById(R.id.hashtag_text)).setText(String.format("#%s", text));
        }
    }
}
