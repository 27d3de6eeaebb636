/*
 * Binds the post header. Only for news posts does it also set the news title and URL text and add
 * links to that URL; for other posts those views keep their previous content.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.utils.LinkUtil;

/**
 * ポストのヘッダー情報とニュースのタイトル、リンクを表示するViewHolder
 */
public class NewsPostDetailHeaderViewHolder extends BasePostDetailHeaderViewHolder {

    public NewsPostDetailHeaderViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(NGGPost post) {
        init(post);

        if (!post.isNews()) {
            return;
        }

        final TextView title = (TextView) itemView.findViewById(R.id.news_title);
        title.setText(post.getNewsTitle());

        final TextView urlView = (TextView) itemView.findViewById(R.id.news_link);
        // A null URL is shown as empty text before links are added.
        urlView.setText(post.getNewsUrl() == null ? "" : post.getNewsUrl());
        LinkUtil.addLink(urlView, post.getTalkId());
    }
}
