/*
 * Backs the notification RecyclerView with its own copy of the notices and uses each notice's type
 * as the view type. Type 15 rows get an empty holder; all others get a NotificationViewHolder
 * bound to that notice.
 */
package jp.ixsavel.view.notification;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.model.api.NoticeDto;
import jp.ixsavel.view.component.EmptyViewHolder;

/**
 * Adapter for notifications list.
 *
 */
public class NotificationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<NoticeDto> mNoticeList = new ArrayList<>();

    /**
     * Copies the caller's list rather than keeping it, then redraws everything.
     */
    public void setNoticeList(List<NoticeDto> noticeList) {
        mNoticeList.clear();
        mNoticeList.addAll(noticeList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < mNoticeList.size()) {
            return mNoticeList.get(position).type;
        }
        // Out-of-range positions report -1, which onCreateViewHolder treats like any other type
        // that is not 15.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Notice type 15 is shown as an empty row
        if (viewType == NoticeDto.CONVERSATION_MESSAGE) {
            View rootView = layoutInflater.inflate(R.layout.item_empty, parent, false);
            return new EmptyViewHolder(rootView);
        }
        // Every type other than 15, including ones openNotice ignores, gets the full notification
        // layout.
        View rootView = layoutInflater.inflate(R.layout.item_notification, parent, false);
        return new NotificationViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Empty rows have nothing to bind.
        if (holder instanceof EmptyViewHolder) return;
        NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;
        notificationViewHolder.bind(mNoticeList.get(position));
    }

    @Override
    public int getItemCount() {
        return mNoticeList.size();
    }
}
