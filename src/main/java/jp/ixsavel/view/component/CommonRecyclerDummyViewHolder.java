/*
 * A view holder whose only content is a full-width blank view of a given pixel height, used as
 * spacing in a list; the height is set at creation and can be changed on rebind.
 */
package jp.ixsavel.view.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.ixsavel.R;

/**
 * RecyclerViewの位置改善のダミーホルダー
 */
public class CommonRecyclerDummyViewHolder extends RecyclerView.ViewHolder {

    public final View mDummyView;

    public CommonRecyclerDummyViewHolder(View itemView, int height) {

        super(itemView);

        mDummyView = itemView.findViewById(R.id.dummy_view);
        // Width always matches the parent; the height is taken as given, in pixels as LayoutParams
        // use, and replaces any earlier params.
        mDummyView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height));
    }

    public void setViewHeight(int height) {

        mDummyView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height));
    }
}
