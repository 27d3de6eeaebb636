/*
 * Binds one user to a list row: name, official badge, optional detail text, thumbnail, a follow
 * button and a label shown when the user follows back. Tapping the row opens that user's profile.
 * Tapping the follow button follows at once, or asks for confirmation before unfollowing when it
 * is already selected. Both paths update the bound user's follow flag and post a follow-status
 * event before the request is sent. If the request fails, restoreFollowState reverts the flag and
 * the event, and resets the button only if the row still shows that same user. mUser and mUserId
 * are set in bind and read by the click handlers, so bind must run before a click has a user to
 * act on.
 */
package jp.ixsavel.view.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.event.UserFollowStatusEvent;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.animation.BounceAnimator;
import jp.ixsavel.view.activity.TabProfileActivity;

public class ProfileUserViewHolder extends RecyclerView.ViewHolder {
    /**
     * Copied from the bound user in bind. The row click reads it, and the follow listener checks
     * it.
     */
    private String mUserId;
    /**
     * The user last passed to bind. userFollow and userFollowRemove change its follow flag in
     * place.
     */
    private OldUser mUser;
    private ImageButton mFollowButton;
    private TextView mUserNickName;
    private TextView mUserDetail;
    private SimpleDraweeView mUserImage;
    private final ImageView mOfficialMark;

