/*
 * Binds one news row: image, title, talk name and display time. A tap opens the news URL in the
 * web view or, when the row has no URL, opens the talk timeline at the row's post.
 */
package jp.ixsavel.view.toptab.trend;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.model.view.dto.NewsDto;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.view.activity.WebViewActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

class TrendNewsViewHolder extends RecyclerView.ViewHolder {
    TrendNewsViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(final NewsDto n) {
        // With no image URL the view is cleared, since a recycled row may hold a previous image.
        SimpleDraweeView thumb = (SimpleDraweeView) itemView.findViewById(R.id.news_image);
        if (!TextUtils.isEmpty(n.image)) {
            thumb.setImageURI(Uri.parse(n.image));
        } else {
            thumb.setImageURI((Uri) null);
        }
        TextView title = (TextView) itemView.findViewById(R.id.news_title);
        title.setText(n.title);

        TextView talkName = (TextView) itemView.findViewById(R.id.news_talk_name);
        talkName.setText(n.talkName);

        // With no display time, the view keeps whatever text it already held; the stored value is
        // multiplied by 1000 before formatting.
        if (n.displayTime != null) {
            TextView displayTime = (TextView) itemView.findViewById(R.id.news_display_time);
            displayTime.setText(DateParseUtil.toTimeOrDay(itemView.getContext(), n.displayTime.getTime() * 1000L));
        }

        // The listener is replaced on every bind and captures this row's NewsDto, so a recycled
        // row opens its current item.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty URL sends the tap to the timeline; otherwise the talk id and
                // post id are each passed twice to the web view.
                if (TextUtils.isEmpty(n.url)) {
                    BaseTimeLineActivity.launchActivityByPostId(itemView.getContext(),
                            n.talkId, n.postId, "trend");
                } else {
                    WebViewActivity.launchActivityForNews(
                            itemView.getContext(), n.url,
                            n.talkId, n.talkId,
                            n.postId, n.postId,
                            null, n.talkThumbnailUrl, "");
                }
            }
        });
    }
}
