package jp.ixsavel.view.timeline;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.utils.DateParseUtil;

/**
 * Row that previews the next talk: thumbnail, title, latest post line, time and unread badge.
 */
public class ToNextViewHolder extends RecyclerView.ViewHolder {
    final private View mLayout;
    final private SimpleDraweeView mNextTalkThumbnail;
    final private TextView mNextTalkTitle;
    final private TextView mNextTalkPost;
    final private TextView mPostTime;
    final private ImageView mUnreadIcon;
    final private TextView mJoinTalkMark;

    public ToNextViewHolder(View v) {
        super(v);
        mLayout = v.findViewById(R.id.next_view_layout);
        mNextTalkThumbnail = (SimpleDraweeView) v.findViewById(R.id.talk_thumbnail);
        mNextTalkTitle = (TextView) v.findViewById(R.id.next_talk_title);
        mNextTalkPost = (TextView) v.findViewById(R.id.next_talk_post);
        mPostTime = (TextView) v.findViewById(R.id.post_time);
        mUnreadIcon = (ImageView) v.findViewById(R.id.next_talk_unread_mark);
        mJoinTalkMark = (TextView) v.findViewById(R.id.join_talk_mark);
    }

    /**
     * A null talk returns early and leaves whatever the recycled holder showed before.
     */
    public void bind(NGGTalk talk) {
        if (talk == null) {
            return;
        }
        mJoinTalkMark.setVisibility(talk.isMember() ? View.VISIBLE : View.GONE);
        // With no thumbnail the image is cleared, so a recycled holder keeps no previous image.
        if (talk.getThumbnail() != null) {
            mNextTalkThumbnail.setImageURI(Uri.parse(talk.getThumbnail()));
        } else {
            mNextTalkThumbnail.setImageURI((Uri) null);
        }
        mNextTalkTitle.setText(talk.getName());
        final NGGPost lastPost = talk.getLastPost();
        if (lastPost != null) {
            mNextTalkPost.setText(lastPost.getLatestPost(itemView.getContext(), true));
            mPostTime.setText(DateParseUtil.toDayOrWeekOfDayOrMonth(itemView.getContext(), talk.getMaxTime().getTime()));
        } else {
            mNextTalkPost.setText("");
            mPostTime.setText("");
        }
        // Tests the text actually shown, so a last post whose summary is empty is handled like no
        // post: the title gets 10dp top padding and the time is cleared.
        if (TextUtils.isEmpty(mNextTalkPost.getText())) {
            int dp10 = itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp10);
            mNextTalkTitle.setPadding(0, dp10, 0, 0);
            mPostTime.setText("");
        } else {
            mNextTalkTitle.setPadding(0, 0, 0, 0);
        }
        // Both flags are read on every bind so the badge is reset for a recycled row.
        setUnreadIcon(talk.hasNewPost(), talk.hasUnreadComment(itemView.getContext()));
    }

    private void setUnreadIcon(boolean hasNewPost, boolean hasUnreadComment) {
        // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift between
        // read and unread rows.
        mUnreadIcon.setVisibility(!hasUnreadComment && !hasNewPost
                ? View.INVISIBLE : View.VISIBLE);

        // An unread comment takes precedence over a new post when both are true.
        if (hasUnreadComment) {
            mUnreadIcon.setImageResource(R.drawable.comment_badge);
        } else if (hasNewPost) {
            mUnreadIcon.setImageResource(R.drawable.shape_oval_red);
        }
    }

    /**
     * Hide this item.
     */
    public void hide() {
        // Reuses the existing params so their type matches the parent; only the height drops to 0.
        ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
        layoutParams.height = 0;
        mLayout.setLayoutParams(layoutParams);
    }

    /**
     * Show this item.
     */
    public void show() {
        // Replaces the params with plain ViewGroup.LayoutParams, so any margins or parent-specific
        // fields set earlier are lost.
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
