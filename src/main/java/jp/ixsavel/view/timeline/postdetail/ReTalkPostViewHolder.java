/*
 * Shows one post that another user retalked as a list row: the sender's thumbnail, name and
 * official mark, the talk name and the post time. bind stores the post in mPost only when every
 * displayed field is present, and onClick reads mPost, so a row bound with incomplete data is
 * blanked and ignores taps. Taps on the thumbnail or the name open the sender's profile. Taps
 * anywhere else on the row open the talk timeline at this post.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

public class ReTalkPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private SimpleDraweeView mUserThumbnail;
    private ImageView mOfficialMark;
    private TextView mUserName;
    private TextView mUserTalkName;
    private TextView mDate;
    private NGGPost mPost;

    /**
     * The row, the thumbnail and the name all share this holder as their click listener, so
     * onClick tells them apart by comparing view identity.
     */
    public ReTalkPostViewHolder(View itemView) {
        super(itemView);
        mUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.retalk_user_thumbnail);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);
        mUserName = (TextView) itemView.findViewById(R.id.retalk_user_name);
        mUserTalkName = (TextView) itemView.findViewById(R.id.retalk_user_talk_title);
        mDate = (TextView) itemView.findViewById(R.id.retalk_user_date);
        itemView.setOnClickListener(this);

        mUserThumbnail.setOnClickListener(this);
        mUserName.setOnClickListener(this);
    }

    /**
     * The row is filled only when post, sender, talk, talk name, thumbnail and sender name are all
     * present and non-empty. Otherwise the row is cleared and clicks are ignored.
     */
    public void bind(NGGPost post) {
        if (post != null
                && post.getPostSenderSafeWay() != null
                && post.getPostTalk() != null
                && !TextUtils.isEmpty(post.getPostTalk().getName())
                && !TextUtils.isEmpty(post.getPostSenderSafeWay().getThumbnail())
                && !TextUtils.isEmpty(post.getPostSenderSafeWay().getName())) {
            mPost = post;
            if (post.getPostSenderSafeWay().getThumbnail() != null) {
                // The icon is decoded at the dp32 dimension in pixels for both width and height,
                // for example 64x64 on a 2x density screen.
                int cellUserIconSize = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.dp32);
                ImageUtil.loadImageWithSize(post.getPostSenderSafeWay().getThumbnail(),
                        mUserThumbnail, cellUserIconSize, cellUserIconSize);
            }

            mUserName.setText(post.getPostSenderSafeWay().getName());
            mOfficialMark.setVisibility(post.getPostSenderSafeWay().isOfficial() ? View.VISIBLE : View.GONE);
            mUserTalkName.setText(post.getPostTalk().getName());
            // A post may carry no time. Clearing the text here keeps a recycled row from showing
            // an earlier post's date.
            if (post.getTime() != null) {
                mDate.setText(DateParseUtil.toTimeOrDay(itemView.getContext(), post.getTime().getTime()));
            } else {
                mDate.setText("");
            }
        } else {
            // Resetting every view and mPost keeps a reused row from showing, or acting on, a post
            // bound earlier.
            mPost = null;
            mUserThumbnail.setImageURI((Uri) null);
            mUserName.setText("");
            mOfficialMark.setVisibility(View.GONE);
            mUserTalkName.setText("");
            mDate.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        if (mPost == null) return;
        if (v == mUserThumbnail || v == mUserName) {
            TabProfileActivity.launchActivityWithUserId(v.getContext(), mPost.getSender(), "talk", "talk/rt/list");
        } else {
            // Any tap that is not on the thumbnail or the name lands here, including a tap on the
            // row itself, so it opens the talk timeline positioned at this post.
            BaseTimeLineActivity.launchActivityByPostId(v.getContext(), mPost.getTalkId(), (int) mPost.getPostId(), "comment");
        }
    }
}
