/*
 * Row for a recently viewed talk: bind fills name, detail, thumbnail and follow state from an
 * NGGTalk and remembers its talk id. Tapping the row opens that talk's timeline; tapping the
 * follow button bounces the icon, flips the state and sends a follow or unfollow request whose
 * subscription is added to the SafeCompositeSubscription passed in by the caller. The id captured
 * at click time lets a failed request roll back the button only while the holder still shows the
 * same talk.
 */
package jp.ixsavel.view.component;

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
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.animation.BounceAnimator;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

public class HomeRecentTalkViewHolder extends RecyclerView.ViewHolder {

    private final TextView mTalkName;
    private final TextView mTalkDetail;
    private final SimpleDraweeView mTalkThumbnail;
    private final ImageButton mFollowButton;
    private String mTalkId;
    /**
     * Owned by the caller; holding requests here keeps them with the caller's other subscriptions,
     * and a null value makes the follow button do nothing.
     */
    private final SafeCompositeSubscription mCompositeSubscription;

    public HomeRecentTalkViewHolder(View itemView,
                                    SafeCompositeSubscription compositeSubscription) {
        super(itemView);
        mCompositeSubscription = compositeSubscription;
        mTalkThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.talk_thumbnail);
        mTalkName = (TextView) itemView.findViewById(R.id.talk_name);
        mTalkDetail = (TextView) itemView.findViewById(R.id.talk_detail);
        mFollowButton = (ImageButton) itemView.findViewById(R.id.talk_follow);
        mFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent before bind has set an id, or when no subscription container was
                // given; row taps likewise need an id.
                if (TextUtils.isEmpty(mTalkId)) {
                    return;
                }
                if (mCompositeSubscription == null) {
                    return;
                }
                TalkModelHandler talkModelHandler = new TalkModelHandler(v.getContext());
                // The id is copied now because the holder can be rebound to another talk before
                // the request answers; restoreFollowButton compares against this copy.
                final String talkId = mTalkId;
                // The selected state stands for following; it is flipped before the request
                // answers and is rolled back on error.
                if (v.isSelected()) {
                    animateFollowButton(R.drawable.common_user_follow_button);
                    v.setSelected(false);
                    // Success needs no UI change, since the button already shows the new state;
                    // only onError acts, restoring the following state.
                    mCompositeSubscription.add((talkModelHandler.requestTalkFollowRemove(mTalkId)
                            .subscribe(new CrashlyticsObserver<NGGTalk>() {
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    restoreFollowButton(talkId, true);
                                }

                                @Override
                                public void onNext(NGGTalk ngyTalk) {
                                    super.onNext(ngyTalk);
                                }
                            })));
                } else {
                    animateFollowButton(R.drawable.common_user_following_button);
                    v.setSelected(true);
                    // A failed follow restores the not-following state; the extra string arguments
                    // are passed with the request as given.
                    mCompositeSubscription.add((talkModelHandler.requestTalkFollow(mTalkId, "home", "home", "recent_view_talk")
                            .subscribe(new CrashlyticsObserver<NGGTalk>() {
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    restoreFollowButton(talkId, false);
                                }

                                @Override
                                public void onNext(NGGTalk ngyTalk) {
                                    super.onNext(ngyTalk);
                                }
                            })));
                }
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mTalkId)) {
                    BaseTimeLineActivity.launchActivityByTalkId(v.getContext(),mTalkId,
                            "home");
                }
            }
        });
    }

    public void bind(NGGTalk ngyTalk) {
        // A null talk leaves the row showing whatever it was last bound to.
        if (ngyTalk == null) {
            return;
        }
        mTalkId = ngyTalk.getTalkId();
        mTalkName.setText(ngyTalk.getName());
        mTalkDetail.setText(ngyTalk.getDetail());
        // A null thumbnail clears the previous image, which may come from a recycled row.
        if (ngyTalk.getThumbnail() != null) {
            mTalkThumbnail.setImageURI(Uri.parse(ngyTalk.getThumbnail()));
        } else {
            mTalkThumbnail.setImageURI((Uri) null);
        }
        // Image and selected state are set together so the click handler reads the right starting
        // state from isSelected.
        mFollowButton.setImageResource(ngyTalk.isFollow() ?
                R.drawable.common_user_following_button :
                R.drawable.common_user_follow_button);
        mFollowButton.setSelected(ngyTalk.isFollow());
    }

    private void restoreFollowButton(String talkId, boolean follow) {
        // For example, if the row was recycled to talk B before talk A's unfollow failed, talkId A
        // no longer equals mTalkId and the button keeps B's state.
        if (talkId.equals(mTalkId)) {
            mFollowButton.setImageResource(follow ?
                    R.drawable.common_user_following_button :
                    R.drawable.common_user_follow_button);
            mFollowButton.setSelected(follow);
        }
    }

    /**
     * Runs a BounceAnimator on the button from 0.8 to 1.0 with an overshoot interpolator of
     * tension 4 and swaps in the new image when the animation starts, so the icon changes as the
     * bounce begins.
     */
    private void animateFollowButton(@DrawableRes final int resource) {
        new BounceAnimator.Builder(mFollowButton)
                .from(0.8f)
                .to(1.0f)
                .setInterpolator(new OvershootInterpolator(4.0f))
                .setAdapter(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mFollowButton.setImageResource(resource);
                    }
                })
                .build()
                .start();
    }
}
