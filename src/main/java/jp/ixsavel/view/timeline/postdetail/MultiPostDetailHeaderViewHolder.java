/*
 * Binds the post header, a media image with a play button, and the post text. The image comes from
 * the post's image string, and the play button is visible only for post type 8. Taps on the image
 * or the button open ImageFlickActivity with this post's talk id and post id. The post text gets
 * links for the talk id.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;

public class MultiPostDetailHeaderViewHolder extends BasePostDetailHeaderViewHolder {

    // 画像
    private SimpleDraweeView mMediaThumbnail;
    // 動画の再生ボタン
    private ImageView mPlayButton;

    private TextView mPostText;

    /**
     * Separate from the base class's private mPost. bind sets it, and the click listeners read it.
     */
    private NGGPost mPost;

    public MultiPostDetailHeaderViewHolder(View itemView) {
        super(itemView);
        mMediaThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.post_media_thumbnail);
        mPlayButton = (ImageView) itemView.findViewById(R.id.video_play_button);
        mPostText = (TextView) itemView.findViewById(R.id.post_text);
    }

    public void bind(NGGPost post) {
        init(post);
        mPost = post;

        mMediaThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFlickActivity.launchActivityFromDetail(v.getContext(), mPost.getTalkId(), (int) mPost.getPostId());
            }
        });
        // Uses getImage rather than getThumbnail. For types 3 and 7, loadImage also parses the
        // view size from this same string.
        loadImage(mMediaThumbnail, post.getImage());
        final int type = post.getPostType();
        mPlayButton.setVisibility(type == 8 ? View.VISIBLE : View.GONE);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFlickActivity.launchActivityFromDetail(v.getContext(), mPost.getTalkId(), (int) mPost.getPostId());
            }
        });

        final SpannableStringBuilder spannableStringBuilder = SpannableUtil.getPostType1SpannableStringBuilder(itemView.getContext(), post.getBodyList());
        mPostText.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        // When addLink returns true and the post has no Base64 URL yet, updateUrlBase64 is called.
        // On later binds the null check skips it.
        if (LinkUtil.addLink(mPostText, mPost.getTalkId()) && post.getUrlBase64() == null) {
            post.updateUrlBase64();
        }
    }
}
