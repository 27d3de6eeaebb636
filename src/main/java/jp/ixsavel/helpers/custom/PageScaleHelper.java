/*
 * Adds a carousel effect to a horizontal RecyclerView with a LinearLayoutManager. It shrinks the
 * pages beside the focused one to the scale, raises the focused page's elevation, and animates the
 * focused page back to full size when scrolling stops. It tracks the horizontal offset by summing
 * scroll deltas and turns snapping off at the first and last page offsets. attachToRecyclerView
 * must be called first, with an adapter and layout manager already set.
 */
package jp.ixsavel.helpers.custom;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.ixsavel.R;
import jp.ixsavel.utils.CommonUtils;

public class PageScaleHelper {


    private final PageLinearSnapHelper mLinearSnapHelper = new PageLinearSnapHelper();
    private final float mPageMargin;
    private final float mShownPageWidth;
    /**
     * Computed after layout in initWidth; 0 until that posted runnable runs.
     */
    private int mOnePageWidth;
    private float mScale;
    /**
     * Running sum of dx since attach; it is correct only while all scrolling is reported through
     * onScrolled.
     */
    private int mCurrentItemOffset;
    private RecyclerView mRecyclerView;
    /**
     * Latest scroll state, read by controlCenterView to pick between animating and setting the
     * scale directly.
     */
    private int mNewState;

    public PageScaleHelper(float scale, float pageMargin, float shownPageWidth) {
        this.mScale = scale;
        this.mPageMargin = pageMargin;
        this.mShownPageWidth = shownPageWidth;
    }

    public void attachToRecyclerView(final RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                mNewState = newState;
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Snapping is turned off at offset 0 and at the last page's offset, so edge
                    // pages are not pulled; with 5 items and a 960 px page that offset is 4 * 960
                    // = 3840.
                    mLinearSnapHelper.setAutoScrollEnable(!(mCurrentItemOffset == 0 || mCurrentItemOffset == getDestItemOffset(mRecyclerView.getAdapter().getItemCount() - 1)));
                } else {
                    mLinearSnapHelper.setAutoScrollEnable(true);
                }
                controlCenterView();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mCurrentItemOffset += dx;
                handleScroll();
                // A zero dx, as in layout passes, still restores the focused page.
                if (dx == 0) {
                    controlCenterView();
                }
            }
        });

        // Width is read in a posted runnable so it uses the measured width after layout.
        initWidth();
        mLinearSnapHelper.attachToRecyclerView(mRecyclerView);
    }

    private void initWidth() {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Same formula as PageAdapterHelper's item width, so offsets line up with page
                // boundaries.
                mOnePageWidth = mRecyclerView.getWidth() - (int) ((mPageMargin + mShownPageWidth) * 2);
                handleScroll();
            }
        });
    }

    /**
     * Offset of a page when pages sit edge to edge: position 2 with a 960 px page gives 1920.
     */
    private int getDestItemOffset(int position) {
        return mOnePageWidth * position;
    }

    /**
     * Takes effect on the next scroll or handleScroll call; views already shown keep their current
     * scale.
     */
    public void setScale(float scale) {
        mScale = scale;
    }

    private void controlCenterView() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // The last completely visible item is treated as the focused page.
        int centerPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        final View centerView = mRecyclerView.getLayoutManager().findViewByPosition(centerPosition);
        if (centerView == null) {
            return;
        }
        // At rest, a shrunk focused page animates back to full size.
        if (centerView.getScaleY() < 1 && mNewState == RecyclerView.SCROLL_STATE_IDLE) {
            centerView.animate().cancel();
            centerView.animate().scaleX(1f).scaleY(1f).start();
        } else if (centerView.getScaleY() > mScale && mNewState != RecyclerView.SCROLL_STATE_IDLE) {
            centerView.animate().cancel();
            if (mNewState == RecyclerView.SCROLL_STATE_DRAGGING) {
                centerView.animate().scaleX(mScale).scaleY(mScale).start();
            } else {
                centerView.setScaleX(mScale);
                centerView.setScaleY(mScale);
            }
        } else if (mScale == 1f) {
            //if page is full and this is last or first page, shrink it
            if ((mRecyclerView.getAdapter().getItemCount() - 1 == centerPosition && !mRecyclerView.canScrollHorizontally(1)) || (centerPosition == 0 && !mRecyclerView.canScrollHorizontally(-1))) {
                if (mNewState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    centerView.animate().cancel();
                    centerView.animate().scaleX(0.95f).scaleY(0.95f).start();
                }
            }
        }
    }

    /**
     * Forces the pages at focus - 1 and focus + 1 to the scale with zero elevation and gives the
     * focused page 20dp of elevation on Android 5+. Pending animations on the neighbours are
     * cancelled so they don't override the set scale.
     */
    public void handleScroll() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int lastIdx = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        View lDistanceView = null;
        View rDistanceView = null;

        // Index 0 has no left neighbour, and the last index has no right one (checked below).
        if (lastIdx > 0) {
            lDistanceView = mRecyclerView.getLayoutManager().findViewByPosition(lastIdx - 1);
        }

        View centerView = mRecyclerView.getLayoutManager().findViewByPosition(lastIdx);

        if (lastIdx < mRecyclerView.getAdapter().getItemCount() - 1) {
            rDistanceView = mRecyclerView.getLayoutManager().findViewByPosition(lastIdx + 1);
        }

        if (lDistanceView != null) {
            lDistanceView.animate().cancel();
            lDistanceView.setScaleX(mScale);
            lDistanceView.setScaleY(mScale);
            if (CommonUtils.isAndroid5Above()) {
                lDistanceView.setElevation(0);
                lDistanceView.setTranslationZ(0);
            }
        }


        if (centerView != null && CommonUtils.isAndroid5Above()) {
            centerView.setElevation(centerView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp20));
            centerView.setTranslationZ(centerView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp20));
        }


        if (rDistanceView != null) {
            rDistanceView.animate().cancel();
            rDistanceView.setScaleX(mScale);
            rDistanceView.setScaleY(mScale);
            if (CommonUtils.isAndroid5Above()) {
                rDistanceView.setElevation(0);
                rDistanceView.setTranslationZ(0);
            }
        }
    }

}
