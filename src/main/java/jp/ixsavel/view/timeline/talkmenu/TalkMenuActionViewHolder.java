/*
 * One row of a talk menu, configured by setAction with a TalkMenuType and a talk. setAction picks
 * the icon and label, then sets corners, margins and the divider so the rows join into a grouped
 * card. It also tints the icon with the talk's UI color. onClick reads the type and talk stored by
 * setAction, so setAction must run before the row can be tapped. Depending on the type, a tap
 * opens an activity, posts a bus event or starts a share. All styling is reset at the start of
 * each setAction.
 */
package jp.ixsavel.view.timeline.talkmenu;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.event.ClickTalkCustomEvent;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.ShareUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.TalkMemberListActivity;
import jp.ixsavel.view.activity.talk.ImageListActivity;
import jp.ixsavel.view.activity.talk.TalkEditActivity;
import jp.ixsavel.view.timeline.custom.TalkMenuBackgroundLayout;

public class TalkMenuActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private NGGTalk mTalk;
    private TalkMenuType mType;
    // Views
    private final TextView mActionButton;
    private final View mDividerView;
    /**
     * These margins are read once, in the constructor, before any bind changes them, so each
     * setAction can restore the layout's original values.
     */
    private final int[] mDefaultMargins;

    public TalkMenuActionViewHolder(View view) {
        super(view);
        mActionButton = (TextView) view.findViewById(R.id.talk_menu_action);
        mDividerView = view.findViewById(R.id.divider_view);
        mDefaultMargins = ViewUtil.getViewMargin(view.findViewById(R.id.parent_view));
        view.setOnClickListener(this);
    }

    public void setAction(TalkMenuType type, NGGTalk talk) {
        this.mType = type;
        mTalk = talk;
        int drawableResource = 0;
        int textResource = 0;
        View parentView = itemView.findViewById(R.id.parent_view);
        // Reset to the plain look: divider shown, no rounded corners and default margins. The
        // branches below then change only what their type needs.
        mDividerView.setVisibility(View.VISIBLE);
        ((TalkMenuBackgroundLayout) parentView).topCorner(false);
        ((TalkMenuBackgroundLayout) parentView).bottomCorner(false);
        ((TalkMenuBackgroundLayout) parentView).allCorner(false);
        ViewUtil.setViewMargin(parentView, mDefaultMargins);
        // For the talk owner, only the top corners are rounded, with margins of dp32 left and
        // right, dp16 top and 0 bottom. For anyone else, all corners are rounded with a dp16
        // bottom margin and no divider.
        if (mType == TalkMenuType.TALK_EDIT) {
            drawableResource = R.drawable.talk_menu_edit;
            textResource = R.string.label_talk_menu_talk_edit;
            if (mTalk.isOwnerTalk(itemView.getContext())) {
                ((TalkMenuBackgroundLayout) (itemView.findViewById(R.id.parent_view))).topCorner(true);
                ViewUtil.setViewMargin(itemView.findViewById(R.id.parent_view), itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp32),
                        itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp16),
                        itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp32),
                        0);
            } else {
                ((TalkMenuBackgroundLayout) (itemView.findViewById(R.id.parent_view))).allCorner(true);
                ViewUtil.setViewMargin(itemView.findViewById(R.id.parent_view), itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp32),
                        itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp16),
                        itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp32),
                        itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp16));
                // Changes here, such as hiding the divider, corner settings and margins, are reset
                // at the start of each bind, so a rebound holder does not keep the look of an
                // earlier bind.
                mDividerView.setVisibility(View.GONE);
            }
        } else if (mType == TalkMenuType.TALK_CUSTOM) {
            // The custom row rounds only its bottom corners, with a top margin of 0 and a bottom
            // margin of dp16, and hides the divider.
            drawableResource = R.drawable.vector_talk_menu_room_design;
            textResource = R.string.talk_custom_title;
            ((TalkMenuBackgroundLayout) (itemView.findViewById(R.id.parent_view))).bottomCorner(true);
            ViewUtil.setViewMargin(itemView.findViewById(R.id.parent_view), itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp32),
                    0, itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp32),
                    itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp16));
            mDividerView.setVisibility(View.GONE);
        } else if (mType == TalkMenuType.TALK_MEMBER) {
            // The member and album rows keep the reset look set above.
            drawableResource = R.drawable.talk_menu_member;
            textResource = R.string.label_talk_menu_member;
        } else if (mType == TalkMenuType.TALK_ALBUM) {
            drawableResource = R.drawable.talk_menu_album;
            textResource = R.string.label_common_album;
        } else if (mType == TalkMenuType.TALK_SHARE) {
            // The share row always rounds its bottom corners and hides the divider. Its margins
            // change only when the user is not a member; members keep the defaults.
            drawableResource = R.drawable.talk_menu_share;
            textResource = R.string.label_common_share;
            ((TalkMenuBackgroundLayout) (itemView.findViewById(R.id.parent_view))).bottomCorner(true);
            mDividerView.setVisibility(View.GONE);
            if (!mTalk.isMember()) {
                ViewUtil.setViewMargin(itemView.findViewById(R.id.parent_view), itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp32),
                        0, itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp32),
                        itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp16));
            }
        }

        Context context = itemView.getContext();
        // -- set icon on the left of the text
        if (CommonUtils.isAndroid5Above()) {
            mActionButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, drawableResource), null, null, null);
        } else {
            setActionButton(drawableResource);
        }
        mActionButton.setText(context.getResources().getString(textResource));

        // A talk without its own UI settings gets defaults built from its talk code, so a color
        // may still be available.
        TalkUiSetting settingData;
        if (mTalk.getTalkUiSetting() != null) {
            settingData = mTalk.getTalkUiSetting();
        } else {
            settingData = TalkModelHandler.createDefaultTalkUiSetting(mTalk.getTalkCode());
        }

        // Below Android 5, the tint is also posted. Posted runnables run in order, so it runs
        // after the icon runnable queued by setActionButton and colors the new drawable instead of
        // the old one.
        if (settingData.color != null) {
            // A final copy is needed so the anonymous Runnable can capture the setting.
            final TalkUiSetting finalUiSetting = settingData;
            if (CommonUtils.isAndroid5Above()) {
                ViewUtil.setTextViewDrawableColor(mActionButton, finalUiSetting.color.rgba.getColor());
            } else {
                mActionButton.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.setTextViewDrawableColor(mActionButton, finalUiSetting.color.rgba.getColor());
                    }
                });
            }
        }
    }

    private void setActionButton(final int drawableResId) {
        if (mActionButton != null) {
            mActionButton.post(new Runnable() {
                @Override
                public void run() {
                    mActionButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActionButton.getContext(), drawableResId), null, null, null);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        // mType and mTalk come from the last setAction call. A tap before any setAction matches no
        // branch and does nothing.
        if (mType == TalkMenuType.TALK_EDIT) {
            TalkEditActivity.launchActivity(v.getContext(), mTalk, false);
        } else if (mType == TalkMenuType.TALK_CUSTOM) {
            BusProvider.getInstance().post(new ClickTalkCustomEvent(mTalk.getTalkId()));
        } else if (mType == TalkMenuType.TALK_MEMBER) {
            TalkMemberListActivity.launchActivity(v.getContext(), mTalk);
        } else if (mType == TalkMenuType.TALK_ALBUM) {
            //Open gallery
            ImageListActivity.launchActivity(context, mTalk.getTalkId(), mTalk.getName());
        } else if (mType == TalkMenuType.TALK_SHARE) {
            //SHARE
            context.startActivity(ShareUtil.createTalkShareIntent(context, mTalk.getName(), mTalk.getShareUrl()));
            if (mTalk != null) {
                // Tracking: talk share
                LogTrackingManager.getManager(context).logTrackingTalkShare(context, mTalk.getTalkId(), null);
            }
        }
    }

}
