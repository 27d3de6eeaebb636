/*
 * Draws a thin divider in the gap that getItemOffsets reserves around each RecyclerView child: to
 * the right of each item in horizontal mode, or above each item except position 0 in vertical
 * mode. Color and thickness are read from resources once, at construction. When the adapter is a
 * LayoutsListAdapter, ranking-talk, section-header and top-section-header items get no gap at all.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.ixsavel.R;
import jp.ixsavel.model.view.dto.SectionHeaderDto;
import jp.ixsavel.model.view.dto.TopRankingTalkDto;
import jp.ixsavel.model.view.dto.TopSectionHeaderDto;
import jp.ixsavel.view.toptab.trend.LayoutsListAdapter;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private int mDividerThickness;
    private Paint mDivider = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mIsHorizontal;

    public DividerDecoration(Context context, boolean isHorizontal) {
        mDivider.setColor(ContextCompat.getColor(context,R.color.line_gray));
        mDividerThickness = context.getResources().getDimensionPixelSize(R.dimen.divider_height);
        mIsHorizontal = isHorizontal;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left;
            int right;
            int top;
            int bottom;
            if(mIsHorizontal) {
                // Places the line in the gap getItemOffsets reserves at the child's decorated right
                // edge, moved with any translation so it follows animations.
                left = layoutManager.getDecoratedRight(child)
                        - params.rightMargin + Math.round(ViewCompat.getTranslationX(child)) - mDividerThickness;
                right = left + mDividerThickness;
                top = parent.getPaddingTop();
                bottom = parent.getHeight() - parent.getPaddingBottom();
            } else {
                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();
                // In vertical mode the reserved gap is the top offset, so the line starts at the
                // decorated top: with thickness 2 and a child at y=100, the decorated top is 98
                // and the line covers 98 to 100, shifted by any translationY.
                top = layoutManager.getDecoratedTop(child) - params.topMargin
                        + Math.round(ViewCompat.getTranslationY(child));
                bottom = top + mDividerThickness;
            }
            c.drawRect(left, top, right, bottom, mDivider);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Uses the layout position so the offset matches what is laid out now, even while adapter
        // updates are pending.
        final int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        if (parent.getAdapter() instanceof LayoutsListAdapter) {
            Object dto = ((LayoutsListAdapter) parent.getAdapter()).getItem(position);
            if (dto instanceof TopRankingTalkDto ||
                    dto instanceof SectionHeaderDto ||
                    dto instanceof TopSectionHeaderDto) {
                outRect.set(0, 0, 0, 0);
                return;
            }
        }
        if(mIsHorizontal) {
            outRect.set(0, 0, mDividerThickness, 0);
        } else {
            // The first item gets no top gap, so no space is left above the list's first row.
            outRect.set(0, (position == 0) ? 0 : mDividerThickness, 0, 0);
        }
    }
}
