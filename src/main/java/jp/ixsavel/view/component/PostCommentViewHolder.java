/*
 * Shows one CommentInfo as a comment row: avatar, name, official mark, date, text and/or stamp,
 * and the resend and reply buttons. bind stores the info that the click handlers read later, so
 * clicks that come before any bind are ignored. Tapping the avatar or name opens the sender's
 * profile, and reply posts a PostCommentUserReplyEvent. Resend and long-press are passed to a
 * CommentViewHelper that was bound to the same info. A replied-user name link inside the text
 * opens that user's profile.
 */
package jp.ixsavel.view.component;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.helpers.CommentViewHelper;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.event.PostCommentUserReplyEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.view.activity.TabProfileActivity;

public class PostCommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private final SimpleDraweeView mUserThumbnail;
    private final ImageView mOfficialMark;
    private final TextView mUserName;
    private final TextView mCommentText;
    private final SimpleDraweeView mStamp;
    private final TextView mDate;
    private final TextView mReply;
    private final ImageButton mResend;
    /**
     * Recomputed on each bind; it is true once the post's comment count has reached
     * ApplicationConst.MAX_POST_COMMENT_SIZE, and reply taps are then ignored.
     */
    private boolean mUnresponsable = false;
    private CommentInfo mCommentInfo;
    private final CommentViewHelper mCommentViewHelper;


    public PostCommentViewHolder(View itemView) {
        super(itemView);
        mUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.user_thumbnail);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);
        mUserName = (TextView) itemView.findViewById(R.id.user_name);
        mCommentText = (TextView) itemView.findViewById(R.id.comment_text);
        mStamp = (SimpleDraweeView) itemView.findViewById(R.id.comment_stamp);
        mDate = (TextView) itemView.findViewById(R.id.comment_date);
        mReply = (TextView) itemView.findViewById(R.id.reply);
        mResend = (ImageButton) itemView.findViewById(R.id.resend);
        mReply.setOnClickListener(this);
        mResend.setOnClickListener(this);
        mUserThumbnail.setOnClickListener(this);
        mUserName.setOnClickListener(this);
        mCommentViewHelper = CommentViewHelper.createHelper(itemView.getContext());
        itemView.setOnLongClickListener(this);
    }

    public void bind(CommentInfo commentInfo) {
        // A null argument leaves the previously bound comment and views unchanged.
        if (commentInfo == null) {
            return;
        }
        mCommentViewHelper.bind(commentInfo);
        mCommentInfo = commentInfo;
        if (mCommentInfo.userThumbnail != null) {
            // The thumbnail is loaded at a dp32-by-dp32 pixel size, and then its URI is also set
            // on the view.
            final int size = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.dp32);
            ImageUtil.loadImageWithSize(mCommentInfo.userThumbnail, mUserThumbnail, size, size);
            mUserThumbnail.setImageURI(Uri.parse(mCommentInfo.userThumbnail));
        } else {
            mUserThumbnail.setImageURI((Uri) null);
        }
        mUserName.setText(mCommentInfo.userName);
        mOfficialMark.setVisibility(mCommentInfo.isOfficial() ? View.VISIBLE : View.GONE);
        final Spannable spannable = mCommentInfo.getPostCommentText();

        // A date appears only for a comment that has a time and is neither failed nor still
        // sending; otherwise it is blanked, so a recycled row does not show a stale date.
        if ((mCommentInfo.time != null) && !mCommentInfo.isError() && !mCommentInfo.isSending()) {
            final String date = DateParseUtil.toTimeOrDay(itemView.getContext(), mCommentInfo.time.getTime());
            mDate.setText(date);
        } else {
            mDate.setText("");
        }

        mResend.setVisibility(mCommentInfo.isError() ? View.VISIBLE : View.GONE);
        // Reply is offered only on comments that did not fail and were written by another user.
        mReply.setVisibility(!mCommentInfo.isError() && !mCommentInfo.isMine(itemView.getContext()) ? View.VISIBLE : View.GONE);

        // For example, a count of 100 with a limit of 100 gives true; a missing post or a null
        // count gives false.
        mUnresponsable = (mCommentInfo.post != null) && (mCommentInfo.post.getCommentCount() != null) && (mCommentInfo.post.getCommentCount() >= ApplicationConst.MAX_POST_COMMENT_SIZE);
        // ここまで事前に判定

        if (mCommentInfo.isTextComment() || mCommentInfo.isTextRepliedComment()) {
            // Text comments and text replies show only text, stamp comments show only the stamp,
            // and stamp replies show both. A comment matching none of these keeps whatever
            // visibility the last bind set.
            mStamp.setVisibility(View.GONE);
            mCommentText.setVisibility(View.VISIBLE);
            mCommentText.setText(spannable);
        } else if (mCommentInfo.isStampComment() || mCommentInfo.isRepliedComment()) {
            if (mCommentInfo.isRepliedComment()) {
                mCommentText.setVisibility(View.VISIBLE);
                mCommentText.setText(spannable);
            } else if (mCommentInfo.isStampComment()) {
                mCommentText.setText("");
                mCommentText.setVisibility(View.GONE);
            }

            mStamp.setVisibility(View.VISIBLE);
            mStamp.setImageURI(mCommentInfo.getStamp());
        }

        LinkUtil.addLink(mCommentText, mCommentInfo.talkId, new LinkUtil.OnClickListener() {
            @Override
            public void onClickedWithScope(int start, int end) {
                // The span is looked up at the link's end offset; only a RepliedUserNameSpan there
                // opens a profile, and it uses the first replied user's id.
                ForegroundColorSpan[] spans = spannable.getSpans(end, end, ForegroundColorSpan.class);
                if (spans.length == 0) {
                    return;
                }
                if (spans[0] instanceof CommentInfo.RepliedUserNameSpan) {
                    String userId = mCommentInfo.getFirstRepliedUserId();
                    startProfile(userId);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (mCommentInfo == null) {
            return;
        }
        // Views are matched by identity against the fields set in the constructor.
        if ((v == mUserThumbnail) || (v == mUserName)) {
            startProfile(mCommentInfo.sender);
        } else if (v == mReply) {
            if (mUnresponsable) {
                return;
            }
            if (TextUtils.isEmpty(mCommentInfo.sender) || TextUtils.isEmpty(mCommentInfo.userName)) {
                return;
            }
            BusProvider.getInstance().post(new PostCommentUserReplyEvent(mCommentInfo.sender, mCommentInfo.userName));
        } else if (v == mResend) {
            mCommentViewHelper.showCommentResendDialog();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        mCommentViewHelper.showCommentMenu();
        // Returning false means the long click is not reported as consumed.
        return false;
    }

    private void startProfile(String userId) {
        // An empty id does nothing; otherwise the profile opens with "comment" as the source
        // label.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        TabProfileActivity.launchActivityWithUserId(mCommentText.getContext(), userId, "comment");
    }
}
