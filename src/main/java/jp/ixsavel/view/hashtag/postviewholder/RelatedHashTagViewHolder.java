/*
 * Binds one chip of the related hashtag row. Position 0 becomes a header that cannot be tapped and
 * shows the relation string. Every other position shows the tag with a leading # and opens a
 * hashtag feed for it when tapped.
 */
package jp.ixsavel.view.hashtag.postviewholder;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.view.hashtag.HashTagFeedActivity;

public class RelatedHashTagViewHolder extends RecyclerView.ViewHolder {
    public RelatedHashTagViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(final String hashTag) {
        int position = getAdapterPosition();
        TextView textView = (TextView) itemView.findViewById(R.id.hashtag_text);
        // Set for every position; the header branch then replaces it, so the empty string the
        // adapter binds at 0 never shows as a bare #.
        textView.setText(String.format("#%s", hashTag));
        // Top padding is reused for the bottom. Left and right are rewritten on each bind because
        // a recycled holder may still carry the header's wider left padding.
        int verticalPadding = itemView.getPaddingTop();
        int rightPadding = itemView.getPaddingRight();
        if (position == 0) {
            int leftPadding = (int) itemView.getResources().getDimension(R.dimen.dp16);
            itemView.setPadding(leftPadding, verticalPadding, rightPadding, verticalPadding);
            textView.setText(R.string.relation);
            textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_black_50));
            // The header clears any listener an earlier bind left, so only tags open a feed.
            textView.setOnClickListener(null);
        } else {
            itemView.setPadding(rightPadding, verticalPadding, rightPadding, verticalPadding);
            textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.app_red));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    context.startActivity(new HashTagFeedActivity.IntentBuilder(context)
                            .hashTag(hashTag)
                            .build());
                }
            });
        }
    }

}
