/*
 * Shows one hashtag in a trend list row, tints its drawable with the blue_gray color, and opens
 * the hashtag feed screen for that tag when the row is tapped.
 */
package jp.ixsavel.view.toptab.trend;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.hashtag.HashTagFeedActivity;

class TrendHashTagViewHolder extends RecyclerView.ViewHolder {

    TrendHashTagViewHolder(View itemView){
        super(itemView);
    }

    public void bind(final String hashTag) {
        TextView textView = (TextView) itemView.findViewById(R.id.hash_tag);
        textView.setText(hashTag);
        ViewUtil.setTextViewDrawableColor(textView, ContextCompat.getColor(itemView.getContext(), R.color.blue_gray));

        // A new listener is set on every bind, replacing the previous one, so a recycled row opens
        // the tag it now shows.
        itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // The intent is built from the tapped view's context and carries the bound tag.
                Intent intent = new HashTagFeedActivity.IntentBuilder(context)
                        .hashTag(hashTag)
                        .build();
                context.startActivity(intent);
            }
        });
    }
}
