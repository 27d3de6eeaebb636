/*
 * Binds a post that quotes a comment and adds reply text. bind renders the reply from every body
 * after the first, then fills the comment card from the post's attached comment: its text, and its
 * sender's name, avatar and official mark. Tapping the card goes through the holder's own click
 * handling, links open the post detail, and the sender's name or avatar opens their profile.
 */
package jp.ixsavel.view.timeline;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.view.activity.TabProfileActivity;

public class QuoteCommentViewHolder extends PostViewHolder{
    private View mCommentLayout;
    private TextView mCommenterName;
    private SimpleDraweeView mCommenterThumbnail;
    private ImageView mOfficialMark;
    private TextView mCommentText;
    private TextView mReplyPostText;

    public QuoteCommentViewHolder(View itemView, PostCallbacks callbacks) {
        super(itemView, PostViewType.COMMENT, callbacks);
        mCommentLayout = itemView.findViewById(R.id.comment_layout);
        mCommenterName = (TextView) itemView.findViewById(R.id.comment_user_name);
        mCommenterThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.comment_user_thumbnail);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);
        mCommentText = (TextView) itemView.findViewById(R.id.comment_text);
        mReplyPostText = (TextView) itemView.findViewById(R.id.post_text);
    }

    @Override
    public void bind(NGGPost post) {
        // With one body or fewer bindReply is skipped and the reply text is cleared.
        if (post.getBodyList() != null && post.getBodyList().size() > 1) {
            bindReply(post);
        } else {
            mReplyPostText.setText(null);
        }
        bindComment(post);
    }

    private void bindReply(final NGGPost post) {
        Context context = itemView.getContext();
        List<BodyDto.BaseBodyType> bodyList = post.getBodyList();
        // bind calls this only with two or more bodies, so the subList is never empty. Example:
        // bodies [quote, text A, text B] render A and B.
        if (bodyList != null && bodyList.size() >= 1) {
            // the first body is the quoted comment, the rest is the reply text
            bodyList = bodyList.subList(1, bodyList.size());
            SpannableStringBuilder str = SpannableUtil.getPostType1SpannableStringBuilder(context, bodyList);
            mReplyPostText.setText(str);
            if (LinkUtil.addLink(mReplyPostText, post.getTalkId(), new LinkUtil.OnClickListener() {
                @Override
                public void onClicked() {
                    super.onClicked();
                    mCallbacks.onOpenDetail(post);
                }
            })) {
                // The base64 url is computed only when addLink returns true and none is cached
                // yet.
                if (post.getUrlBase64() == null) {
                    post.updateUrlBase64();
                }
            }
        }
    }

    private void bindComment(final NGGPost post) {
        NGGComment comment = post.getComment();

        // A missing comment or empty comment body list returns early, leaving the comment views as
        // an earlier bind set them.
        if (comment == null || comment.getCommentBodyList().size() == 0) {
            return;
        }

        // Each BodyType1 overwrites the text, so the last text body wins; with none, the earlier
        // text stays.
        for (BodyDto.BaseBodyType bodyType : comment.getCommentBodyList()) {
            if (bodyType instanceof BodyDto.BodyType1) {
                BodyDto.BodyType1 body1 = (BodyDto.BodyType1) bodyType;
                mCommentText.setText(body1.text);
            }
        }

        // Unlike the reply text, the return value is ignored and the base onClicked is not called
        // before opening the detail.
        LinkUtil.addLink(mCommentText, post.getTalkId(), new LinkUtil.OnClickListener() {
            @Override
            public void onClicked() {
                mCallbacks.onOpenDetail(post);
            }
        });

        // The holder itself is the listener, so PostViewHolder must implement
        // View.OnClickListener.
        mCommentLayout.setOnClickListener(this);
        // A new drawable is fetched and set on every bind.
        Drawable drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.shape_comment);
        mCommentLayout.setBackground(drawable);

        // The sender is dereferenced without a null check, so every comment reaching here needs
        // one.
        final NGGUser commenter = comment.getCommentSender();
        // A null thumbnail clears the previous commenter's image on a recycled holder.
        if (commenter.getThumbnail() != null) {
            mCommenterThumbnail.setImageURI(Uri.parse(commenter.getThumbnail()));
        } else {
            mCommenterThumbnail.setImageURI((Uri) null);
        }
        mCommenterName.setText(commenter.getName());
        // INVISIBLE rather than GONE keeps the mark's space in the layout.
        mOfficialMark.setVisibility(commenter.isOfficial() ? View.VISIBLE : View.INVISIBLE);

        this.mCommenterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both profile listeners capture this bind's commenter and pass the same
                // "talkroom" argument.
                TabProfileActivity.launchActivityWithUserId(v.getContext(), commenter.getUserId(), "talkroom");
            }
        });
        this.mCommenterThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabProfileActivity.launchActivityWithUserId(v.getContext(), commenter.getUserId(), "talkroom");
            }
        });
    }
}
