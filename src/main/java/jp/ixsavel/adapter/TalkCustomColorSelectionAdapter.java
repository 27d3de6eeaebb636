/*
 * Shows a list of colors and highlights at most one row, the one at mSelectedPosition.
 * setSelectedPosition and setColorList both redraw every row, and holders register on attach and
 * unregister on detach.
 */
package jp.ixsavel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.data.model.Color;
import jp.ixsavel.view.timeline.custom.TalkCustomColorSelectionViewHolder;

public class TalkCustomColorSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Color> mColorList = new ArrayList<>();
    /**
     * -1 matches no position, so no row is highlighted until a selection is set.
     */
    private int mSelectedPosition = -1;

    public TalkCustomColorSelectionAdapter(final List<Color> colorList) {
        if (colorList != null) {
            // The colors are copied into this adapter's own list, so later changes to the caller's
            // list do not show until setColorList is called.
            mColorList.addAll(colorList);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new TalkCustomColorSelectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_talk_custom_color, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ((TalkCustomColorSelectionViewHolder) holder).bind(position, mColorList.get(position), position == mSelectedPosition);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof TalkCustomColorSelectionViewHolder) ((TalkCustomColorSelectionViewHolder) holder).register();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof TalkCustomColorSelectionViewHolder) ((TalkCustomColorSelectionViewHolder) holder).unregister();
    }

    @Override
    public int getItemCount() {
        return mColorList.size();
    }

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
        // A full refresh redraws both the previously and the newly selected rows.
        notifyDataSetChanged();
    }

    /**
     * A null list empties the colors.
     */
    public void setColorList(List<Color> colorList) {
        mColorList.clear();
        if (colorList != null) {
            mColorList.addAll(colorList);
        }
        // mSelectedPosition is kept as is, so it may now point at a different color in the new
        // list.
        notifyDataSetChanged();
    }

}
