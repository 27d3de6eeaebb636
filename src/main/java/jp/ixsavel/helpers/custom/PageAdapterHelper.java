/*
 * Sizes pages so each neighbour shows a strip of shownPageWidth beside a margin. Inner margins
 * shrink with the scale, and the first and last pages get outer margins wide enough to sit
 * centred.
 */
package jp.ixsavel.helpers.custom;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import jp.ixsavel.utils.ViewUtil;

public class PageAdapterHelper implements IPageAdapterHelper {
    private final float mScale;
    private final float mPageMargin;
    private final float mShownPageWidth;

    public PageAdapterHelper(float scale, float pageMargin, float shownPageWidth) {
        this.mScale = scale;
        this.mPageMargin = pageMargin;
        this.mShownPageWidth = shownPageWidth;
    }

    @Override
    public void onCreateViewHolder(ViewGroup parent, View itemView) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // For a 1080 px parent, 20 px margin and 40 px shown width: 1080 - 2 * (20 + 40) = 960 px.
        layoutParams.width = (int) (parent.getWidth() - 2 * (mPageMargin + mShownPageWidth));
        itemView.setLayoutParams(layoutParams);
    }

    @Override
    public void onBindViewHolder(View itemView, int position, int itemCount) {
        // Inner margin is margin * (1 - scale): 20 px at scale 0.9 gives 2 px. The first page's
        // left and the last page's right become margin + shownPageWidth (60 px in the example), so
        // edge pages centre like the others.
        int rightMargin = (int) (mPageMargin * (1 - mScale));
        int leftMargin = (int) (mPageMargin * (1 - mScale));
        if (position == 0) {
            leftMargin = (int) (mPageMargin + mShownPageWidth);
        }
        if (position == itemCount - 1) {
            rightMargin = (int) (mPageMargin + mShownPageWidth);
        }
        ViewUtil.setViewMargin(itemView, leftMargin, 0, rightMargin, 0);
    }
}
