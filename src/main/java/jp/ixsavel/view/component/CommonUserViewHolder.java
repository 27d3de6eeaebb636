/*
 * Binds one user row in a RecyclerView: name, official mark, detail text, avatar and a follow
 * toggle, plus social and phone-book markers for SNSOldUser entries. The setHolderView overloads
 * fill the row from either user model and store mUserId, which onClick needs; before binding,
 * clicks do nothing. Tapping the row opens the profile with the stored referrer, and tapping the
 * follow button toggles it, asking for confirmation first when unfollowing. A toggle always posts
 * a UserFollowStatusEvent on the bus and sends the request to the server only when the holder was
 * created with followAction true.
 */
package jp.ixsavel.view.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import jp.ixsavel.model.api.SNSOldUser;
import jp.ixsavel.reset.model.event.UserFollowStatusEvent;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.animation.BounceAnimator;
import jp.ixsavel.view.activity.TabProfileActivity;

/**
 *
 * Recyclerviewの共通UserCell
 *
 */
public class CommonUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView mNickname;

    private final TextView mUserDetail;

    private final SimpleDraweeView mUserImage;

    private final ImageView mOfficialMark;

    private final ImageButton mUserFollowButton;

    private final View mContainerView;

    /**
     * Set by setHolderView; while null, onClick ignores every tap.
     */
    private String mUserId;

    /**
     * When false, a toggle only changes the button and posts the bus event; no request is sent.
     */
    private boolean mFollowAction;

    /**
     * The location given to the constructor, forwarded to the profile screen when the row is
     * tapped.
     */
    private String mReferrer;

    private final View mUserSNSInfoContainer;

    private final ImageView mTwitterIcon;

    private final TextView mTwitterName;

    private final ImageView mFacebookIcon;

    private final TextView mFacebookName;

    private final ImageView mPhonebookIconImageView;

    public CommonUserViewHolder(View itemView, boolean followAction, String location) {

        super(itemView);

        mReferrer = location;

        mNickname = (TextView) itemView.findViewById(R.id.user_nick_name_text_view);
        mUserDetail = (TextView) itemView.findViewById(R.id.user_detail_text_view);
        mUserImage = (SimpleDraweeView) itemView.findViewById(R.id.user_image_view);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);
        mUserFollowButton = (ImageButton) itemView.findViewById(R.id.user_follow_button);
        mContainerView = itemView.findViewById(R.id.user_container_view);

        // One listener serves both views; onClick tells them apart by reference.
        mUserFollowButton.setOnClickListener(this);
        mContainerView.setOnClickListener(this);

        // SNS関係
        mUserSNSInfoContainer = itemView.findViewById(R.id.user_sns_info_container);
        mTwitterIcon = (ImageView) itemView.findViewById(R.id.twitter_icon_image_view);
        mTwitterName = (TextView) itemView.findViewById(R.id.twitter_name_text_view);
        mFacebookIcon = (ImageView) itemView.findViewById(R.id.facebook_icon_image_view);
        mFacebookName = (TextView) itemView.findViewById(R.id.facebook_name_text_view);
        mPhonebookIconImageView = (ImageView) itemView.findViewById(R.id.phone_book_icon_image_view);

        mFollowAction = followAction;
    }

    /**
     * NGGUser用ホルダーマッピング
     */
    public void setHolderView(NGGUser user) {

        // A null user leaves the row showing whatever it was last bound to.
        if (user == null) {
            return;
        }
        mNickname.setText(user.getName());
        mOfficialMark.setVisibility(user.isOfficial() ? View.VISIBLE : View.GONE);
        mUserDetail.setText(user.getDetail());
        mUserDetail.setVisibility(View.VISIBLE);
        // The SNS container is hidden here; setSNSHolderView shows it again after calling the
        // OldUser overload.
        mUserSNSInfoContainer.setVisibility(View.GONE);

        if (user.getThumbnail() != null) {
            mUserImage.setImageURI(Uri.parse(user.getThumbnail()));
        }
        else {
            mUserImage.setImageURI((Uri) null);
        }
        mUserId = user.getUserId();
        // The follow button is hidden on the logged-in user's own row, found by comparing the
        // stored id with loadLoginUserId.
        if (UserUtil.loadLoginUserId(mNickname.getContext()).equals(mUserId)) {
            mUserFollowButton.setVisibility(View.GONE);
        }
        else {
            mUserFollowButton.setVisibility(View.VISIBLE);
            // getFollow returns a nullable Boolean, and null counts as not followed. The selected
            // state set here is what onClick reads to choose between follow and unfollow.
            if (user.getFollow() != null && user.getFollow()) {
                mUserFollowButton.setSelected(true);
                mUserFollowButton.setImageResource(R.drawable.common_user_following_button);
            }
            else {
                mUserFollowButton.setSelected(false);
                mUserFollowButton.setImageResource(R.drawable.common_user_follow_button);
            }
        }
    }

    /**
     * Old ユーザー用ホルダーマッピング
     */
    public void setHolderView(OldUser user) {

        if (user == null) {
            return;
        }
        // Same mapping as the NGGUser overload, read from OldUser's public fields.
        mNickname.setText(user.name);
        mOfficialMark.setVisibility(user.isOfficial() ? View.VISIBLE : View.GONE);
        mUserDetail.setText(user.detail);
        mUserDetail.setVisibility(View.VISIBLE);
        mUserSNSInfoContainer.setVisibility(View.GONE);

        if (user.thumbnail != null) {
            mUserImage.setImageURI(Uri.parse(user.thumbnail));
        }
        else {
            mUserImage.setImageURI((Uri) null);
        }
        mUserId = user.userId;
        if (UserUtil.loadLoginUserId(mNickname.getContext()).equals(mUserId)) {
            mUserFollowButton.setVisibility(View.GONE);
        }
        else {
            mUserFollowButton.setVisibility(View.VISIBLE);
            // follow is a nullable Boolean; null counts as not followed.
            if (user.follow != null && user.follow) {
                mUserFollowButton.setSelected(true);
                mUserFollowButton.setImageResource(R.drawable.common_user_following_button);
            }
            else {
                mUserFollowButton.setSelected(false);
                mUserFollowButton.setImageResource(R.drawable.common_user_follow_button);
            }
        }
    }

    //SNSユーザー情報セッタ
    public void setSNSHolderView(SNSOldUser user) {

        // Userのデータセット
        setHolderView(user);

        //各SNSのデータセット
        // 詳細は表示しない
        mUserDetail.setVisibility(View.GONE);

        // SNS情報
        mUserSNSInfoContainer.setVisibility(View.VISIBLE);

        // Twitter
        if (TextUtils.isEmpty(user.twitterUserName)
                && TextUtils.isEmpty(user.twitterUserId)) {
            // A service's icon and name show when either its user name or its id is set; with only
            // an id, the icon shows next to an empty name.
            mTwitterIcon.setVisibility(View.GONE);
            mTwitterName.setVisibility(View.GONE);
        }
        else {
            mTwitterIcon.setVisibility(View.VISIBLE);
            mTwitterName.setText(user.twitterUserName);
            mTwitterName.setVisibility(View.VISIBLE);
        }

        // Facebook
        if (TextUtils.isEmpty(user.facebookUserName)
                && TextUtils.isEmpty(user.facebookUserId)) {
            // Same rule for Facebook: hidden only when both its name and its id are empty.
            mFacebookIcon.setVisibility(View.GONE);
            mFacebookName.setVisibility(View.GONE);
        }
        else {
            mFacebookIcon.setVisibility(View.VISIBLE);
            mFacebookName.setText(user.facebookUserName);
            mFacebookName.setVisibility(View.VISIBLE);
        }

        // 電話帳
        if (TextUtils.isEmpty(user.twitterUserName) && TextUtils.isEmpty(user.twitterUserId)
                && TextUtils.isEmpty(user.facebookUserName) && TextUtils.isEmpty(user.facebookUserId)) {
            // The phone-book icon shows only when all four Twitter and Facebook fields are empty,
            // that is, exactly when both SNS markers above are hidden.
            mPhonebookIconImageView.setVisibility(View.VISIBLE);
        }
        else {
            mPhonebookIconImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {

        // Taps are ignored until a user with an id has been bound.
        if (mUserId == null) {
            return;
        }
        if (view == mUserFollowButton) {
            // Selected means currently followed: unfollowing asks for confirmation first,
            // following acts at once.
            if (mUserFollowButton.isSelected()) {
                AlertUtil.showAlert(view.getContext(),
                        "",
                        view.getContext().getString(R.string.label_un_follow_attention),
                        view.getContext().getString(R.string.label_common_un_follow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Runs only when the user confirms; the cancel button has no
                                // listener, so cancelling leaves the button and follow state
                                // unchanged.
                                mUserFollowButton.setSelected(false);
                                animateFollowButton(R.drawable.common_user_follow_button);
                                userFollowRemove();
                            }
                        },
                        view.getContext().getString(R.string.cancel),
                        null
                );
            }
            else {
                // The image and selected state change before the request is made, so the row shows
                // the new state without waiting for the server.
                animateFollowButton(R.drawable.common_user_following_button);
                mUserFollowButton.setSelected(true);
                userFollow();
            }
        }
        else if (view == mContainerView) {
            // Opens the profile of the bound user, passing along the location this holder was
            // created with.
            TabProfileActivity.launchActivityWithUserId(view.getContext(), mUserId, mReferrer);
        }
    }

    private void animateFollowButton(final @DrawableRes int changedImage) {

        // The button scales from 0.8 to 1.0 with an overshoot, and the new image is swapped in
        // when the animation starts rather than when it ends.
        new BounceAnimator.Builder(mUserFollowButton)
                .from(0.8f).to(1.0f)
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

        // The status event goes out first and whether or not a request follows.
        BusProvider.getInstance().post(new UserFollowStatusEvent(mUserId, true));
        final String userId = mUserId;

        if (mFollowAction) {
            // The SimpleSubscription is handed to the observer and then filled with the result of
            // subscribe.
            SimpleSubscription subscription = new SimpleSubscription();
            subscription.set(
                    new UserModelHandler(itemView.getContext())
                            .requestUserFollow(mUserId, null)
                            .subscribe(new CrashlyticsObserver<NGGUser>(subscription) {
                                // An error turns the row's button back; a response changes
                                // nothing in the row.
                                @Override
                                public void onError(Throwable e) {

                                    super.onError(e);
                                    restoreFollowButton(userId, false);
                                }

                                @Override
                                public void onNext(NGGUser response) {

                                    super.onNext(response);
                                }
                            })
            );
        }
    }

    private void userFollowRemove() {

        // Mirror of userFollow with a false status, sending the remove request instead.
        BusProvider.getInstance().post(new UserFollowStatusEvent(mUserId, false));
        final String userId = mUserId;

        if (mFollowAction) {
            SimpleSubscription subscription = new SimpleSubscription();
            subscription.set(
                    new UserModelHandler(itemView.getContext())
                            .requestUserFollowRemove(mUserId)
                            .subscribe(new CrashlyticsObserver<NGGUser>(subscription) {
                                @Override
                                public void onError(Throwable e) {

                                    super.onError(e);
                                    restoreFollowButton(userId, true);
                                }

                                @Override
                                public void onNext(NGGUser response) {

                                    super.onNext(response);
                                }
                            })
            );
        }
    }

    private void restoreFollowButton(String userId, boolean follow) {
        if (userId.equals(mUserId)) {
            mUserFollowButton.setSelected(follow);
            mUserFollowButton.setImageResource(follow ? R.drawable.common_user_following_button : R.drawable.common_user_follow_button);
        }
    }
}
