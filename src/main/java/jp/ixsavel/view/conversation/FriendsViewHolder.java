/*
 * A list row that holds a horizontally scrolling list of friends. bind hands the users to a
 * FriendUserAdapter and stores the paging offset. When scrolling brings the trailing loading cell
 * fully into view, a LoadMoreFriendsEvent carrying that offset is posted on the event bus.
 */
package jp.ixsavel.view.conversation;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.data.model.User;
import jp.ixsavel.reset.model.event.LoadMoreFriendsEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;

public class FriendsViewHolder extends RecyclerView.ViewHolder {

    private FriendUserAdapter mAdapter;
    /**
     * Offset sent with the load-more event. While it is null, no event is posted, as happens
     * before the first bind or after a bind passes null.
     */
    private Long mOffset;

    public FriendsViewHolder(View itemView) {
        super(itemView);

        RecyclerView recyclerView = (RecyclerView)itemView.findViewById(R.id.horizontal_user_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // findLastCompletelyVisibleItemPosition returns NO_POSITION (-1) when no item fits
                // fully, and that value is skipped before getItemViewType.
                int lastPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                if(lastPosition != RecyclerView.NO_POSITION
                        && recyclerView.getAdapter().getItemViewType(lastPosition) == FriendUserAdapter.LOADING) {
                    // Every scroll callback that finds the loading cell fully visible posts again
                    // with the same offset, until bind replaces the offset or the list.
                    if(mOffset != null) {
                        BusProvider.getInstance().post(new LoadMoreFriendsEvent(mOffset));
                    }
                }
            }
        });
        mAdapter = new FriendUserAdapter();
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * isCanloadMore decides whether the adapter appends its loading cell, and so whether the
     * scroll listener can ever fire.
     */
    public void bind(List<User> items, Long offset, boolean isCanloadMore) {
        mAdapter.setFriends(items, isCanloadMore);
        mOffset = offset;
    }

}
