package jp.ixsavel.view.component;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.ixsavel.adapter.TimelineHeaderAdapter;

/**
 * タイムライン向けのHeader
 */
public class TimelineHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Inline date headers keyed by the adapter's header id, so every item sharing an id reuses one
     * measured holder. clearHeaderCache empties this map and the unread header only.
     */
    private final Map<Long, RecyclerView.ViewHolder> mDateHeaderCache;
    /**
     * Floating (top) header holders, also keyed by header id. clearHeaderCache leaves this map
     * untouched, so entries stay bound to the position first seen for each id.
     */
    private final Map<Long, RecyclerView.ViewHolder> mDateFloatingHeaderCache;
    private final TimelineHeaderAdapter mAdapter;

    /**
     * One shared unread header, created lazily and measured once. It is reused for whichever
     * position the adapter reports as having one.
     */
    private RecyclerView.ViewHolder mUnreadHeader;
    private int mTopHeaderMargin = 0;
    // Tween alpha 0.0 透明 ～ 1.0 実体
    private float mCurrentTopHeaderAlpha = 1.0f;

    private TimelineHeaderDecoration(TimelineHeaderAdapter adapter) {
        mAdapter = adapter;
        mDateHeaderCache = new HashMap<>();
        mDateFloatingHeaderCache = new HashMap<>();
    }

    /**
     * Throws NullPointerException on a null adapter, so mAdapter is never null in instances built
     * here.
     */
    public static TimelineHeaderDecoration createTimelineHeaderDecoration(TimelineHeaderAdapter adapter) {
        if (adapter == null) {
            throw new NullPointerException("TimelineHeaderAdapter should not be null.");
        }
        return new TimelineHeaderDecoration(adapter);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Offsets reserve room above the item for the unread header and then the date header.
        // onDrawOver paints them into that gap in the same order.
        int position = parent.getChildAdapterPosition(view);
        int y = 0;

        if (position != RecyclerView.NO_POSITION) {
            if (mAdapter.hasUnreadHeaderViewHolder(position)) {
                RecyclerView.ViewHolder unreadHeader = getUnreadHeader(parent);
                if (unreadHeader != null && unreadHeader.itemView != null) {
                    // The height is 0 until the header has been measured and laid out, so the
                    // first pass may reserve no space.
                    y += unreadHeader.itemView.getHeight();
                }
            }
            if (hasDateHeader(position)) {
                RecyclerView.ViewHolder dateHeader = getDateHeader(parent, position);
                if (dateHeader != null && dateHeader.itemView != null) {
                    y += dateHeader.itemView.getHeight();
                }
            }

        }
        outRect.set(0, y, 0, 0);
    }

    public void clearHeaderCache() {
        mDateHeaderCache.clear();
        mUnreadHeader = null;
    }

    /**
     * Hit-tests only the inline date headers. The bounds include the translation drawView sets,
     * because the headers are drawn, not attached to the layout.
     */
    public View findHeaderViewUnder(float x, float y) {
        for (RecyclerView.ViewHolder holder : mDateHeaderCache.values()) {
            View child;
            if ((child = holder.itemView) == null) {
                continue;
            }

            float translationX = ViewCompat.getTranslationX(child);
            float translationY = ViewCompat.getTranslationY(child);

            if (x >= child.getLeft() + translationX
                    && x <= child.getRight() + translationX
                    && y >= child.getTop() + translationY
                    && y <= child.getBottom() + translationY) {
                return child;
            }
        }
        return null;
    }

    public float getCurrentTopHeaderAlpha() {
        return mCurrentTopHeaderAlpha;
    }

    /**
     * Long.MAX_VALUE from getHeaderId means "no header" throughout this class. Position 0 always
     * gets a header, even if its own id is Long.MAX_VALUE.
     */
    private boolean hasDateHeader(int position) {
        // position 0 は必ずdateHeader
        if (mAdapter == null) {
            return false;
        }
        if (position == 0) {
            return true;
        }
        long headerId = mAdapter.getHeaderId(position);

        if (Long.MAX_VALUE == headerId) {
            return false;
        }

        // Items with no header are skipped when comparing. For ids A, MAX, A at positions 0..2,
        // position 2 gets no new header.
        long prevHeaderId = findValidPreviousHeaderId(position);
        // There is no header when no earlier item has a valid id.
        if (prevHeaderId == Long.MAX_VALUE) {
            return false;
        }
        return headerId != prevHeaderId;
    }

    /**
     * 前のHeaderIDを探し出す
     *
     * @param position 位置
     * @return 前のHeaderID, 無い場合はLong.MAX_VALUE
     */
    private long findValidPreviousHeaderId(int position) {
        if (position < 1) {
            return Long.MAX_VALUE;
        }
        long prevHeaderId;
        // This is a linear scan back toward 0, so cost grows with the length of a run of
        // header-less items.
        for (int i = position - 1; i >= 0; i--) {
            prevHeaderId = mAdapter.getHeaderId(i);
            if (prevHeaderId != Long.MAX_VALUE) {
                return prevHeaderId;
            }
        }
        return Long.MAX_VALUE;
    }

    /**
     * Builds the sticky header with the floating view holder type but binds it through
     * onBindDateHeaderViewHolder. It is measured against the parent once, then cached by id.
     */
    private RecyclerView.ViewHolder getFloatingDateHeader(RecyclerView parent, int position) {
        if (parent == null || mAdapter == null) {
            return null;
        }

        long headerId = mAdapter.getHeaderId(position);

        if (headerId == Long.MAX_VALUE) {
            return null;
        }

        if (mDateFloatingHeaderCache.containsKey(headerId)) {
            return mDateFloatingHeaderCache.get(headerId);
        } else {
            RecyclerView.ViewHolder holder = mAdapter.onCreateFloatingDateHeaderViewHolder(parent);
            if (holder == null || holder.itemView == null) {
                return null;
            }
            View header = holder.itemView;
            mAdapter.onBindDateHeaderViewHolder(holder, position);

            // The width is forced to the parent's width and the height is left unbounded. Padding
            // is removed via getChildMeasureSpec, so the header wraps its content vertically.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    header.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    header.getLayoutParams().height);

            header.measure(childWidthSpec, childHeightSpec);

            // A layout at 0,0 is needed so getHeight and draw work. The real position is applied
            // later by canvas translation in drawView.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            mDateFloatingHeaderCache.put(headerId, holder);

            return holder;
        }
    }

    private RecyclerView.ViewHolder getDateHeader(RecyclerView parent, int position) {
        if (parent == null || mAdapter == null) {
            return null;
        }

        long headerId = mAdapter.getHeaderId(position);

        if (headerId == Long.MAX_VALUE) {
            return null;
        }

        if (mDateHeaderCache.containsKey(headerId)) {
            return mDateHeaderCache.get(headerId);
        } else {
            RecyclerView.ViewHolder holder = mAdapter.onCreateDateHeaderViewHolder(parent);
            if (holder == null || holder.itemView == null) {
                return null;
            }
            View header = holder.itemView;
            mAdapter.onBindDateHeaderViewHolder(holder, position);

            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    header.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    header.getLayoutParams().height);

            header.measure(childWidthSpec, childHeightSpec);

            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            // The first position bound for an id decides the content for every item sharing that
            // id.
            mDateHeaderCache.put(headerId, holder);

            return holder;
        }
    }

    private RecyclerView.ViewHolder getUnreadHeader(RecyclerView parent) {
        if (mUnreadHeader != null) {
            return mUnreadHeader;
        }

        // A null result is stored, so every later call retries creation.
        mUnreadHeader = mAdapter.onCreateUnreadHeaderViewHolder(parent);
        if (mUnreadHeader == null || mUnreadHeader.itemView == null) {
            return null;
        }
        View header = mUnreadHeader.itemView;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                header.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                header.getLayoutParams().height);

        header.measure(childWidthSpec, childHeightSpec);

        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

        return mUnreadHeader;
    }

    private RecyclerView.ViewHolder getTopHeader(RecyclerView parent, int position) {
        return getFloatingDateHeader(parent, position);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();

        // draw headers
        for (int index = 0; index < childCount; index++) {
            View child = parent.getChildAt(index);
            if (child == null) {
                continue;
            }

            int position = parent.getChildAdapterPosition(child);

            if (position == RecyclerView.NO_POSITION) {
                continue;
            }

            int childLeft;
            int childTop = 0;

            if (mAdapter.hasUnreadHeaderViewHolder(position)) {
                RecyclerView.ViewHolder unreadHeader = getUnreadHeader(parent);
                if (unreadHeader == null) {
                    continue;
                }
                View header = unreadHeader.itemView;
                if (header == null) {
                    continue;
                }
                childLeft = child.getLeft();
                int unreadTop = getUnreadHeaderPosition(parent, child, header, position);

                // The date header is stacked below the unread header. childTop starts at the
                // unread header's height for that reason.
                childTop = header.getHeight();

                drawView(c, header, childLeft, unreadTop);
            }

            if (hasDateHeader(position)) {
                RecyclerView.ViewHolder dateHeader = getDateHeader(parent, position);
                if (dateHeader == null) {
                    continue;
                }
                View header = dateHeader.itemView;
                if (header == null) {
                    continue;
                }
                childLeft = child.getLeft();
                childTop += getDateHeaderPosition(parent, child, header, position);

                childTop += header.getHeight();

                // childTop is now the bottom edge, so subtracting the height gives the date
                // header's top.
                drawView(c, header, childLeft, childTop - header.getHeight());
            }
        }

        // The sticky header is drawn last so it covers the inline headers.
        drawTopHeader(c, parent);
    }

    private void drawTopHeader(Canvas c, RecyclerView parent) {
        if (parent == null || c == null) {
            return;
        }

        mTopHeaderMargin = mAdapter.getTopHeaderTopMargin();

        // Picks the child whose floating header should show at the top. See getLastInvisibleChild.
        View child = getLastInvisibleChild(parent);

        if (child == null) {
            return;
        }

        int position = parent.getChildAdapterPosition(child);
        RecyclerView.ViewHolder topHeaderViewHolder = getTopHeader(parent, position);
        if (topHeaderViewHolder == null || topHeaderViewHolder.itemView == null) {
            return;
        }
        View topHeader = topHeaderViewHolder.itemView;

        int childLeft = child.getLeft();

        // Padding defaults come from the top header and may be replaced by the unread header's
        // padding when it leads the next section.
        int contentHeight = 0, topPadding = topHeader.getPaddingTop(), bottomPadding = topHeader.getPaddingBottom();

        Pair<Integer, Integer> firstVisibleHeaderInfo = getFirstVisibleHeaderInfo(parent);

        if (firstVisibleHeaderInfo.first != RecyclerView.NO_POSITION) {
            if (mAdapter.hasUnreadHeaderViewHolder(firstVisibleHeaderInfo.first)) {
                RecyclerView.ViewHolder unreadHeader = getUnreadHeader(parent);
                if (unreadHeader != null && unreadHeader.itemView != null) {
                    contentHeight += unreadHeader.itemView.getHeight();
                    topPadding = unreadHeader.itemView.getPaddingTop();
                    if (!hasDateHeader(firstVisibleHeaderInfo.first)) {
                        bottomPadding = unreadHeader.itemView.getPaddingTop();
                    }
                }
            }
        }

        if (firstVisibleHeaderInfo.first != RecyclerView.NO_POSITION
                && hasDateHeader(firstVisibleHeaderInfo.first)) {
            contentHeight += topHeader.getHeight();
        }

        // childHeight is the content height minus both paddings. childHeightWithPadding adds them
        // back to get the full contentHeight.
        int childHeight = contentHeight - topPadding;

        childHeight -= bottomPadding;

        int childHeightWithPadding = childHeight + topPadding + bottomPadding;

        // The alpha is chosen from the gap d = next header top - childHeight, with p = topPadding
        // + bottomPadding and H = childHeightWithPadding. For d >= p it is 1. For 0 <= d < p it
        // fades linearly (p=20, d=5 gives 0.25). For -H <= d < 0 it is 0. For -2H <= d < -H it
        // fades back in. Below -2H it stays at -1, which drawView treats as fully opaque.
        float alpha = -1.0f;
        if (firstVisibleHeaderInfo.second - childHeight >= topPadding + bottomPadding) {
            alpha = 1.0f;
        } else if (firstVisibleHeaderInfo.second - childHeight < topPadding + bottomPadding
                && firstVisibleHeaderInfo.second - childHeight >= 0) {
            // Fade out
            alpha = (float) (firstVisibleHeaderInfo.second - childHeight) / (float) (topPadding + bottomPadding);
        } else if (firstVisibleHeaderInfo.second - childHeight < 0
                && firstVisibleHeaderInfo.second - childHeight >= -childHeightWithPadding) {
            alpha = 0.0f;
        } else if (firstVisibleHeaderInfo.second - childHeight < -childHeightWithPadding
                && firstVisibleHeaderInfo.second - childHeight >= -(2 * childHeightWithPadding)) {
            // Fade in
            alpha = -(float) (firstVisibleHeaderInfo.second - childHeight + childHeightWithPadding) / (float) (childHeightWithPadding);
        }

        // A non-negative adapter alpha overrides the computed fade.
        mCurrentTopHeaderAlpha = mAdapter.getTopHeaderAlpha() >= 0 ? mAdapter.getTopHeaderAlpha() : alpha;
        drawView(c, topHeader, childLeft, mTopHeaderMargin, mCurrentTopHeaderAlpha);
    }

    private void drawView(Canvas c, View v, int x, int y) {
        drawView(c, v, x, y, 1.0f);
    }

    private void drawView(Canvas c, View v, int x, int y, float alpha) {
        if (c == null || v == null) return;
        boolean translucent = false;
        // Only alphas in [0,1) need an offscreen layer. A value of 1 or negative draws directly.
        if (alpha >= 0 && alpha < 1.0) {
            translucent = true;
        }
        v.invalidate();
        c.save();
        c.translate(x, y);
        if (translucent) {
            // The nested save is popped by the inner restore, before the outer translate is
            // restored.
            c.saveLayerAlpha(0, 0, v.getWidth(), v.getHeight(), (int) (alpha * 255.0f), Canvas.ALL_SAVE_FLAG);
        }
        // The translation is recorded so findHeaderViewUnder can hit-test the drawn position.
        v.setTranslationX(x);
        v.setTranslationY(y);
        v.draw(c);
        if (translucent) {
            c.restore();
        }
        c.restore();
    }

    /**
     * With no top margin this is simply the first child. Otherwise it returns the child just
     * before the first one whose top (minus margin and its header) is below the margin line.
     */
    private View getLastInvisibleChild(RecyclerView parent) {
        if (parent == null || parent.getChildCount() <= 0) {
            return null;
        }

        mTopHeaderMargin = mAdapter.getTopHeaderTopMargin();
        if (mTopHeaderMargin == 0) {
            return parent.getChildAt(0);
        }

        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            int position = parent.getChildAdapterPosition(child);
            int headerHeight = 0;
            RecyclerView.ViewHolder header = getDateHeader(parent, position);
            if (header != null && header.itemView != null) {
                headerHeight = header.itemView.getHeight();
            }
            if (child.getY() - mTopHeaderMargin - headerHeight > 0) {
                // When even the first child qualifies, that child is returned instead of index -1.
                return parent.getChildAt(index != 0 ? index - 1 : index);
            }
        }
        return parent.getChildAt(parent.getChildCount() - 1);
    }

    /**
     * Integer.MAX_VALUE means "not computable". Otherwise the unread header sits above any date
     * header of the same item.
     */
    private int getUnreadHeaderPosition(RecyclerView parent, View child, View header, int position) {
        if (parent == null || child == null || header == null ||
                position == RecyclerView.NO_POSITION) {
            return Integer.MAX_VALUE;
        }
        int top = (int) child.getY();
        top -= header.getHeight();
        if (hasDateHeader(position)) {
            RecyclerView.ViewHolder dateHeader = getDateHeader(parent, position);
            if (dateHeader != null && dateHeader.itemView != null) {
                top -= dateHeader.itemView.getHeight();
            }
        }
        return top;
    }

    private int getDateHeaderPosition(RecyclerView parent, View child, View header, int position) {
        if (parent == null || child == null || header == null ||
                position == RecyclerView.NO_POSITION) {
            return Integer.MAX_VALUE;
        }
        int top = (int) child.getY();
        top -= header.getHeight();
        if (mAdapter.hasUnreadHeaderViewHolder(position)) {
            RecyclerView.ViewHolder unreadHeader = getUnreadHeader(parent);
            if (unreadHeader != null && unreadHeader.itemView != null) {
                top -= unreadHeader.itemView.getHeight();
            }
        }
        return top;
    }

    /**
     * Returns position and top (minus margin) of the header nearest the top edge. NO_POSITION with
     * MAX_VALUE means none was found. Negative tops are remembered until the first positive one
     * ends the scan.
     */
    private Pair<Integer, Integer> getFirstVisibleHeaderInfo(RecyclerView parent) {
        if (parent == null) {
            return Pair.create(RecyclerView.NO_POSITION, Integer.MAX_VALUE);
        }

        int nextHeaderPosition = RecyclerView.NO_POSITION;
        int nextHeaderTop = Integer.MAX_VALUE;

        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            if (child == null) {
                continue;
            }
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            int headerTop = Integer.MAX_VALUE;
            // Unread takes precedence, and its top already accounts for a date header below it.
            if (mAdapter.hasUnreadHeaderViewHolder(position)) {
                RecyclerView.ViewHolder unreadHeader = getUnreadHeader(parent);
                if (unreadHeader != null) {
                    headerTop = getUnreadHeaderPosition(parent, child, unreadHeader.itemView, position);
                    headerTop -= mTopHeaderMargin;
                }
            } else if (hasDateHeader(position)) {
                RecyclerView.ViewHolder dateHeader = getDateHeader(parent, position);
                if (dateHeader != null) {
                    headerTop = getDateHeaderPosition(parent, child, dateHeader.itemView, position);
                    headerTop -= mTopHeaderMargin;
                }
            }

            if (headerTop != Integer.MAX_VALUE && headerTop > 0) {
                if (nextHeaderTop == Integer.MAX_VALUE) {
                    nextHeaderTop = headerTop;
                    nextHeaderPosition = position;
                } else if (Math.abs(headerTop) < Math.abs(nextHeaderTop)) {
                    nextHeaderPosition = position;
                    nextHeaderTop = headerTop;
                } else {
                    return Pair.create(nextHeaderPosition, nextHeaderTop);
                }
                return Pair.create(nextHeaderPosition, nextHeaderTop);
            } else if (headerTop != Integer.MAX_VALUE) {
                nextHeaderTop = headerTop;
                nextHeaderPosition = position;
            }
        }
        return Pair.create(nextHeaderPosition, nextHeaderTop);
    }
}
