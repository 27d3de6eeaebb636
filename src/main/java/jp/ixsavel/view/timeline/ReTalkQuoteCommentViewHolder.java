/*
 * Fills a timeline row that quotes another post together with a comment on it. bind reads the
 * row's root post, shows its sender, talk name and any body elements after the first, then hands
 * the root post to bindComment for the comment text and commenter. Taps on the comment text, the
 * reply text, the comment layout and links in either text all go through the inherited
 * openRootPost. Taps on a user's name or thumbnail open that user's profile.
 */
package jp.ixsavel.view.timeline;

import android.content.Context;
import android.net.Uri;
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

public class ReTalkQuoteCommentViewHolder extends PostViewHolder {
    /**
     * Views for the quoted post's sender and talk, filled from the root post in bind.
     */
    private TextView mRootPostUserName;
    private SimpleDraweeView mRootPostUserThumbnail;
    private ImageView mRootPostUserOfficialMark;
    /**
     * Views for the commenter, filled in bindComment from the root post's comment.
     */
    private TextView mCommenterName;
    private SimpleDraweeView mCommenterThumbnail;
    private ImageView mCommenterOfficialMark;
    private TextView mCommentText;
    private TextView mReplyPostText;
    private View mCommentLayout;
    private TextView mRootPostTalkName;

