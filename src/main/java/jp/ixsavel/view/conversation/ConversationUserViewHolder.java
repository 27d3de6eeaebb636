/*
 * Shows one user row in a list: thumbnail, name, description, a DM icon when the user has a
 * dmConversation, and an official mark. By default a tap on the row posts CreateConversationEvent
 * on the event bus. If showFollowButton was called after bindUser, the row instead opens the
 * user's profile, and the follow button posts FollowerFollowEvent with the row's adapter position
 * and plays a bounce animation that changes its image.
 */
package jp.ixsavel.view.conversation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.data.model.User;
import jp.ixsavel.reset.model.event.CreateConversationEvent;
import jp.ixsavel.reset.model.event.FollowerFollowEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.animation.BounceAnimator;
import jp.ixsavel.view.activity.TabProfileActivity;

public class ConversationUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private User mUser;
    private SimpleDraweeView mThumbnail;
    private TextView mUserName;
    private TextView mDescription;
    /**
     * Selects what a row tap does. bindUser resets it to false and showFollowButton sets it to
     * true.
     */
    private boolean enableFollow = false;

    public ConversationUserViewHolder(View itemView) {
        super(itemView);
        mThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.friend_thumbnail);
        mUserName = (TextView) itemView.findViewById(R.id.friend_name);
        mDescription = (TextView) itemView.findViewById(R.id.friend_description);
        itemView.setOnClickListener(this);
    }

    /**
     * A null user leaves the row as it was, including mUser from an earlier bind.
     */
    public void bindUser(User user) {
        if (user == null) return;
        mUser = user;
        // If the thumbnail URL is empty, the image is cleared, so a recycled row does not show
        // the previous user's image.
        if (!TextUtils.isEmpty(user.thumbnailUrl)) {
            mThumbnail.setImageURI(Uri.parse(user.thumbnailUrl));
        } else {
            mThumbnail.setImageURI((Uri) null);
        }

        // Rows are recycled, so follow mode is reset and the button hidden on each bind. A caller
        // that wants the button has to call showFollowButton after bindUser.
        enableFollow = false;
        mUserName.setText(user.name);
        mDescription.setText(user.description);
        itemView.findViewById(R.id.user_follow_button).setVisibility(View.GONE);
        // Without a DM conversation the whole icon area is removed. With one, both the area and
        // the DM icon are shown.
        itemView.findViewById(R.id.icon_layout).setVisibility(user.dmConversation == null ? View.GONE : View.VISIBLE);
        itemView.findViewById(R.id.dm_icon).setVisibility(user.dmConversation == null ? View.INVISIBLE : View.VISIBLE);
        itemView.findViewById(R.id.official_mark).setVisibility(user.officialized == false ? View.GONE : View.VISIBLE);
    }

    public void showFollowButton() {
        enableFollow = true;
        // The icon area is shown and the DM icon hidden, so only the follow button takes that
        // space.
        itemView.findViewById(R.id.icon_layout).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.dm_icon).setVisibility(View.GONE);
        ImageButton button = (ImageButton) itemView.findViewById(R.id.user_follow_button);
        button.setVisibility(View.VISIBLE);
        // A new listener replaces the old one on each call. It reads mUser when clicked, so it
        // uses whichever user is bound at that time.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A button in the selected state posts nothing and does not animate.
                if (view.isSelected()) return;
                // getAdapterPosition is read at click time, so the receiver gets the row's current
                // position even after list changes.
                BusProvider.getInstance().post(new FollowerFollowEvent(mUser, getAdapterPosition()));
                animateButton((ImageButton) view, R.drawable.common_user_following_button);
            }
        });
    }

    /**
     * Scales the button from 0.8 to 1.0 with an overshoot interpolator of tension 4, and swaps in
     * changedImage as the animation starts. The button's selected state is not changed here.
     */
    private void animateButton(final ImageButton button, @DrawableRes final int changedImage) {
        new BounceAnimator.Builder(button)
                .from(0.8f)
                .to(1.0f)
                .setInterpolator(new OvershootInterpolator(4.f))
                .setAdapter(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        button.setImageResource(changedImage);
                    }
                })
                .build()
                .start();
    }

    @Override
    public void onClick(View view) {
        // In the default mode a tap asks, over the bus, for a conversation with this user. In
        // follow mode it opens the user's profile.
        if (!enableFollow) {
            BusProvider.getInstance().post(new CreateConversationEvent(mUser.userId));
        } else {
            TabProfileActivity.launchActivityWithUserId(view.getContext(), mUser.userId, null, null);
        }
    }
}
