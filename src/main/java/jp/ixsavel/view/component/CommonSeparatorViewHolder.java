/*
 * Wraps a separator view and lets the adapter give it a pixel height at bind time, always full
 * width.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.ixsavel.R;

/**
 * 汎用Separator(区切り)View
 */
public class CommonSeparatorViewHolder extends RecyclerView.ViewHolder {

    private final View mSeparatorView;

    public CommonSeparatorViewHolder(View itemView) {

        super(itemView);
        mSeparatorView = itemView.findViewById(R.id.common_separator_view);
    }

    /**
     * 指定の高さをセット
     */
    public void setHeight(int height) {
        // A layout without common_separator_view leaves the field null, and setHeight then does
        // nothing.
        if (mSeparatorView != null) {
            mSeparatorView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height));
        }
    }
}
