/*
 * Feeds a horizontal list of friend users, with an optional loading cell at the end. setFriends
 * replaces the whole list and appends a LoadingItem marker when more can be loaded.
 * getItemViewType classes every non-User entry as LOADING, and onCreateViewHolder inflates a
 * layout for each type. Tapping a friend posts a CreateConversationEvent with that user's id on
 * the shared event bus.
 */
package jp.ixsavel.view.conversation;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.data.model.User;
import jp.ixsavel.reset.model.event.CreateConversationEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.LoadingViewHolder;

public class FriendUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for User entries. LOADING is public so that FriendsViewHolder can recognise the
     * loading cell while scrolling.
     */
    private final int FRIEND = 0;
    public static final int LOADING = 1;

    private final List<Object> mItems;

    public FriendUserAdapter() {
        mItems = new ArrayList<>();
    }

    /**
     * Clears and refills the list, then redraws everything with notifyDataSetChanged. The entries
     * are copied into mItems by addAll, so later changes to the caller's list don't reach the
     * adapter.
     */
    public void setFriends(List<User> items, boolean isCanLoad) {
        mItems.clear();
        mItems.addAll(items);

        if(isCanLoad) {
            mItems.add(new LoadingItem());
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case FRIEND:
                return new FriendViewHolder(inflater.inflate(R.layout.item_horizontal_user, parent, false));
            case LOADING:
                return new LoadingViewHolder(inflater.inflate(R.layout.item_loading_horizontal, parent, false));
            // Any other view type gets an empty placeholder cell.
            default:
                return new EmptyViewHolder(inflater.inflate(R.layout.item_empty, parent, false));
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = mItems.get(position);
        int type = getItemViewType(position);

        // Only friend cells take data; the loading cell has nothing to bind.
        switch (type) {
            case FRIEND:
                User user = (User) item;
                ((FriendViewHolder) holder).bind(user);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a User, including the LoadingItem marker, maps to LOADING.
        return mItems.get(position) instanceof User ? FRIEND : LOADING;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SimpleDraweeView mUserThumbnail;
        private TextView mUserName;
        /**
         * Kept from the last bind so the click handler knows which user to open a conversation
         * with.
         */
        private User mUser;

        public FriendViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            mUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.horizontal_item_user_thumbnail);
            mUserName = (TextView) itemView.findViewById(R.id.horizontal_item_user_name);
        }

        public void bind(User item) {
            // A null user leaves the cell showing the previous user's name and thumbnail, and
            // leaves mUser unchanged.
            if (item == null) {
                return;
            }
            mUser = item;
            mUserThumbnail.setImageURI(Uri.parse(item.thumbnailUrl));
            mUserName.setText(item.name);
        }

        @Override
        public void onClick(View view) {
            BusProvider.getInstance().post(new CreateConversationEvent(mUser.userId));
        }
    }

    /**
     * Marker entry with no data; only the fact that it is not a User matters.
     */
    private class LoadingItem { }
}
