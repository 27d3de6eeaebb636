/*
 * Row holder for one hashtag search result. bind shows the tag with a leading '#' and makes only
 * the text view open the hashtag feed for that tag. The row itself gets no listener.
 */
package jp.ixsavel.view.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.view.hashtag.HashTagFeedActivity;

public class SearchHashTagViewHolder extends RecyclerView.ViewHolder {

    public SearchHashTagViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(final String hashTag) {
        TextView hashTagView = (TextView)itemView.findViewById(R.id.hashtag_text);
        // For hashTag "cats" the text reads "#cats", while the value given to the feed builder
        // stays "cats".
        hashTagView.setText(String.format("#%s", hashTag));
        // A new listener is set on every bind and replaces the one from the earlier item, so a
        // recycled row opens the tag it currently shows.
        hashTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                context.startActivity(
                        new HashTagFeedActivity.IntentBuilder(context)
                        .hashTag(hashTag)
                        .build());
            }
        });
    }

}
