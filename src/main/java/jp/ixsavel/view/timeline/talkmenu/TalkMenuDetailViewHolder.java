/*
 * Fills the talk's header row: name, description, thumbnail, total watch count and a button for
 * adding the talk to home. setTalk fills the views and makes a thumbnail tap open the full image
 * in a preview screen. It then calls setAddHomeButton, which decides whether the button shows and
 * tints it with the talk's color. The button does not change its own state; a tap posts a
 * TalkFollowEvent on the event bus carrying the requested home state.
 */
package jp.ixsavel.view.timeline.talkmenu;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.model.Color;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.reset.model.event.TalkFollowEvent;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.ImagePreviewActivity;

public class TalkMenuDetailViewHolder extends RecyclerView.ViewHolder {
    private final TextView mTalkName;
    private final TextView mTalkDetail;
    private final SimpleDraweeView mTalkThumbnail;
    private final TextView mTalkWatchCount;
    private final AddHomeButton mAddHomeButton;
    private final int[] mTalkDetailMargins;
    private final int[] mAddHomeButtonMargins;

    /**
     * Looks up all child views once; the inflated layout must contain all five ids.
     */
    public TalkMenuDetailViewHolder(View itemView) {
        super(itemView);
        mTalkName = (TextView) itemView.findViewById(R.id.talk_name);
        mTalkDetail = (TextView) itemView.findViewById(R.id.talk_detail);
        mTalkThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.talk_thumbnail);
        mTalkWatchCount = (TextView) itemView.findViewById(R.id.talk_watch_count);
        mAddHomeButton = (AddHomeButton) itemView.findViewById(R.id.talk_menu_add_home_button);
        mTalkDetailMargins = ViewUtil.getViewMargin(mTalkDetail);
        mAddHomeButtonMargins = ViewUtil.getViewMargin(mAddHomeButton);
    }

    public void setTalk(final NGGTalk talk, Color color) {
        if (talk == null) {
            return;
        }
        mTalkName.setText(talk.getName());
        // An empty description hides the text but keeps its space (INVISIBLE rather than GONE),
        // and zeroes the margins of the text and the home button.
        if (TextUtils.isEmpty(talk.getDetail())) {
            mTalkDetail.setVisibility(View.INVISIBLE);
            ViewUtil.setViewMargin(mTalkDetail , 0, 0, 0, 0);
            ViewUtil.setViewMargin(mAddHomeButton, 0, 0, 0, 0);
        } else {
            mTalkDetail.setVisibility(View.VISIBLE);
            ViewUtil.setViewMargin(mTalkDetail, mTalkDetailMargins);
            ViewUtil.setViewMargin(mAddHomeButton, mAddHomeButtonMargins);
            mTalkDetail.setText(talk.getDetail());
        }

        // With no talk color, the layout's default link color stays.
        if (color != null) {
            mTalkDetail.setLinkTextColor(color.rgba.getColor());
        }

        mTalkThumbnail.setImageURI(talk.getThumbnail());
        // The count is digit-grouped by StringUtil.delimitDigits before formatting. A null count
        // clears the text so no earlier value remains.
        if (talk.getTotalWatchCount() != null) {
            mTalkWatchCount.setText(mTalkWatchCount.getContext().getString(
                R.string.formatter_total_watch_count,
                StringUtil.delimitDigits("" + talk.getTotalWatchCount())));
        } else {
            mTalkWatchCount.setText("");
        }
        // The preview opens talk.getImage(), not the thumbnail URI. The transition animation is
        // turned off before the launch.
        mTalkThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = mTalkThumbnail.getContext();
                AnimationUtil.startActivityAnimationOff(context);
                Intent intent = new ImagePreviewActivity.IntentBuilder(context).url(talk.getImage()).build();
                context.startActivity(intent);
            }
        });
        setAddHomeButton(talk);
    }

    /**
     * Hides the button for closed talks, talks the user belongs to, and talks the user owns.
     */
    private void setAddHomeButton(final NGGTalk talk) {
        if (talk == null) {
            return;
        }

        if (talk.isClosed() || talk.isMember() || talk.isOwnerTalk(mAddHomeButton.getContext())) {
            mAddHomeButton.setVisibility(View.GONE);
        } else {
            mAddHomeButton.setVisibility(View.VISIBLE);
            TalkUiSetting uiSetting = talk.getTalkUiSetting() != null
                ? talk.getTalkUiSetting()
                : TalkModelHandler.createDefaultTalkUiSetting(talk.getTalkCode());
            // The color comes from the talk's UI setting, else from the default setting built from
            // the talk code, else red.
            int color = uiSetting.color != null ? uiSetting.color.rgba.getColor() :
                ContextCompat.getColor(mAddHomeButton.getContext(), R.color.red);
            mAddHomeButton.setSelected(talk.isHome(), color);
            mAddHomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A selected button means the talk is already on home, so a tap requests
                    // false; otherwise it requests true. The selection itself is left unchanged
                    // here.
                    if (v.isSelected()) {
                        BusProvider.getInstance().post(new TalkFollowEvent(talk.getTalkId(), false));
                    } else {
                        BusProvider.getInstance().post(new TalkFollowEvent(talk.getTalkId(), true));
                    }
                }
            });
        }

    }

}
