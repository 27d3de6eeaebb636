package jp.ixsavel.view.timeline.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * スクロールを制御するLayoutManager
 * smoothScrollToPosition brings the target item to the centre of the list at an even, slower
 * speed than the default, so the paged background list settles on the chosen page.
 */
public class ScrollControlLayoutManager extends LinearLayoutManager {

    /** 1インチ進むのにかける時間(ms)。既定は25 */
    private static final float MILLISECONDS_PER_INCH = 100f;

    private final Context mContext;

    public ScrollControlLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mContext = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(mContext) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // The item's centre is moved onto the list's centre.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