    /**
     * isFollower is kept only to choose the tracking label logged after a successful follow.
     */
    public ProfileUserViewHolder(View itemView, boolean isFollower) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read when the tap happens, so it always targets the user bound last,
                // not the one bound when the listener was made.
                TabProfileActivity.launchActivityWithUserId(v.getContext(), mUserId, "profile");
            }
        });
        // The field declared further down is initialised to false before this constructor body
        // runs, so this assignment is the value that is kept.
        this.mIsFollower = isFollower;

        mUserImage = (SimpleDraweeView) itemView.findViewById(R.id.user_image);
        mFollowButton = (ImageButton) itemView.findViewById(R.id.user_follow_button);

        mFollowButton.setOnClickListener(new FollowButtonListener());
        mUserNickName = (TextView) itemView.findViewById(R.id.user_nick_name);
        mUserDetail = (TextView) itemView.findViewById(R.id.user_detail);
        mOfficialMark = (ImageView)itemView.findViewById(R.id.official_mark);
    }

    public void bind(OldUser user) {
        if (user == null) {
            return;
        }
        // Stored before anything that reads it: the follow handlers act on this object.
        mUser = user;
        mUserNickName.setText(user.name);
        mOfficialMark.setVisibility(user.isOfficial() ? View.VISIBLE : View.GONE);
        setUserDetail(user.detail);
        // Without a thumbnail the image is cleared, so a recycled row does not keep its picture.
        if (user.thumbnail != null) {
            mUserImage.setImageURI(Uri.parse(user.thumbnail));
        } else {
            mUserImage.setImageURI((Uri) null);
        }
        mUserId = user.userId;
        // The own-account row gets no follow button and no follow-back label update.
        if (UserUtil.loadLoginUserId(itemView.getContext()).equals(mUserId)) {
            mFollowButton.setVisibility(View.GONE);
        } else {
            mFollowButton.setVisibility(View.VISIBLE);
            // follow is a boxed Boolean, and null counts as not following. The selected state
            // matters because the click listener reads it to choose follow or unfollow.
            mFollowButton.setSelected(user.follow != null && user.follow);
            // The icon is set directly with no animation; only user taps animate the change.
            mFollowButton.setImageResource(mUser.follow != null && mUser.follow ? R.drawable.common_user_following_button : R.drawable.common_user_follow_button);

            // フォロワー表示
            setFollowStatus(user.follower != null && user.follower);
        }
    }

    /**
     * Handles follow-button taps. The button's selected state stands for the current follow
     * relation.
     */
    private class FollowButtonListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Nothing has been bound yet, so there is no user to follow.
            if(mUserId==null)return;
            // Selected means already following, so unfollowing needs confirmation first.
            if (v.isSelected()) {
                AlertUtil.showAlert(v.getContext(), "", v.getContext().getString(R.string.label_un_follow_attention), v.getContext().getString(R.string.label_common_un_follow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button changes only when the user confirms. Cancel passes a
                                // null listener, so the state stays the same.
                                v.setSelected(false);
                                animateFollowButton(R.drawable.common_user_follow_button);
                                userFollowRemove();
                            }
                        }, v.getContext().getString(R.string.cancel), null);
            } else {
                // Following needs no confirmation. The icon and selected state change before the
                // request is sent.
                animateFollowButton(R.drawable.common_user_following_button);
                v.setSelected(true);
                userFollow();
            }
        }
    }

    /**
     * Chooses between the "profile/followers" and "profile/following" tracking labels.
     */
    private boolean mIsFollower = false;

    /**
     * Plays a bounce on the follow button from 0.8 to 1.0 with an overshoot tension of 4. The new
     * icon is set when the animation starts, so it appears as the bounce begins.
     */
    private void animateFollowButton(final @DrawableRes int changedImage) {
        new BounceAnimator.Builder(mFollowButton)
                .from( 0.8f )
                .to( 1.0f )
                .setInterpolator( new OvershootInterpolator( 4f ) )
                .setAdapter( new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart( Animator animation ) {
                        mFollowButton.setImageResource(changedImage);
                    }
                } )
                .build()
                .start();
    }

    /**
     * Null and empty text both hide the view, so no blank line remains for users without a detail.
     */
    private void setUserDetail(String userDetail) {
        if (TextUtils.isEmpty(userDetail)) {
            mUserDetail.setVisibility(View.GONE);
        } else {
            mUserDetail.setVisibility(View.VISIBLE);
            mUserDetail.setText(userDetail);
        }
    }

    /**
     * The label view is looked up again on each call rather than cached in a field.
     */
    private void setFollowStatus(final boolean isFollower) {
        // フォロワー表示
        final TextView followStatus = (TextView)itemView.findViewById(R.id.follow_status);
        followStatus.setVisibility(isFollower ? View.VISIBLE : View.GONE);
    }

    // フォロー
    private void userFollow() {
        // Local state and the event bus are updated before the network call, and they are
        // rolled back if the request fails.
        if (mUser == null || mUser.userId == null || TextUtils.isEmpty(mUser.userId))return;
        final Context context = itemView.getContext();
        // The flag is set before the request, so a rebind during the request already shows the
        // user as followed.
        mUser.follow = true;
        final String userId = mUser.userId;
        // Captured so the callbacks act on this user even if the holder is rebound to another one
        // meanwhile.
        final OldUser user = mUser;

        // Tells other listeners at once. restoreFollowState posts the opposite value if the
        // request fails.
        BusProvider.getInstance().post(new UserFollowStatusEvent(mUser.userId, true));

        SimpleSubscription subscription = new SimpleSubscription();
        subscription.set(
                new UserModelHandler(context).requestUserFollow(userId, null).subscribe(new CrashlyticsObserver<NGGUser>(subscription) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Reverts to not following and posts a matching event.
                        restoreFollowState(user, false);
                    }

                    @Override
                    public void onNext(NGGUser nggUser) {
                        super.onNext(nggUser);
                        // Tracking is logged only after the server accepts the follow, not when
                        // the tap happens.
                        LogTrackingManager.getManager(context).logTrackingUserFollow(context, userId, "profile", mIsFollower
                                ? "profile/followers" : "profile/following");
                    }
                }));
    }

    /**
     * Undoes an optimistic follow change: it sets the flag, then reposts the event so listeners
     * match.
     */
    private void restoreFollowState(OldUser user, boolean follow) {
        user.follow = follow;
        BusProvider.getInstance().post(new UserFollowStatusEvent(user.userId, follow));
        // Compares references: if the holder now shows a different user, its button is left alone.
        if (user == mUser) {
            mFollowButton.setSelected(follow);
            mFollowButton.setImageResource(follow ? R.drawable.common_user_following_button : R.drawable.common_user_follow_button);
        }
    }

    //フォロー解除
    private void userFollowRemove() {
        // Works like userFollow but for unfollowing. No tracking is logged on success.
        if (mUser == null || mUser.userId == null || TextUtils.isEmpty(mUser.userId))return;
        mUser.follow = false;
        final String userId = mUser.userId;
        final OldUser user = mUser;

        BusProvider.getInstance().post(new UserFollowStatusEvent(mUser.userId, false));

        SimpleSubscription subscription = new SimpleSubscription();
        subscription.set(
                new UserModelHandler(itemView.getContext()).requestUserFollowRemove(userId).subscribe(new CrashlyticsObserver<NGGUser>(subscription) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Reverts to following, because the unfollow did not reach the server.
                        restoreFollowState(user, true);
                    }

                    @Override
                    public void onNext(NGGUser nggUser) {
                        super.onNext(nggUser);
                    }
                }));
    }
}
