/*
 * Fills a profile-list row for one talk: thumbnail, name and formatted total watch count, and for
 * owner talks also a preview of the last post. Both setters store the talk id that the container's
 * click listener reads to open the talk's timeline. Before either setter runs, or when the id is
 * empty, taps do nothing. setGroupTalk does not touch the last-post views, while setMainOwnerTalk
 * sets or blanks all of them.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

public class ProfileTalkViewHolder extends RecyclerView.ViewHolder {

    public final TextView mTalkNameTextView;
    public final TextView mTalkWatchCountTextView;
    public final TextView mLastPostTextView;
    public final ImageView mLastPostVideoMarkImageView;
    public final SimpleDraweeView mTalkImageView;
    public final SimpleDraweeView mLastPostImageView;
    public final View mContainerView;

    /**
     * Written by both setters and read only by the container's click listener.
     */
    private String mTalkId;

    public ProfileTalkViewHolder(View itemView) {
        super(itemView);
        mTalkNameTextView = (TextView) itemView.findViewById(R.id.talk_name);
        mTalkWatchCountTextView = (TextView) itemView.findViewById(R.id.talk_watch_count);
        mLastPostTextView = (TextView) itemView.findViewById(R.id.talk_last_post_text_view);
        mLastPostVideoMarkImageView = (ImageView) itemView.findViewById(R.id.talk_last_post_video_mark_image_view);
        mTalkImageView = (SimpleDraweeView) itemView.findViewById(R.id.talk_thumbnail);
        mLastPostImageView = (SimpleDraweeView) itemView.findViewById(R.id.talk_last_post);
        mContainerView = itemView.findViewById(R.id.talk_container_view);
        mContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mTalkId)) {
                    // Passes -1 and the source label "profile" along with the talk id.
                    BaseTimeLineActivity.launchActivityByPostId(v.getContext(), mTalkId, -1, "profile");
                }
            }
        });
    }

    public void setGroupTalk(@NonNull NGGTalk talk) {
        // A null thumbnail clears the image, so a recycled row does not keep the previous talk's
        // picture.
        if (talk.getThumbnail() != null) {
            mTalkImageView.setImageURI(Uri.parse(talk.getThumbnail()));
        } else {
            mTalkImageView.setImageURI((Uri) null);
        }
        mTalkNameTextView.setText(talk.getName());
        final Context context = mContainerView.getContext();
        // The watch count is turned into a decimal string and passed through
        // StringUtil.delimitDigits before it fills the format string.
        String formatter = context.getString(R.string.formatter_total_watch_count, StringUtil.delimitDigits(talk.getTotalWatchCount() + ""));
        mTalkWatchCountTextView.setText(formatter);
        mTalkId = talk.getTalkId();
    }

    public void setMainOwnerTalk(@NonNull NGGTalk talk) {
        if (talk.getThumbnail() != null) {
            mTalkImageView.setImageURI(Uri.parse(talk.getThumbnail()));
        } else {
            mTalkImageView.setImageURI((Uri) null);
        }
        mTalkNameTextView.setText(talk.getName());
        final Context context = mContainerView.getContext();
        String formatter = context.getString(R.string.formatter_total_watch_count, StringUtil.delimitDigits(talk.getTotalWatchCount() + ""));
        mTalkWatchCountTextView.setText(formatter);

        NGGPost lastPost = talk.getLastPost();
        if (lastPost != null) {
            // The video mark follows the post type, counting the post an RT points to.
            mLastPostVideoMarkImageView.setVisibility(lastPost.isVideoPostWithRTPost() ? View.VISIBLE : View.GONE);
            // An image or video post without a thumbnail URL hides the preview image.
            if (lastPost.isImagePostWithRTPost() || lastPost.isVideoPostWithRTPost()) {
                final String thumbUrl = lastPost.getThumbnailWithRTPost();
                if (thumbUrl != null) {
                    mLastPostImageView.setVisibility(View.VISIBLE);
                    mLastPostImageView.setImageURI(Uri.parse(thumbUrl));
                } else {
                    mLastPostImageView.setImageURI((Uri) null);
                    mLastPostImageView.setVisibility(View.GONE);
                }
            } else {
                // Any other post type hides both media views, and only the text preview remains.
                mLastPostVideoMarkImageView.setVisibility(View.GONE);
                mLastPostImageView.setVisibility(View.GONE);
            }
            setLatestPost(lastPost);
        } else {
            // With no last post, all three preview views are blanked so a recycled row does not
            // keep old content.
            mLastPostVideoMarkImageView.setVisibility(View.GONE);
            mLastPostImageView.setVisibility(View.GONE);
            mLastPostTextView.setText("");
        }
        mTalkId = talk.getTalkId();
    }

    private void setLatestPost(NGGPost latestPost) {
        // The body is expected to be non-null. An empty body or a deleted post clears the preview
        // text.
        if ((latestPost.getBody().length() == 0) || latestPost.getDelete()) {
            mLastPostTextView.setText("");
            return;
        }
        final Context context = itemView.getContext();
        // Post type 5 is shown in base_gray and every other type in dark_gray.
        @ColorRes int color = latestPost.getPostType() == 5 ? R.color.base_gray : R.color.dark_gray;
        mLastPostTextView.setTextColor(ContextCompat.getColor(context, color));
        // The text comes from getLatestPost(context, true) and is wrapped in a
        // SpannableStringBuilder before it is set.
        mLastPostTextView.setText(new SpannableStringBuilder(latestPost.getLatestPost(context, true)));
    }
}
