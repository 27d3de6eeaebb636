/*
 * Shows a count next to an icon for one of three row types. The view type fixed in the constructor
 * picks the icon and the top margin of the layout. The number is formatted by
 * StringUtil.delimitDigits.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.utils.StringUtil;

/**
 * 何かのカウントを表示するViewHolder
 */
public class CountViewHolder extends RecyclerView.ViewHolder {

    private ImageView mIcon;
    private TextView mCount;
    /**
     * Fixed at construction. bind acts only for RETALK_COUNT, CLAP_COUNT and POST_COMMENT_COUNT.
     */
    private PostDetailViewType mViewType;
    private View mLayout;

    public CountViewHolder(View itemView, PostDetailViewType viewType) {
        super(itemView);
        mViewType = viewType;
        mIcon = (ImageView) itemView.findViewById(R.id.action_icon);
        mCount = (TextView) itemView.findViewById(R.id.action_count);
        mLayout = itemView.findViewById(R.id.action_layout);
    }

    /**
     * For any other view type it returns before touching the text, so the count, icon and margin
     * stay as they were.
     */
    public void bind(long count) {
        if (mViewType == PostDetailViewType.RETALK_COUNT) {
            mIcon.setImageResource(R.drawable.retalk_icon_gray);
            // Retalk rows get the dp1 dimension as top margin, while clap and comment rows get
            // dp12. getDimensionPixelSize converts the dimension to whole pixels.
            setTopMargin(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.dp1));
        } else if (mViewType == PostDetailViewType.CLAP_COUNT) {
            mIcon.setImageResource(R.drawable.vector_post_detail_clap);
            setTopMargin(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.dp12));
        } else if (mViewType == PostDetailViewType.POST_COMMENT_COUNT) {
            mIcon.setImageResource(R.drawable.comment_icon_gray);
            setTopMargin(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.dp12));
        } else {
            return;
        }
        mCount.setText(StringUtil.delimitDigits(String.valueOf(count)));
    }

    /**
     * Updates only the text, keeping the icon and margin from the last bind.
     */
    public void setCount(long count) {
        mCount.setText(StringUtil.delimitDigits(String.valueOf(count)));
    }

    /**
     * The margin is in pixels. It only changes the margin when the layout has margin params.
     */
    private void setTopMargin(int topMargin) {
        if (mLayout == null) {
            return;
        }
        if (mLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mLayout.getLayoutParams();
            // Left, right and bottom keep their current values; only the top margin is replaced.
            p.setMargins(p.leftMargin, topMargin, p.rightMargin, p.bottomMargin);
        }
    }
}
