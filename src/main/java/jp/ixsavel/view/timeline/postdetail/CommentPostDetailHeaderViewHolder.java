/*
 * Binds the detail header for a comment. init fills the shared post header, then bind adds the
 * commenter's thumbnail and name, the comment text and the post text, both texts with links added
 * for the post's talk id. Taps on the commenter's thumbnail or name open that user's profile.
 * These handlers read the comment stored by bind, so they depend on bind having run first.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.view.activity.TabProfileActivity;

public class CommentPostDetailHeaderViewHolder extends BasePostDetailHeaderViewHolder {

    /**
     * Set in bind only after both post and comment are known to be non-null. The two click
     * listeners read it.
     */
    private NGGComment mComment;

    private SimpleDraweeView mCommentUserThumbnail;
    private TextView mCommentUserName;
    private TextView mCommentText;

    private TextView mPostText;

    public CommentPostDetailHeaderViewHolder(View itemView) {
        super(itemView);
        mCommentUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.comment_user_thumbnail);
        mCommentUserThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mComment.getCommentSender() == null || TextUtils.isEmpty(mComment.getCommentSender().getUserId())) {
                    return;
                }
                TabProfileActivity.launchActivityWithUserId(v.getContext(), mComment.getCommentSender().getUserId(), "comment");
            }
        });
        mCommentUserName = (TextView) itemView.findViewById(R.id.comment_user_name);
        mCommentUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mComment.getCommentSender() == null || TextUtils.isEmpty(mComment.getCommentSender().getUserId())) {
                    return;
                }
                TabProfileActivity.launchActivityWithUserId(v.getContext(), mComment.getCommentSender().getUserId(), "comment");
            }
        });
        mCommentText = (TextView) itemView.findViewById(R.id.comment_text);
        mPostText = (TextView) itemView.findViewById(R.id.post_text);
    }

    public void bind(NGGPost post, NGGComment comment) {
        if (post == null || comment == null) {
            return;
        }

        // init fills the shared header and stores the post that the base class's thumbnail and
        // name taps use.
        init(post);
        mComment = comment;

        // The comment sender may be null, as the click handlers also expect.
        if (comment.getCommentSender() != null) {
            // A null sender or thumbnail leaves the previous image and name in place.
            if (comment.getCommentSender().getThumbnail() != null) {
                mCommentUserThumbnail.setImageURI(Uri.parse(comment.getCommentSender().getThumbnail()));
            }
            mCommentUserName.setText(comment.getCommentSender().getName());
        }
        // Only the first comment body entry is read, and it is cast to BodyType1. The list must
        // therefore be non-empty and start with a BodyType1; otherwise get or the cast throws.
        BodyDto.BodyType1 bodyType1 = (BodyDto.BodyType1) comment.getCommentBodyList().get(0);
        mCommentText.setText(bodyType1.text);
        LinkUtil.addLink(mCommentText, post.getTalkId());

        final SpannableStringBuilder spannableStringBuilder = SpannableUtil.getPostType1SpannableStringBuilder(itemView.getContext(), post.getBodyList());
        mPostText.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        // When addLink returns true and the post has no Base64 URL yet, updateUrlBase64 is called.
        // The null check keeps it from running again on later rebinds of the same post.
        if (LinkUtil.addLink(mPostText, post.getTalkId()) && post.getUrlBase64() == null) {
            post.updateUrlBase64();
        }
    }
}
