/*
 * Shared base for the hashtag feed's post rows: it looks up the common header, text and action
 * views, tints the action icons, and sends taps to the profile, timeline, detail and retalk
 * screens or to a like. Subclasses fill the public fields in their bind methods. onClick reads the
 * post field that bind sets, so a post must be bound before any tap. A like updates the shown
 * count locally and then posts a LikeEvent on the event bus.
 */
package jp.ixsavel.view.hashtag.postviewholder;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.data.model.TalkPost;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.reset.model.event.LikeEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.PostDetailActivity;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.component.PostText.PostTextView;
import jp.ixsavel.view.component.dialog.ReTalkDialog;

public class BasePostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set by each subclass bind; every branch of onClick dereferences it.
     */
    public TalkPost post;
    public PostTextView text;

    public SimpleDraweeView thumbnail;
    public ImageView officialIcon;
    public TextView userName;
    public TextView talkName;
    public TextView registerDate;

    public TextView retalkButton;
    public TextView commentButton;
    public TextView likeButton;
    public TextView detailButton;

    public BasePostViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        officialIcon = (ImageView) itemView.findViewById(R.id.official_icon);

        thumbnail = ((SimpleDraweeView) itemView.findViewById(R.id.user_thumbnail));
        thumbnail.setOnClickListener(this);

        detailButton = ((TextView) itemView.findViewById(R.id.hashtag_post_detail_button));
        detailButton.setOnClickListener(this);
        retalkButton = ((TextView) itemView.findViewById(R.id.hashtag_post_retalk_button));
        retalkButton.setOnClickListener(this);
        // One gray is applied to the retalk, comment and like icons so the three match.
        int iconColor = ContextCompat.getColor(itemView.getContext(), R.color.base_gray);
        ViewUtil.setTextViewDrawableColor(retalkButton, iconColor);
        commentButton = ((TextView) itemView.findViewById(R.id.hashtag_post_comment_button));
        commentButton.setOnClickListener(this);
        ViewUtil.setTextViewDrawableColor(commentButton, iconColor);
        likeButton = ((TextView) itemView.findViewById(R.id.hashtag_post_like_button));
        likeButton.setOnClickListener(this);
        ViewUtil.setTextViewDrawableColor(likeButton, iconColor);

        userName = ((TextView) itemView.findViewById(R.id.user_name));
        talkName = ((TextView) itemView.findViewById(R.id.talk_name));
        registerDate = ((TextView) itemView.findViewById(R.id.register_date));

        text = ((PostTextView) itemView.findViewById(R.id.post_text));
    }

    @Override
    public void onClick(View v) {
        if (v == thumbnail || v == userName) {
            TabProfileActivity.launchActivityWithUserId(v.getContext(), post.user.userId, "hashtag-feed");
        } else if (v == itemView) {
            // Tapping the row outside the buttons opens the post's talk timeline; postId is
            // narrowed to int for that launcher.
            BaseTimeLineActivity.launchActivityByPostId(v.getContext(), post.talkCode, post.postId.intValue(), "hashtag-feed");
        } else if (v == likeButton) {
            // The count rises on screen before the event goes out, without waiting for any reply.
            countUpLike();
            BusProvider.getInstance().post(new LikeEvent(post.talkCode, post.postId, 1));
        } else if (v == retalkButton) {
            showReTalkDialog(v.getContext());
        } else if (v == detailButton || v == commentButton) {
            // Detail and comment open the same detail screen with the same arguments; only the
            // comment tap also sends an analytics log.
            PostDetailActivity.launchActivity(v.getContext(), post.talkCode, post.postId, 0, false);
            if (v == commentButton) {
                AnswersLogManager.getInstance().sendRetalkReaction("hashtag-feed");
            }
        }
    }


    /**
     * Zero or negative counts clear the label and drop the drawable padding, so the icon stands
     * alone. Positive counts get digit separators from StringUtil and a dp4 gap, so 1234 shows
     * with separators and padding. A null view is ignored.
     */
    public void setCount(TextView view, long count) {
        if (view == null) {
            return;
        }
        Context context = itemView.getContext();
        view.setText(count > 0 ? StringUtil.delimitDigits(String.valueOf(count))
                : "");
        int padding = count > 0 ? context.getResources().getDimensionPixelOffset(R.dimen.dp4) : 0;
        view.setCompoundDrawablePadding(padding);
    }

    /**
     * Reads the current label rather than the post's stored count, so repeated taps keep adding
     * one to whatever is shown.
     */
    private void countUpLike() {
        if (likeButton.getText() != null) {
            String likeStr = likeButton.getText().toString().replaceAll("[^0-9]", "");
            // setCount leaves the label empty for zero, so an empty label is read as 0 and the tap
            // shows 1.
            if (TextUtils.isEmpty(likeStr)) {
                likeStr = "0";
            }
            // Parses the shown label back into a number after dropping the separators that
            // delimitDigits adds (for example "1,234").
            setCount(likeButton, Integer.valueOf(likeStr) + 1);
        }
    }

    /**
     * The dialog gets the post's talk code, id and contents for the retalk.
     */
    private void showReTalkDialog(Context context) {
        ReTalkDialog.Builder dialog = new ReTalkDialog.Builder(context).build(post.talkCode, post.postId, post.contents);
        dialog.show();
    }
}
