/*
 * Builds and shows the ordered rows of a talk's menu in a RecyclerView. setTalk rebuilds the whole
 * row list from the talk's owner, follow and membership state. addNotification and
 * removeNotification change only the notification row, with item-level notifications. Each row's
 * view type is its TalkMenuType ordinal: onCreateViewHolder picks a holder by that ordinal, and
 * onBindViewHolder fills it from the shared mTalk using the type at that position. Until setTalk
 * or a notification call supplies a talk, mTalk is null and binding does nothing.
 */
package jp.ixsavel.view.timeline.talkmenu;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.presenters.views.TalkMenuView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.view.component.EmptyViewHolder;

public class TalkMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Display order of the rows; getItemViewType, onBindViewHolder and getItemCount all read this
     * list by position.
     */
    private List<TalkMenuType> typeList = new ArrayList<>();
    /**
     * Handed to the follow and notification holders so their user actions reach the view.
     */
    private TalkMenuView mView;
    /**
     * Talk shared by every row; setTalk, addNotification and removeNotification replace it.
     */
    private NGGTalk mTalk;

    public TalkMenuAdapter(TalkMenuView view) {
        super();
        mView = view;
    }

    /**
     * Always starts with the detail and load rows, then adds the optional rows in a fixed order.
     * For example, a followed talk with an owner that the user neither owns nor belongs to gets
     * DETAIL, LOAD, FOLLOW_BUTTON, NOTIFICATION, MEMBER, ALBUM, SHARE.
     */
    public void setTalk(NGGTalk talk) {
        // Clearing first lets repeated calls rebuild the list without duplicate rows.
        typeList.clear();
        mTalk = talk;
        typeList.add(TalkMenuType.TALK_DETAIL);
        typeList.add(TalkMenuType.TALK_LOAD);

        // An own talk with a single member hides the notification and member entries
        boolean isOnlyMemberOwned = mTalk.isOwnerTalk(IxsavelApplication.gAppContext) &&
            mTalk.getTalkMemberListModel().size() == 1;
        List<NGGUser> members = mTalk.getTalkMemberListModel();

        // The follow row appears when there is any owner object, a non-empty owner id, or at least
        // one member.
        if (mTalk.getTalkOwner() != null
                || !TextUtils.isEmpty(mTalk.getOwnerId())
                || (members != null && members.size() > 0)) {
            typeList.add(TalkMenuType.TALK_FOLLOW_BUTTON);
        }

        // Notification settings are offered only to followers or members, and never when the user
        // owns a talk whose only member is the user.
        if (!isOnlyMemberOwned && (mTalk.isFollow() || mTalk.isMember())) {
            typeList.add(TalkMenuType.TALK_NOTIFICATION);
        }
        if (!isOnlyMemberOwned) {
            typeList.add(TalkMenuType.TALK_MEMBER);
        }
        typeList.add(TalkMenuType.TALK_ALBUM);
        typeList.add(TalkMenuType.TALK_SHARE);

        // Only members get the edit row, and only owners get the custom row.
        if (mTalk.isMember()) {
            typeList.add(TalkMenuType.TALK_EDIT);
        }
        if (mTalk.isOwnerTalk(IxsavelApplication.gAppContext)) {
            typeList.add(TalkMenuType.TALK_CUSTOM);
        }
        // A full refresh, because any row may have been added, dropped or moved.
        notifyDataSetChanged();
    }

    /**
     * Appends the row at the end, not at its setTalk position. If the row already exists, only
     * mTalk is replaced and existing rows are not rebound.
     */
    public void addNotification(NGGTalk talk) {
        mTalk = talk;
        if (typeList.contains(TalkMenuType.TALK_NOTIFICATION)) {
            return;
        }
        typeList.add(typeList.size(), TalkMenuType.TALK_NOTIFICATION);
        notifyItemInserted(typeList.size() - 1);
    }

    /**
     * Removes the first notification row found. The break is required because the loop bound was
     * captured before the removal shifted the indices. If there is no such row, only mTalk
     * changes.
     */
    public void removeNotification(NGGTalk talk) {
        mTalk = talk;
        for (int i = 0, size = typeList.size(); i < size; i ++) {
            if (typeList.get(i) == TalkMenuType.TALK_NOTIFICATION) {
                typeList.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TalkMenuType.TALK_DETAIL.ordinal()) {
            return new TalkMenuDetailViewHolder(inflater.inflate(R.layout.item_talk_menu_detail, parent, false));
        } else if (viewType == TalkMenuType.TALK_LOAD.ordinal()) {
            return new TalkLoadButtonViewHolder(
                inflater.inflate(R.layout.item_talk_menu_load_button, parent, false)
                , mTalk != null && mTalk.getLastPost() != null && mTalk.getLastPost().isNews()
                , mTalk != null ? mTalk.getTalkId() : ""
                , mTalk != null ? mTalk.getTalkCode() : ""
            );
        } else if (viewType == TalkMenuType.TALK_FOLLOW_BUTTON.ordinal()) {
            return new TalkMenuFollowViewHolder(inflater.inflate(R.layout.item_talk_menu_follow_button, parent, false), mView, mTalk.getTalkCode());
        } else if (viewType == TalkMenuType.TALK_EDIT.ordinal() ||
                viewType == TalkMenuType.TALK_CUSTOM.ordinal() ||
                viewType == TalkMenuType.TALK_MEMBER.ordinal() ||
                viewType == TalkMenuType.TALK_ALBUM.ordinal() ||
                viewType == TalkMenuType.TALK_SHARE.ordinal()) {
            return new TalkMenuActionViewHolder(inflater.inflate(R.layout.item_talk_menu_action, parent, false));
        } else if (viewType == TalkMenuType.TALK_NOTIFICATION.ordinal()) {
            return new TalkMenuNotificationViewHolder(inflater.inflate(R.layout.item_talk_menu_action_switch, parent, false), mView);
        }
        View view = new View(parent.getContext());
        return new EmptyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mTalk == null) {
            return;
        }
        if (holder instanceof EmptyViewHolder) {
            return;
        }
        TalkUiSetting talkUiSetting = mTalk.getTalkUiSetting() != null
            ? mTalk.getTalkUiSetting()
            : TalkModelHandler.createDefaultTalkUiSetting(mTalk.getTalkCode());
        TalkMenuType menuType = typeList.get(position);
        switch (menuType) {
            case TALK_DETAIL:
                TalkMenuDetailViewHolder detailViewHolder = (TalkMenuDetailViewHolder) holder;
                detailViewHolder.setTalk(mTalk, talkUiSetting.color != null ? talkUiSetting.color : null);
                break;
            case TALK_FOLLOW_BUTTON:
                TalkMenuFollowViewHolder followViewHolder = (TalkMenuFollowViewHolder) holder;
                followViewHolder.bind(mTalk);
                break;
            case TALK_EDIT:
            case TALK_CUSTOM:
            case TALK_SHARE:
            case TALK_ALBUM:
            case TALK_MEMBER:
                TalkMenuActionViewHolder actionViewHolder = (TalkMenuActionViewHolder) holder;
                actionViewHolder.setAction(menuType, mTalk);
                break;
            case TALK_NOTIFICATION:
                TalkMenuNotificationViewHolder notificationViewHolder = (TalkMenuNotificationViewHolder) holder;
                notificationViewHolder.setChecked(mTalk.isReceiveGCM(), talkUiSetting.color != null ? talkUiSetting.color : null);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must match the ordinal checks in onCreateViewHolder, so each position is inflated with
        // the holder that its bind case casts to.
        return typeList.get(position).ordinal();
    }

    @Override
    public int getItemCount() {
        return typeList.size();
    }

}
