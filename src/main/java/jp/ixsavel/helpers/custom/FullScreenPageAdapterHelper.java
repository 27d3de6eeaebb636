/*
 * Makes each page the parent's width plus the padding on both sides and pads its content back
 * inward. For a 1080 px parent and 16 px padding, the item is 1112 px wide with a 1080 px content
 * area, so neighbouring pages are separated by their padding.
 */
package jp.ixsavel.helpers.custom;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FullScreenPageAdapterHelper implements IPageAdapterHelper {
    private final int mPagePadding;

    public FullScreenPageAdapterHelper(int padding) {
        this.mPagePadding = padding;
    }

    @Override
    public void onCreateViewHolder(ViewGroup parent, View itemView) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        layoutParams.width = parent.getWidth() + mPagePadding * 2;
        itemView.setLayoutParams(layoutParams);
    }

    @Override
    public void onBindViewHolder(View itemView, int position, int itemCount) {
        itemView.setPadding(mPagePadding, 0, mPagePadding, 0);
    }
}
