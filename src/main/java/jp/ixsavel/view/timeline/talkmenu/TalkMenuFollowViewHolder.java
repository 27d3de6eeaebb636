/*
 * Shows the talk owner's row: avatar, name, official mark and a follow toggle. Tapping the name,
 * the avatar or the row opens the owner's profile and logs the click. Tapping the follow button
 * either asks to confirm an unfollow or follows at once; in both cases it animates the new button
 * look and reports through TalkMenuView.onFollow. bind sets mOwner and mTalk. Until bind finds an
 * owner, clicks are ignored and getColor falls back to red.
 */
package jp.ixsavel.view.timeline.talkmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.presenters.views.TalkMenuView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.utils.animation.BounceAnimator;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.timeline.custom.TalkMenuBackgroundLayout;

public class TalkMenuFollowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private SimpleDraweeView mOwnerThumbnail;
    private ImageButton mFollowButton;
    private ImageView mOfficialMark;
    private TextView mOwnerName;
    private NGGUser mOwner;
    private TalkMenuView mView;
    private NGGTalk mTalk;
    private String mTalkId;

    /**
     * The adapter passes the talk's code as talkId, and it is forwarded unchanged to onFollow.
     */
    public TalkMenuFollowViewHolder(View itemView, TalkMenuView view, String talkId) {
        super(itemView);
        mView = view;
        itemView.setOnClickListener(this);
        mOwnerThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.talk_owner_thumbnail);
        mOwnerThumbnail.setOnClickListener(this);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);
        mOwnerName = (TextView) itemView.findViewById(R.id.talk_owner_name);
        mOwnerName.setOnClickListener(this);
        mFollowButton = (ImageButton) itemView.findViewById(R.id.talk_follow_button);
        mFollowButton.setOnClickListener(this);
        mTalkId = talkId;
        TalkMenuBackgroundLayout rootView = (TalkMenuBackgroundLayout) itemView.findViewById(R.id.parent_view);
        rootView.topCorner(true);
    }

    /**
     * With no owner, bind returns at once and leaves mTalk and every view as they were.
     */
    public void bind(NGGTalk talk) {
        mOwner = talk.getTalkOwner();
        if (mOwner == null) {
            return;
        }
        mTalk = talk;
        // A null follow flag counts as not followed.
        mFollowButton.setSelected(mOwner.getFollow() != null ? mOwner.getFollow() : false);
        Drawable drawable;
        if (mFollowButton.isSelected()) {
            drawable = ContextCompat.getDrawable(mFollowButton.getContext(), R.drawable.vector_check_mark_mini);
        } else {
            drawable = ContextCompat.getDrawable(mFollowButton.getContext(), R.drawable.talk_menu_follow_button);
        }
        // mutate keeps the tint from spreading to other users of the same drawable. Selected shows
        // a white check on a talk-colored background; unselected shows a talk-colored icon with
        // background color 0.
        drawable.mutate().setColorFilter(mFollowButton.isSelected() ? Color.WHITE : getColor(), PorterDuff.Mode.SRC_IN);
        int color = mFollowButton.isSelected() ? getColor() : 0;
        mFollowButton.setImageDrawable(drawable);
        Drawable background = ContextCompat.getDrawable(mFollowButton.getContext(), R.drawable.shape_white_rounded_background);
        ViewUtil.setBackgroundColor(background, color);
        mFollowButton.setBackground(background);
        String loginUserId = UserUtil.loadLoginUserId(itemView.getContext());
        // Users cannot follow themselves, so the button is hidden when the owner is the logged-in
        // user.
        if (loginUserId.equals(mOwner.getUserId())) {
            mFollowButton.setVisibility(View.GONE);
        }
        if (mOwner.getThumbnail() != null) {
            mOwnerThumbnail.setImageURI(Uri.parse(mOwner.getThumbnail()));
        }
        mOwnerName.setText(mOwner.getName());
        mOfficialMark.setVisibility(mOwner.isOfficial() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until an owner with a non-empty user id is bound.
        if (mOwner == null || TextUtils.isEmpty(mOwner.getUserId())) {
            return;
        }

        if (v == mOwnerName || v == mOwnerThumbnail || v == itemView) {
            TabProfileActivity.launchActivityWithUserId(v.getContext(), mOwner.getUserId(), "talkroom");
            LogTrackingManager.getManager(v.getContext()).logTrackingClickWithUserId(v.getContext(),
                mOwner.getUserId(), "talk", "talk/info");
        } else if (v == mFollowButton) {
            // Only unfollowing asks for confirmation, and the button changes only after the
            // positive choice; cancel does nothing.
            if (mFollowButton.isSelected()) {
                AlertUtil.showAlert(v.getContext(),
                    "", v.getContext().getString(R.string.label_un_follow_attention),
                    v.getContext().getString(R.string.label_common_un_follow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mFollowButton.setSelected(false);
                            Drawable drawable = ContextCompat.getDrawable(mFollowButton.getContext(), R.drawable.talk_menu_follow_button);
                            drawable.mutate().setColorFilter(getColor(), PorterDuff.Mode.SRC_IN);
                            animateFollowButton(drawable, 0);
                            // The second argument is the follow state before the tap: true here
                            // when unfollowing, false below when following.
                            mView.onFollow(mOwner.getUserId(), true, mTalkId);
                        }
                    }, v.getContext().getString(R.string.cancel), null);
            } else {
                mFollowButton.setSelected(true);
                Drawable drawable = ContextCompat.getDrawable(mFollowButton.getContext(), R.drawable.vector_check_mark_mini);
                drawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                animateFollowButton(drawable, getColor());
                mView.onFollow(mOwner.getUserId(), false, mTalkId);
            }
        }
    }

    /**
     * Swaps the image and background at animation start, then bounces the button from 0.8 to 1.0
     * scale with an overshoot interpolator.
     */
    private void animateFollowButton(final Drawable changedImage, final int color) {
        new BounceAnimator.Builder(mFollowButton).from(0.8f).to(1.0f)
            .setInterpolator(new OvershootInterpolator(4.0f))
            .setAdapter(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mFollowButton.setImageDrawable(changedImage);
                    Drawable background = ContextCompat.getDrawable(mFollowButton.getContext(), R.drawable.shape_white_rounded_background);
                    ViewUtil.setBackgroundColor(background, color);
                    mFollowButton.setBackground(background);
                }
            })
            .build()
            .start();
    }

    /**
     * Follows the same fallback as the detail row: the talk's UI color, then the color from the
     * default setting built from the talk code, then red.
     */
    private int getColor() {
        if (mTalk == null) {
            return ContextCompat.getColor(itemView.getContext(), R.color.red);
        }
        TalkUiSetting uiSetting = mTalk.getTalkUiSetting() != null
            ? mTalk.getTalkUiSetting()
            : TalkModelHandler.createDefaultTalkUiSetting(mTalk.getTalkCode());
        return uiSetting.color != null ? uiSetting.color.rgba.getColor() :
            ContextCompat.getColor(itemView.getContext(), R.color.red);
    }
}
