package jp.ixsavel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

abstract public interface TimelineHeaderAdapter<T extends RecyclerView.ViewHolder, R extends RecyclerView.ViewHolder> {
    /**
     * @return header id, or NO_HEADER_ID if no header at given position.
     */
    public long getHeaderId(int position);

    /**
     * @return header top margin
     */
    public int getTopHeaderTopMargin();

    /**
     * @return header alpha
     */
    public float getTopHeaderAlpha();

    /**
     * Create new ViewHolder for date header
     */
    public T onCreateFloatingDateHeaderViewHolder(ViewGroup parent);

    /**
     * Create new ViewHolder for date header
     */
    public T onCreateDateHeaderViewHolder(ViewGroup parent);

    /**
     * Bind data from selected position to the header
     */
    public void onBindDateHeaderViewHolder(T holder, int position);

    /**
     * Create new ViewHolder for unread header
     */
    public R onCreateUnreadHeaderViewHolder(ViewGroup parent);

    /**
     * Whether the position has unread header view holder
     */
    public boolean hasUnreadHeaderViewHolder(int position);

    /**
     * Long.MAX_VALUE, so it can't collide with a real header id.
     */
    public static final long NO_HEADER_ID = Long.MAX_VALUE;
}