    public ReTalkQuoteCommentViewHolder(View itemView, PostCallbacks callbacks) {
        super(itemView, PostViewType.RT_COMMENT, callbacks);
        mRootPostUserName = (TextView) itemView
                .findViewById(R.id.root_post_user_name);
        mRootPostUserThumbnail = (SimpleDraweeView) itemView
                .findViewById(R.id.root_post_user_thumbnail);
        mRootPostUserOfficialMark = (ImageView) itemView
                .findViewById(R.id.official_mark);
        mCommenterName = (TextView) itemView
                .findViewById(R.id.comment_user_name);
        mCommenterThumbnail = (SimpleDraweeView) itemView
                .findViewById(R.id.comment_user_thumbnail);
        mCommenterOfficialMark = (ImageView) itemView
                .findViewById(R.id.comment_official_mark);
        mCommentText = (TextView) itemView.findViewById(R.id.comment_text);
        // Comment text, reply text and the surrounding comment layout all open the root post, so a
        // tap anywhere in the quoted area has the same effect.
        mCommentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRootPost();
            }
        });
        mReplyPostText = (TextView) itemView.findViewById(R.id.post_text);
        mReplyPostText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRootPost();
            }
        });
        mCommentLayout = itemView.findViewById(R.id.comment_layout);
        mCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRootPost();
            }
        });
        mRootPostTalkName = (TextView) itemView.findViewById(R.id.root_post_talk_name);
    }

    @Override
    public void bind(NGGPost post) {
        final NGGPost rootPost = post.getRootPost();
        // Without a root post the method returns before touching any view, so the row keeps
        // whatever was set on it last.
        if (rootPost == null) {
            return;
        }
        // When the sender is missing, the name, mark, thumbnail and click handlers are cleared.
        final NGGUser retalkUser = rootPost.getPostSenderSafeWay();
        if (retalkUser != null) {
            mRootPostUserName.setText(retalkUser.getName());
            mRootPostUserOfficialMark
                    .setVisibility(retalkUser.isOfficial() ? View.VISIBLE
                            : View.INVISIBLE);
            mRootPostUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabProfileActivity.launchActivityWithUserId(v.getContext(), retalkUser.getUserId(), "talkroom");
                }
            });
            if (retalkUser.getThumbnail() != null) {
                mRootPostUserThumbnail
                        .setImageURI(Uri.parse(retalkUser.getThumbnail()));
            }
            mRootPostUserThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabProfileActivity.launchActivityWithUserId(v.getContext(), retalkUser.getUserId(), "talkroom");
                }
            });
        } else {
            clearRootPostUser(mRootPostUserName, mRootPostUserThumbnail);
            mRootPostUserOfficialMark.setVisibility(View.INVISIBLE);
        }
        // A root post without a talk shows an empty talk name rather than the text set by an
        // earlier bind.
        mRootPostTalkName.setText(rootPost.getTalk() == null ? "" : rootPost.getTalk().getName());

        List<BodyDto.BaseBodyType> bodyList = rootPost.getBodyList();
        // The reply text is cleared first so that a root post with zero or one body element shows
        // no reply; for example a body list of size 1 skips bindReply and leaves this empty.
        mReplyPostText.setText("");
        if (bodyList != null) {
            // Only lists with more than one element are passed on, because bindReply drops the
            // first element; with three elements it renders elements 1 and 2.
            if (bodyList.size() > 1) {
                bindReply(rootPost);
            }
        }
        bindComment(rootPost);
    }

    private void bindReply(NGGPost post) {
        Context context = itemView.getContext();
        List<BodyDto.BaseBodyType> replyBodyTypeList = post.getBodyList();
        // The guard keeps subList(1, size) below from being called on an empty list, where its
        // start would lie past its end.
        if (replyBodyTypeList == null || replyBodyTypeList.size() < 1) {
            //受け取ったPostの中身が空だった場合は何も表示しない
            return;
        }

        SpannableStringBuilder sb = SpannableUtil.getPostType1SpannableStringBuilder(context, replyBodyTypeList.subList(1, replyBodyTypeList.size()));
        mReplyPostText.setText(sb);
        // Links use the talk id of the row's own post, not the root post, and a link tap runs the
        // default LinkUtil handling before opening the root post. When addLink returns true, the
        // root post's url_base64 is filled in only if it is still null.
        if (LinkUtil.addLink(mReplyPostText, getPost().getTalkId(), new LinkUtil.OnClickListener() {
            @Override
            public void onClicked() {
                super.onClicked();
                openRootPost();
            }
        })) {
            // 新しく"url_base64"を取得した場合
            if (post.getUrlBase64() == null) {
                post.updateUrlBase64();
            }
        }
    }

    private void bindComment(NGGPost post) {
        NGGComment nggComment = post.getComment();

        // A missing comment or an empty comment body leaves the comment views and their listeners
        // as they were.
        if (nggComment == null || nggComment.getCommentBodyList().size() == 0) {
            return;
        }

        List<BodyDto.BaseBodyType> commentBodyList= nggComment.getCommentBodyList();

        // Each text body overwrites the previous one, so the last BodyType1 wins: for bodies [text
        // "a", other, text "b"] the view shows "b". With no text body the view keeps its old text.
        for (BodyDto.BaseBodyType bodyType : commentBodyList) {
            if (bodyType instanceof BodyDto.BodyType1) {
                BodyDto.BodyType1 bodyType1 = (BodyDto.BodyType1) bodyType;
                mCommentText.setText(bodyType1.text);
            }
        }

        // Unlike bindReply, the result of addLink is not checked here, so url_base64 is not
        // updated from the comment text.
        LinkUtil.addLink(mCommentText, getPost().getTalkId(), new LinkUtil.OnClickListener() {
            @Override
            public void onClicked() {
                super.onClicked();
                openRootPost();
            }
        });

        final NGGUser commenter = nggComment.getCommentSender();

        // A commenter without a thumbnail gets a null Uri, which clears the image instead of
        // leaving the previous commenter's picture.
        if (commenter.getThumbnail() != null) {
            mCommenterThumbnail.setImageURI(Uri
                    .parse(commenter.getThumbnail()));
        } else {
            mCommenterThumbnail.setImageURI((Uri) null);
        }

        mCommenterName.setText(commenter.getName());
        mCommenterOfficialMark
                .setVisibility(commenter.isOfficial() ? View.VISIBLE
                        : View.INVISIBLE);
        // Both listeners capture the final commenter, so they are replaced on every bind to follow
        // the current row.
        mCommenterName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabProfileActivity.launchActivityWithUserId(v.getContext(), commenter.getUserId(), "talkroom");
            }
        });
        mCommenterThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabProfileActivity.launchActivityWithUserId(v.getContext(), commenter.getUserId(), "talkroom");
            }
        });
    }

}
