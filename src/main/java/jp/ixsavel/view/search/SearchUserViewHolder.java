/*
 * Binds one user row in the search results, with a follow button that is hidden on the logged-in
 * user's own row. setHolderView stores mUserId and sets the button's selected state, which onClick
 * then reads as the current follow status. Following happens at once. Unfollowing waits for the
 * user to confirm a dialog. Both post a UserFollowStatusEvent and send a request. If the request
 * fails, restoreFollowButton undoes the button change, but only if the holder still shows the same
 * user.
 */
package jp.ixsavel.view.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.reset.model.event.UserFollowStatusEvent;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.animation.BounceAnimator;
import jp.ixsavel.view.activity.TabProfileActivity;

public class SearchUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageButton mUserFollowButton;
    private final TextView mUserName;
    private final TextView mUserDetail;
    private final SimpleDraweeView mUserThumbnail;
    private final ImageView mOfficialMark;

    /**
     * Set only by setHolderView. The request callbacks capture its value at send time and compare
     * it with the current value.
     */
    private String mUserId;

    public SearchUserViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        mUserName = (TextView) itemView.findViewById(R.id.searched_user_name);
        mUserDetail = (TextView) itemView.findViewById(R.id.searched_user_detail);
        mUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.searched_user_thumbnail);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);
        mUserFollowButton = (ImageButton) itemView.findViewById(R.id.searched_user_follow_button);
        mUserFollowButton.setOnClickListener(this);
    }

    /**
     * Every view is set on both branches, so nothing from the previous user stays in a recycled
     * holder.
     */
    public void setHolderView(NGGUser user) {
        mUserName.setText(user.getName());
        mOfficialMark.setVisibility(user.isOfficial() ? View.VISIBLE : View.GONE);
        mUserDetail.setText(user.getDetail());
        mUserDetail.setVisibility(View.VISIBLE);
        if (user.getThumbnail() != null) {
            mUserThumbnail.setImageURI(Uri.parse(user.getThumbnail()));
        } else {
            mUserThumbnail.setImageURI((Uri) null);
        }
        mUserId = user.getUserId();
        String loginUserId = UserUtil.loadLoginUserId(mUserName.getContext());
        // If the bound user is the logged-in user, the follow button is hidden, so no one can
        // follow themselves from search.
        if (loginUserId.equals(mUserId)) {
            mUserFollowButton.setVisibility(View.GONE);
        } else {
            mUserFollowButton.setVisibility(View.VISIBLE);
            // A null follow flag counts as not followed.
            if (user.getFollow() != null && user.getFollow()) {
                mUserFollowButton.setSelected(true);
                mUserFollowButton.setImageResource(R.drawable.common_user_following_button);
            } else {
                mUserFollowButton.setSelected(false);
                mUserFollowButton.setImageResource(R.drawable.common_user_follow_button);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until a bind has given a non-null user id.
        if (mUserId == null) return;
        Context context = v.getContext();
        if (v == mUserFollowButton) {
            //already followed
            if (mUserFollowButton.isSelected()) {
                // Nothing changes until the positive button is tapped. The cancel button has a
                // null listener, so the state stays as it was.
                AlertUtil.showAlert(
                        context,
                        "",
                        context.getString(R.string.label_un_follow_attention),
                        context.getString(R.string.label_common_un_follow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The selected state changes at once. The icon changes through the
                                // bounce animation, and the request is sent after both.
                                mUserFollowButton.setSelected(false);
                                animateFollowButton(R.drawable.common_user_follow_button);
                                userFollowRemove();
                            }
                        },
                        context.getString(R.string.cancel),
                        null
                );
            } else {
                // Following is optimistic. The UI state and the bus event change before the
                // request, and the button is rolled back if the request fails.
                animateFollowButton(R.drawable.common_user_following_button);
                mUserFollowButton.setSelected(true);
                userFollow();
                AnswersLogManager.getInstance().followUser("home", "search");
            }
        } else if (v == itemView) {
            TabProfileActivity.launchActivityWithUserId(context, mUserId, "search");
        }
    }

    /**
     * The bounce runs from 0.8 to 1.0 with an overshoot tension of 4.0. The icon is swapped in
     * onAnimationStart, so the new image shows as the bounce begins.
     */
    private void animateFollowButton(@DrawableRes final int changedImage) {
        new BounceAnimator.Builder(mUserFollowButton)
                .from(0.8f)
                .to(1.0f)
                .setInterpolator(new OvershootInterpolator(4.0f))
                .setAdapter(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mUserFollowButton.setImageResource(changedImage);
                    }
                })
                .build()
                .start();
    }

    private void userFollow() {
        // The event is posted before the request, so listeners see the new state even if the
        // request later fails.
        BusProvider.getInstance().post(new UserFollowStatusEvent(mUserId, true));
        // The id is captured now, because mUserId may belong to another user by the time the
        // callback runs.
        final String userId = mUserId;
        SimpleSubscription simpleSubscription = new SimpleSubscription();
        simpleSubscription.set(
                new UserModelHandler(itemView.getContext())
                        .requestUserFollow(mUserId, null)
                        .subscribe(new CrashlyticsObserver<NGGUser>(simpleSubscription) {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // A failed follow returns the button to the not-followed state.
                                restoreFollowButton(userId, false);
                            }

                            @Override
                            public void onNext(NGGUser nggUser) {
                                // A successful follow keeps the state that was already shown, and
                                // adds nothing beyond the base observer.
                                super.onNext(nggUser);
                            }
                        })
        );
    }

    private void userFollowRemove() {
        // Mirrors userFollow. The event reports the unfollow before the request is sent.
        BusProvider.getInstance().post(new UserFollowStatusEvent(mUserId, false));
        final String userId = mUserId;
        SimpleSubscription simpleSubscription = new SimpleSubscription();
        simpleSubscription.set(new UserModelHandler(itemView.getContext())
                .requestUserFollowRemove(mUserId)
                .subscribe(new CrashlyticsObserver<NGGUser>(simpleSubscription) {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // A failed unfollow returns the button to the followed state.
                        restoreFollowButton(userId, true);
                    }

                    @Override
                    public void onNext(NGGUser nggUser) {
                        super.onNext(nggUser);
                    }
                })
        );
    }

    private void restoreFollowButton(String userId, boolean follow) {
        // The rollback is skipped if this holder was rebound to a different user while the request
        // was running.
        if (userId.equals(mUserId)) {
            mUserFollowButton.setSelected(follow);
            mUserFollowButton.setImageResource(follow ? R.drawable.common_user_following_button : R.drawable.common_user_follow_button);
        }
    }
}
