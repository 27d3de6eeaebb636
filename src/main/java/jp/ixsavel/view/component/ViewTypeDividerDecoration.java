/*
 * Draws gray divider rectangles next to RecyclerView items whose view type equals the ordinal of
 * one of the chosen enum constants, and reserves space for them. getItemOffsets adds mThickness on
 * one side of each matching item: left or top when toFront is set, right or bottom otherwise,
 * depending on orientation. The adapter's first or last item gets no space. onDraw walks the
 * attached children, picks the same types and paints a rectangle of that thickness at the matching
 * edge. Adapters must return enum ordinals as their view types for any item to match.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import jp.ixsavel.R;

/**
 * Decorator for {@link RecyclerView}s that draws divider lines and reserves space for them
 * next to items whose view type matches one of the selected enum values.
 */
public class ViewTypeDividerDecoration<T extends Enum> extends RecyclerView.ItemDecoration {

    private Paint mDivider;
    private boolean mIsHorizontal;
    /**
     * True places the divider before an item (left or top), false after it (right or bottom).
     */
    private boolean mToFront;
    private int mThickness;
    /**
     * The list is stored as given, and its ordinals are compared directly with adapter view types.
     */
    private List<T> mSelectedTypes;

    public ViewTypeDividerDecoration(Context context, List<T> selectedTypes, boolean isHorizontal, boolean toFront) {
        mDivider = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDivider.setColor(ContextCompat.getColor(context, R.color.line_gray));
        // Thickness in whole pixels, used both as the drawn rectangle's width or height and as the
        // reserved offset.
        mThickness = context.getResources().getDimensionPixelSize(R.dimen.divider_height);
        mSelectedTypes = selectedTypes;
        mIsHorizontal = isHorizontal;
        mToFront = toFront;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!isSelectedType(parent.getChildViewHolder(child).getItemViewType())) {
                continue;
            }


            RecyclerView.LayoutParams layoutParams =
                    (RecyclerView.LayoutParams) child.getLayoutParams();


            int left;
            int right;
            int top;
            int bottom;

            if (mIsHorizontal) {
                // Example with toFront false: right 300, rightMargin 8 and thickness 2 give a
                // rectangle from x 292 to 294.
                left = mToFront ?
                        child.getLeft() : child.getRight() - layoutParams.rightMargin;
                right = left + mThickness;
                top = child.getPaddingTop();
                bottom = child.getHeight();
            } else {
                left = child.getLeft();
                right = child.getRight();
                // Example with toFront false: bottom 500, bottomMargin 0 and thickness 2 give a
                // rectangle from y 500 to 502.
                top = mToFront ? child.getTop() : child.getBottom() - layoutParams.bottomMargin;
                bottom = top + mThickness;
            }

            // The edge child is skipped: index 0 when mToFront is true, the last child otherwise.
            // Only children of the selected view types reach this point.
            if (mToFront && i == 0 || !mToFront && i == childCount - 1) {
                continue;
            }

            c.drawRect(left, top, right, bottom, mDivider);

        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Uses the layout position the child was last laid out at, not a freshly computed adapter
        // position.
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        int currentType;
        RecyclerView.Adapter adapter = parent.getAdapter();
        // A position past the end is clamped to the last index; with 10 items, position 10 asks
        // for the view type of item 9.
        currentType = adapter.getItemViewType(adapter.getItemCount() <= position ?
                adapter.getItemCount() - 1 : position);

        // The first matching constant sets the offset and returns. Each non-matching constant
        // resets outRect to zero, so an item whose type is not selected gets no space.
        for (T enumType : mSelectedTypes) {
            if (enumType.ordinal() == currentType) {
                // Only one side receives mThickness. Example: vertical, toFront false and not the
                // last item gives (0, 0, 0, thickness).
                outRect.set(
                        mIsHorizontal && mToFront && !isFirstView(view, parent) ? mThickness : 0,
                        !mIsHorizontal && mToFront && !isFirstView(view, parent) ? mThickness : 0,
                        mIsHorizontal && !mToFront && !isLastView(view, parent) ? mThickness : 0,
                        !mIsHorizontal && !mToFront && !isLastView(view, parent) ? mThickness : 0
                );
                return;
            }
            outRect.set(0, 0, 0,0);
        }
    }

    private boolean isSelectedType(int viewType) {
        for (T enumType : mSelectedTypes) {
            if (enumType.ordinal() == viewType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the adapter position, so a view that reports NO_POSITION (-1) counts as neither first
     * nor last.
     */
    private boolean isFirstView(View view, RecyclerView parent) {
        return parent.getChildAdapterPosition(view) == 0;
    }
    /**
     * Compares against itemCount - 1; with 5 items, only adapter position 4 counts as last.
     */
    private boolean isLastView(View view, RecyclerView parent) {
        return parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount()-1;
    }
}
