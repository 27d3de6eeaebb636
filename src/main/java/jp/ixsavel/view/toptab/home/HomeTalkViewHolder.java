/*
 * Binds one talk to a home list row and reports taps on it: bind fills the title, latest post,
 * update time, member label, thumbnail and unread badge, and the tap handler posts a
 * ClickedHomeTalkEvent on the shared event bus. The click listener is set once in the constructor,
 * while onClick reads the talk stored by the latest bind, so bind must run before a tap.
 */
package jp.ixsavel.view.toptab.home;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.reset.model.event.ClickedHomeTalkEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.DateParseUtil;

public class HomeTalkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final SimpleDraweeView mTalkThumbnail;
    private final TextView mUpdateTime;
    private final TextView mTalkName;
    private final TextView mLatestPost;
    private final TextView mUnreadIcon;
    private final TextView mTalkJoinLabel;

    private NGGTalk mTalk;


    public HomeTalkViewHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(this);

        mTalkThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.home_talk_thumbnail);
        mTalkJoinLabel = (TextView) itemView.findViewById(R.id.home_talk_join);
        mTalkName = (TextView) itemView.findViewById(R.id.home_talk_title);
        mLatestPost = (TextView) itemView.findViewById(R.id.home_talk_latest_post);
        mUpdateTime = (TextView) itemView.findViewById(R.id.home_talk_update_time);
        mUnreadIcon = (TextView) itemView.findViewById(R.id.home_talk_unread_mark);
    }

    public void bind(NGGTalk talk) {
        mTalk = talk;

        NGGPost lastPost = talk.getLastPost();
        final Context context = itemView.getContext();
        // With no last post the preview is blanked, so a recycled row does not keep another talk's
        // text.
        mLatestPost.setText(lastPost != null ? lastPost.getLatestPost(context, false) : "", TextView.BufferType.SPANNABLE);
        mUpdateTime.setText(DateParseUtil.toDayOrWeekOfDayOrMonth(context, talk.getMaxTime().getTime()));
        mTalkName.setText(talk.getName());
        mTalkJoinLabel.setVisibility(talk.isMember() ? View.VISIBLE : View.GONE);

        // A null thumbnail clears the image, so a recycled holder does not show another talk's
        // picture.
        if (talk.getThumbnail() != null) {
            mTalkThumbnail.setImageURI(Uri.parse(talk.getThumbnail()));
        } else {
            mTalkThumbnail.setImageURI((Uri) null);
        }

        boolean isNewPost = talk.hasNewPost();
        boolean hasUnreadComment = talk.hasUnreadComment(context);
        // The badge shows for a new post or an unread comment, and its background marks which; the
        // comment badge wins when both are true.
        mUnreadIcon.setVisibility(isNewPost || hasUnreadComment ? View.VISIBLE : View.INVISIBLE);
        mUnreadIcon.setBackground(ContextCompat.getDrawable(context,hasUnreadComment ? R.drawable.comment_badge : R.drawable.shape_unread_badge));

        // 未読件数があるトークの場合
        if (TextUtils.isEmpty(talk.getUnreadCount()) && !hasUnreadComment) {
            mUnreadIcon.setVisibility(View.GONE);
        } else {
            mUnreadIcon.setText(talk.getUnreadCount());
        }
    }

    @Override
    public void onClick(View view) {
        // Only the plain new-post badge is hidden on tap; a badge for unread comments stays. This
        // changes the view alone, not the talk.
        if (mTalk.hasNewPost() && !mTalk.hasUnreadComment(view.getContext())) {
            mUnreadIcon.setVisibility(View.INVISIBLE);
        }

        // getLocationInWindow fills loc with the row's x and y in window coordinates.
        final int[] loc = {0,0};
        view.getLocationInWindow(loc);
        BusProvider.getInstance().post(
            new ClickedHomeTalkEvent(loc, getAdapterPosition(), mTalk));
    }
}
