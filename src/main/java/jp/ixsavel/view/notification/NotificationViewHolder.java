/*
 * Renders one notification row and turns taps on it into navigation or bus events. bind fills the
 * row from a NoticeDto: unread tint, time, thumbnail, title and quoted detail, plus a follow
 * toggle for type 5. Notices that canBeReadable rejects get an update prompt instead. Tapping the
 * row marks it read and posts a NotificationItemClickEvent, then openNotice picks a destination by
 * type; the follow toggle posts UserFollowStatusEvent for the hosting activity to act on. The
 * holder keeps no state of its own; everything is re-read from the notice passed to bind.
 */
package jp.ixsavel.view.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.model.api.NoticeDto;
import jp.ixsavel.model.view.dto.ReadMoreDto;
import jp.ixsavel.reset.model.event.NotificationItemClickEvent;
import jp.ixsavel.reset.model.event.NotificationOpenTalkEvent;
import jp.ixsavel.reset.model.event.UserFollowStatusEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.animation.BounceAnimator;
import jp.ixsavel.view.activity.PostDetailActivity;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.activity.talk.MoreTalkActivity;

/**
 * Notification Item holder
 *
 */
public class NotificationViewHolder extends RecyclerView.ViewHolder {
    public NotificationViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(final NoticeDto notice) {
        final View containerView = itemView.findViewById(R.id.container_view);
        TextView titleTextView = (TextView) itemView.findViewById(R.id.notification);
        TextView detailTextView = (TextView) itemView.findViewById(R.id.notification_detail);
        final ImageButton followButton = (ImageButton) itemView.findViewById(R.id.notification_talk_follow_button);
        // Marking read happens locally and is announced once per unread notice; openNotice runs on
        // every tap, read or not.
        itemView.findViewById(R.id.super_container_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!notice.read) {
                    notice.read = true;
                    BusProvider.getInstance().post(new NotificationItemClickEvent(notice.noticeId));
                    containerView.setBackgroundColor(Color.WHITE);
                }
                openNotice(notice);
            }
        });

        Context context = itemView.getContext();
        // Unread rows get the app_red_20 tint; the row click listener switches it to white at once
        // rather than waiting for the list to reload.
        containerView.setBackgroundColor(notice.read
                ? Color.WHITE : ContextCompat.getColor(context, R.color.app_red_20));

        // Time updated
        TextView timeTextView = (TextView) itemView.findViewById(R.id.update_time);
        timeTextView.setText(DateParseUtil.toDayOrWeekOfDayOrMonthFromUnixTime(context, notice.update));

        // Notification thumbnail, rounded as a circle except for type 8
        SimpleDraweeView thumbnailView = (SimpleDraweeView) itemView.findViewById(R.id.notification_thumbnail);
        if (notice.thumbnail != null) {
            thumbnailView.setImageURI(Uri.parse(notice.thumbnail));
            // The dp4 corner radius only shows on type 8, since every other type is drawn as a
            // circle.
            RoundingParams roundingParams =
                    RoundingParams.fromCornersRadius(context.getResources().getDimensionPixelOffset(R.dimen.dp4));
            roundingParams.setRoundAsCircle(notice.type != NoticeDto.START_TALK);
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setRoundingParams(roundingParams)
                    .build();
            thumbnailView.setHierarchy(hierarchy);
        } else {
            thumbnailView.setImageURI((Uri) null);
        }

        // Case requires App update
        if (!notice.canBeReadable()) {
            followButton.setVisibility(View.INVISIBLE);
            titleTextView.setMaxLines(5);
            titleTextView.setText(itemView.getContext().getString(R.string.label_common_app_update_message));
            detailTextView.setText("");
            return;
        }

        // Now setup text
        titleTextView.setMaxLines(2);
        titleTextView.setText(notice.title);
        detailTextView.setText(getDecoratedDetail(notice));

        // Setup follow button
        if (notice.type != NoticeDto.USER_FOLLOW) {
            followButton.setVisibility(View.INVISIBLE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            followButton.setSelected(notice.follow);
            followButton.setImageResource(notice.follow
                    ? R.drawable.common_user_following_button : R.drawable.common_user_follow_button);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selected means following: a tap unselects the button, bounces it from 0.8 to
                    // 1.0 scale, swaps to the follow icon as the animation starts and posts an
                    // unfollow event.
                    if (followButton.isSelected()) {
                        followButton.setSelected(false);
                        new BounceAnimator.Builder(followButton).from(0.8F).to(1.0F)
                                .setInterpolator(new OvershootInterpolator(4))
                                .setAdapter(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        followButton.setImageResource(R.drawable.common_user_follow_button);
                                    }
                                }).build().start();
                        // Without a userId the button still toggles on screen, but nothing is
                        // posted.
                        if (notice.userId != null) {
                            BusProvider.getInstance().post(new UserFollowStatusEvent(notice.userId, false));
                        }
                    } else {
                        new BounceAnimator.Builder(followButton).from(0.8F).to(1.0F)
                                .setInterpolator(new OvershootInterpolator(4))
                                .setAdapter(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        followButton.setImageResource(R.drawable.common_user_following_button);
                                    }
                                }).build().start();
                        // Posting follow=true here is what NotificationsActivity.followUser acts
                        // on, and only while that activity is resumed.
                        followButton.setSelected(true);
                        if (notice.userId != null) {
                            BusProvider.getInstance().post(new UserFollowStatusEvent(notice.userId, true));
                        }
                    }

                }
            });
        }
    }

    /**
     * Types 4 and 5 keep the detail as it is; any other type with nonempty text is quoted, so
     * hello becomes "hello", while empty text stays empty.
     */
    private SpannableStringBuilder getDecoratedDetail(NoticeDto data) {
        SpannableStringBuilder builder = new SpannableStringBuilder(data.detail);

        // Decorate detail
        switch (data.type) {
            case NoticeDto.TALK_FOLLOW:
            case NoticeDto.USER_FOLLOW:
                break;
            default:
                // Wrap in quotation marks
                if (builder.length() > 0) {
                    builder.insert(0, "\"").append("\"");
                }
        }

        return builder;
    }

    /**
     * Resolves the tap in a fixed order. Unreadable notices open the store, and any non-type-5
     * notice without a talkId does nothing. Type 1 goes through the bus, and the remaining types
     * are dispatched by the switch; unlisted types do nothing.
     */
    private void openNotice(NoticeDto notice) {
        Context context = itemView.getContext();
        int type = notice.type;
        if (!notice.canBeReadable()) {
            CommonUtils.openPlayStore();
            return;
        }

        if (type != NoticeDto.USER_FOLLOW
                && TextUtils.isEmpty(notice.talkId)) {
            return;
        }

        if (type == NoticeDto.COMMENT) {
            // Type 1 does not launch directly: NotificationsActivity stores the commentId, asks
            // its presenter for the talk and opens it in onOpenTalk.
            BusProvider.getInstance().post(new NotificationOpenTalkEvent(notice.talkId, notice.commentId));
            return;
        }

        switch (type) {
            case NoticeDto.QUOTE_COMMENT:
            case NoticeDto.RT:
            case NoticeDto.POST_LIKE:
            case NoticeDto.START_TALK:
                BaseTimeLineActivity.launchActivityByPostId(context, notice.talkId,
                        notice.postId, "notifications");
                break;
            case NoticeDto.TALK_FOLLOW:
                BaseTimeLineActivity.launchActivityByTalkId(context, notice.talkId, "notifications");
                break;
            case NoticeDto.USER_FOLLOW:
                // Type 5 prefers the user's profile and falls back to the post only without a
                // userId, and then only if a talkId exists, because the earlier empty-talkId check
                // let type 5 through.
                if (notice.userId != null) {
                    TabProfileActivity.launchActivityWithUserId(context, notice.userId, "notifications");
                    return;
                }
                if (!TextUtils.isEmpty(notice.talkId)) {
                    BaseTimeLineActivity.launchActivityByPostId(context, notice.talkId,
                            notice.postId, "notifications");
                }
                break;
            case NoticeDto.POST_COMMENT:
                // Open post detail
                if (!TextUtils.isEmpty(notice.talkId) && notice.postId != null) {
                    // A missing commentId is passed as 0.
                    PostDetailActivity.launchActivity(context, notice.talkId, notice.postId,
                            notice.commentId == null ? 0 : notice.commentId, true);
                }
                break;
            case NoticeDto.PICKUP_POST:
                // Opens the talk list section only when a path is given, pairing the path with
                // sectionId and categoryTitle.
                if (!TextUtils.isEmpty(notice.path)) {
                    MoreTalkActivity.launchActivity(context,
                            new ReadMoreDto(notice.sectionId, notice.categoryTitle, notice.path));
                }
                break;
        }
    }
}
