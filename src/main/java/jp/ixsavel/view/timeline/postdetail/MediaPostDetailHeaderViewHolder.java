/*
 * Binds the post header plus a media thumbnail loaded from the post's thumbnail URL. The play
 * button is visible only for post type 6. A tap on either the thumbnail or the button opens
 * ImageFlickActivity with this post's talk id and post id.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;

/**
 * ポストのヘッダー情報とそのポストに添付されているメディア(スタンプ、動画、画像)を表示するViewHolder
 */
public class MediaPostDetailHeaderViewHolder extends BasePostDetailHeaderViewHolder {

    // 画像
    private SimpleDraweeView mMediaThumbnail;
    // 動画の再生ボタン
    private ImageView mPlayButton;

    /**
     * Separate from the base class's private mPost. bind sets it to the same post, and the click
     * listeners read it.
     */
    private NGGPost mPost;

    public MediaPostDetailHeaderViewHolder(View itemView) {
        super(itemView);

        mMediaThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.post_media_thumbnail);
        mPlayButton = (ImageView) itemView.findViewById(R.id.video_play_button);
    }

    public void bind(NGGPost post) {
        init(post);
        mPost = post;

        // Listeners are set again on every bind. They read mPost when tapped, so they always act
        // on the latest bound post.
        mMediaThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFlickActivity.launchActivityFromDetail(v.getContext(), mPost.getTalkId(), (int) mPost.getPostId());
            }
        });
        // loadImage hides the view for an empty URL and sizes it by post type.
        loadImage(mMediaThumbnail, post.getThumbnail());
        final int type = post.getPostType();
        mPlayButton.setVisibility(type == 6 ? View.VISIBLE : View.GONE);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFlickActivity.launchActivityFromDetail(v.getContext(), mPost.getTalkId(), (int) mPost.getPostId());
            }
        });
    }
}
