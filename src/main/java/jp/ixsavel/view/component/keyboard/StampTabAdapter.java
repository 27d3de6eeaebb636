/*
 * Draws the row of stamp pack tabs and tracks which pack is selected. Each position's pack id
 * doubles as its view type, so onCreateViewHolder builds the history tab for -1 and a pack tab
 * fixed to its id otherwise. A tap calls selectPack, which rebinds every tab so only the selected
 * one shows the colored icon and white background. The tap then reports the tapped position to the
 * listener. Pack tabs reopen their icon from assets on every bind.
 */
package jp.ixsavel.view.component.keyboard;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.ixsavel.R;

public class StampTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This pack id marks the history tab, and it is also the view type of that row.
     */
    private final int HISTORY = -1;
    private final List<Integer> mPackIds;
    private OnTabChangeListener mListener;
    /**
     * Pack 16 counts as selected until selectPack is first called.
     */
    private Integer mSelectedPackId = 16;

    public StampTabAdapter(final OnTabChangeListener listener, final List<Integer> list) {
        mListener = listener;
        mPackIds = list;
        notifyDataSetChanged();
    }

    /**
     * Stores the id and rebinds every row. Unlike a tap, it does not notify the listener.
     */
    public void selectPack(int packId) {
        mSelectedPackId = packId;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == HISTORY) {
            return new HistoryTabViewHolder(inflater.inflate(R.layout.item_stamp_history_tab, parent, false));
        } else {
            return new TabViewHolder(inflater.inflate(R.layout.item_stamp_tab, parent, false), viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TabViewHolder) {
            TabViewHolder h = (TabViewHolder) holder;
            h.bind();
        } else if (holder instanceof HistoryTabViewHolder) {
            HistoryTabViewHolder h = (HistoryTabViewHolder) holder;
            h.bind();
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Each pack gets its own view type, so a holder is only recycled for the same pack. That
        // lets TabViewHolder keep its pack id fixed from creation.
        return mPackIds.get(position);
    }

    @Override
    public int getItemCount() {
        return mPackIds.size();
    }

    private class HistoryTabViewHolder extends RecyclerView.ViewHolder {
        private ImageView mHistoryTab;

        public HistoryTabViewHolder(View itemView) {
            super(itemView);
            mHistoryTab = (ImageView) itemView.findViewById(R.id.history_tab);
            mHistoryTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selection is updated before the listener runs, so the tabs already show the
                    // new choice when it reacts.
                    selectPack(HISTORY);
                    if (mListener == null) {
                        return;
                    }
                    // The listener receives the tab's layout position, not its pack id.
                    mListener.onTabChanged(getLayoutPosition());
                }
            });
        }

        public void bind() {
            // The drawable, the selected state and the background all follow the same test, so a
            // re-bind after selectPack switches all three together.
            mHistoryTab.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), mSelectedPackId == HISTORY ? R.drawable.stamp_history_selected: R.drawable.stamp_history));
            mHistoryTab.setSelected(mSelectedPackId == HISTORY);
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), mSelectedPackId == HISTORY ? android.R.color.white : android.R.color.transparent));
        }
    }

    private class TabViewHolder extends RecyclerView.ViewHolder {
        /**
         * Taken from the view type at creation. Because view types are per pack, it stays valid
         * when the holder is rebound.
         */
        private final int mPackId;
        private ImageView mTab;

        public TabViewHolder(View itemView, Integer packId) {
            super(itemView);
            mPackId = packId;
            mTab = (ImageView) itemView.findViewById(R.id.stamp_tab);
            mTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectPack(mPackId);
                    if (mListener == null) {
                        return;
                    }
                    mListener.onTabChanged(getLayoutPosition());


                }
            });
        }

        public void bind() {
            // mSelectedPackId is an Integer, and comparing it with the int mPackId unboxes it, so
            // the ids compare by value. With pack 16 selected, the path is
            // "pack/0016/0016_ic.png"; otherwise it is "pack/0016/0016_ic_gray.png".
            final String format = mSelectedPackId == mPackId ? "pack/%04d/%04d_ic.png" : "pack/%04d/%04d_ic_gray.png";
            final String imagePath = String.format(format, mPackId, mPackId);
            Drawable drawable = null;
            InputStream stream = null;
            try {
                // If the asset cannot be opened, the exception is logged and drawable stays null,
                // which leaves the tab without an image.
                stream = itemView.getContext().getAssets().open(imagePath);
                drawable = Drawable.createFromStream(stream, null);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, whether decoding succeeded or failed.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            mTab.setImageDrawable(drawable);
            mTab.setSelected(mSelectedPackId == mPackId);
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), mSelectedPackId == mPackId ? android.R.color.white : android.R.color.transparent));
        }
    }

    /**
     * Called after a user tap, with the tapped tab's position.
     */
    public interface OnTabChangeListener {
        void onTabChanged(final int position);
    }
}
