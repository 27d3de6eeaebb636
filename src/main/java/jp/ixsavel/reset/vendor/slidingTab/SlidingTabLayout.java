package jp.ixsavel.reset.vendor.slidingTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ixsavel.R;

/**
 * ViewPagerのページタイトルを並べるタブ
 * The tabs share the width evenly, show each page title (which may span two lines), and a bar
 * under the selected tab follows the pager while it scrolls. Tapping a tab selects its page.
 * Page change events from the pager are passed on to the listener set here.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int INDICATOR_HEIGHT_DIPS = 3;
    private static final int TAB_TEXT_SIZE_SP = 12;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private boolean mViewPagerAnimate = true;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * ViewPagerのページ切替を受け取るリスナーを設定する
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * @param animate タブをタップしてページを切り替える時にスクロールさせる場合true
     */
    public void setViewPagerAnimate(boolean animate) {
        mViewPagerAnimate = animate;
    }

    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * タイトルを読み直す(件数が変わった時)
     */
    public void refreshTitles() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter.getCount() != mTabStrip.getChildCount()) {
            mTabStrip.removeAllViews();
            populateTabStrip();
            return;
        }
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            ((TextView) mTabStrip.getChildAt(i)).setText(adapter.getPageTitle(i));
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tabView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
            tabView.setText(adapter.getPageTitle(i));
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position, mViewPagerAnimate);
                }
            });
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            scrollTo(selectedChild.getLeft() + positionOffset, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position >= 0 && position < mTabStrip.getChildCount()) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTitle = mTabStrip.getChildAt(position);
                scrollToTab(position, (int) (positionOffset * selectedTitle.getWidth()));
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A tap on a tab moves the pager without scroll events when it does not animate.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * タブを並べ、選択中のタブの下にバーを描くレイアウト
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            mIndicatorHeight = (int) (INDICATOR_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);
            mIndicatorPaint.setColor(ContextCompat.getColor(context, R.color.app_red));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            if (childCount == 0 || mSelectedPosition >= childCount) {
                return;
            }
            View selected = getChildAt(mSelectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // Between two pages the bar lies part way to the next tab.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left = mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left;
                right = mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right;
            }
            int height = getHeight();
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
        }
    }
}
