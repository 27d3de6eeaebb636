/*
 * Flattens friends, followers and conversations into one ordered list of rows for a RecyclerView.
 * Each row in mItems is a (ViewType, payload) pair, and getItemCount, getItemViewType and
 * onBindViewHolder read only that list. The set and add methods update the source lists and then
 * call integrateItems, which rebuilds mItems and calls notifyDataSetChanged. The search methods
 * instead build mItems straight from mSearchedFriends, and the next integrateItems call leaves
 * search mode. Conversations are held as Object because network Conversation and cached
 * NGGConversation instances can sit in the same list.
 */
package jp.ixsavel.view.conversation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGConversation;
import jp.ixsavel.dao.NGGConversationMessage;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.User;
import jp.ixsavel.view.activity.FindFriendActivity;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.LoadingViewHolder;

public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each constant's ordinal is used as the RecyclerView view type int, so reordering the
     * constants changes the numbers handed out by getItemViewType.
     */
    public static enum ViewType {
        CONVERSATION,
        FOLLOWER_HEADER,
        FOLLOWER,
        FRIENDS_HEADER,
        FRIENDS,
        FRIEND,
        NO_FRIEND,
        NO_CONVERSATION,
        LOADING,
        UNKNOWN;

        /**
         * Maps a view type int back to its constant by scanning for a matching ordinal; any int
         * outside the range gives UNKNOWN, which onCreateViewHolder handles with its default empty
         * layout.
         */
        public static ViewType of(int value) {
            for (ViewType viewType : ViewType.values()) {
                if (viewType.ordinal() == value) return viewType;
            }
            return UNKNOWN;
        }
    }

    /**
     * The payload is null for header, placeholder and loading rows, a User for FOLLOWER and FRIEND
     * rows, the mFriends list itself for the FRIENDS row, and a Conversation or NGGConversation
     * for CONVERSATION rows.
     */
    private final List<Pair<ViewType, Object>> mItems = new ArrayList<>();

    private final List<User> mFollower = new ArrayList<>();
    private final List<User> mFriends = new ArrayList<>();
    /**
     * Paging key from the last friends load, handed to FriendsViewHolder.bind together with
     * mHasFriendNext.
     */
    @Nullable
    private Long mFriendsOffset;

    /**
     * Holds every loaded friend without the DM filter applied to mFriends; search mode lists these
     * rows.
     */
    private final List<User> mSearchedFriends = new ArrayList<>();

    private final List<Object> mConversations = new ArrayList<>();

    /**
     * Set by setUpForSearch and cleared by every integrateItems call.
     */
    private boolean mIsSearching = false;
    private boolean mHasFriendNext = false;
    private boolean mHasSearchFriendNext = false;
    private boolean mHasConversationNext = false;

    /**
     * Replaces the conversation list, while addConversations appends to it; hasNext decides
     * whether integrateItems ends the list with a LOADING row.
     */
    public void setConversations(@NonNull List<Conversation> conversations, boolean hasNext) {
        mConversations.clear();
        mConversations.addAll(conversations);
        mHasConversationNext = hasNext;

        integrateItems();
    }

    public void setConversationsFromCache(@NonNull List<NGGConversation> nggConversations, boolean hasNext) {
        mConversations.clear();
        mConversations.addAll(nggConversations);
        mHasConversationNext = hasNext;

        integrateItems();
    }

    public void addConversations(@NonNull List<Conversation> conversations, boolean hasNext) {
        mConversations.addAll(conversations);
        mHasConversationNext = hasNext;

        integrateItems();
    }

    public void addConversationsFromCache(@NonNull List<NGGConversation> nggConversations, boolean hasNext) {
        mConversations.addAll(nggConversations);
        mHasConversationNext = hasNext;

        integrateItems();
    }

    public void setFriends(@NonNull List<User> friends, @Nullable Long offsetKey, boolean hasNext) {
        mFriends.clear();
        for (User user : friends) {
            // Keeps a friend for the horizontal strip only if they have no DM conversation, or one
            // whose status is present and not visible; a friend whose conversation has a null
            // status is left out.
            if (user.dmConversation == null || (user.dmConversation.status != null && !user.dmConversation.status.visible)) {
                mFriends.add(user);
            }
        }
        mSearchedFriends.clear();
        mSearchedFriends.addAll(friends);
        // The strip and the search list page through the same source, so both share one hasNext
        // flag.
        mHasFriendNext = mHasSearchFriendNext = hasNext;
        mFriendsOffset = offsetKey;

        integrateItems();
    }

    public void addFriend(@NonNull List<User> friends, @Nullable Long offsetKey, boolean hasNext) {
        for (User user : friends) {
            if (user.dmConversation == null || (user.dmConversation.status != null && !user.dmConversation.status.visible)) {
                mFriends.add(user);
            }
        }
        mSearchedFriends.addAll(friends);
        mHasFriendNext = mHasSearchFriendNext = hasNext;
        mFriendsOffset = offsetKey;

        integrateItems();
    }

    /**
     * Returns early for a null message or one with an empty conversation code, since no row could
     * match.
     */
    public void setLastMessage(@NonNull ConversationMessage conversationMessage) {
        if (conversationMessage == null || TextUtils.isEmpty(conversationMessage.conversationCode)) {
            return;
        }
        int index = -1;
        for (int i = 0; i < mItems.size(); i++) {
            String conversationCode = "";
            Object obj = mItems.get(i).second;
            if (obj instanceof Conversation) {
                conversationCode = ((Conversation) obj).code;
            } else if (obj instanceof NGGConversation) {
                conversationCode = ((NGGConversation) obj).getCode();
            } else {
                continue;
            }
            if (conversationMessage.conversationCode.equals(conversationCode)) {
                updateLastMessage(i, conversationMessage);
                index = i;
            }
        }
        if (index >= 0) {
            // The moved row lands at index 2 when friends exist, because FRIENDS_HEADER and
            // FRIENDS occupy rows 0 and 1, and at 0 otherwise; notifyItemChanged then rebinds it
            // so the new last message and unread state appear.
            notifyItemMoved(index, mFriends.size() > 0 ? 2 : 0);
            notifyItemChanged(mFriends.size() > 0 ? 2 : 0);
        }
    }

    /**
     * Updates the row's payload in place, marking it unread and converting the message for cached
     * NGGConversation entries.
     */
    private void updateLastMessage(int index, @NonNull ConversationMessage conversationMessage) {
        Object obj = mItems.get(index).second;
        String conversationCode = "";
        if (obj instanceof Conversation) {
            Conversation conversation = (Conversation) obj;
            conversation.lastMessage = conversationMessage;
            conversation.unread = true;
            conversationCode = conversation.code;
        } else if (obj instanceof NGGConversation) {
            NGGConversation nggConversation = (NGGConversation) obj;
            nggConversation.setLastMessage(NGGConversationMessage.convert(conversationMessage));
            nggConversation.setUnread(true);
            conversationCode = nggConversation.getCode();
        }
        // The row is moved to the top of the conversation block before the matching item in
        // mConversations is updated. The matching item is moved to the front of mConversations
        // too, so integrateItems keeps the new order.
        mItems.remove(index);
        mItems.add(mFriends.size() > 0 ? 2 : 0, new Pair<>(ViewType.CONVERSATION, obj));

        if (TextUtils.isEmpty(conversationCode)) {
            return;
        }
        // Matches by code in the source list as well, so a later integrateItems rebuild keeps this
        // conversation first.
        for (Object o : mConversations) {
            if (o instanceof Conversation) {
                Conversation conversation = (Conversation) o;
                if (conversationCode.equals(conversation.code)) {
                    conversation.lastMessage = conversationMessage;
                    conversation.unread = true;
                    mConversations.remove(o);
                    mConversations.add(0, o);
                    // Returning right after the remove and add stops the for-each loop before its
                    // iterator advances over the changed list, which would throw
                    // ConcurrentModificationException.
                    return;
                }
            }
            if (o instanceof NGGConversation) {
                NGGConversation nggConversation = (NGGConversation) o;
                if (conversationCode.equals(nggConversation.getCode())) {
                    nggConversation.setLastMessage(NGGConversationMessage.convert(conversationMessage));
                    nggConversation.setUnread(true);
                    mConversations.remove(o);
                    mConversations.add(0, o);
                    return;
                }
            }
        }
    }

    /**
     * Followers appear only when there are no friends and no conversations, so this list alone
     * changes the rows only in that case.
     */
    public void setFollower(@NonNull List<User> follower) {
        mFollower.clear();
        mFollower.addAll(follower);

        integrateItems();
    }

    /**
     * Shows every searched friend plus a trailing LOADING row when more pages exist, or a single
     * NO_FRIEND row when the list is empty.
     */
    public void setUpForSearch() {
        mIsSearching = true;
        mItems.clear();
        if (mSearchedFriends.size() == 0) {
            mItems.add(new Pair<ViewType, Object>(ViewType.NO_FRIEND, null));
            notifyDataSetChanged();
            return;
        }
        for (User user : mSearchedFriends) {
            mItems.add(new Pair<ViewType, Object>(ViewType.FRIEND, user));
        }
        if (mHasSearchFriendNext) {
            mItems.add(new Pair<ViewType, Object>(ViewType.LOADING, null));
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the search results; addSearchedUsers below appends to them, and both rebuild every
     * row from the full list.
     */
    public void setSearchedUsers(@NonNull List<User> users, boolean hasNext) {
        mItems.clear();
        mSearchedFriends.clear();
        mSearchedFriends.addAll(users);
        for (User user : mSearchedFriends) {
            mItems.add(new Pair<ViewType, Object>(ViewType.FRIEND, user));
        }
        mHasSearchFriendNext = hasNext;
        if (mHasSearchFriendNext) {
            mItems.add(new Pair<ViewType, Object>(ViewType.LOADING, null));
        }
        notifyDataSetChanged();
    }

    public void addSearchedUsers(@NonNull List<User> users, boolean hasNext) {
        mItems.clear();
        mSearchedFriends.addAll(users);
        for (User user : mSearchedFriends) {
            mItems.add(new Pair<ViewType, Object>(ViewType.FRIEND, user));
        }
        mHasSearchFriendNext = hasNext;
        if (mHasSearchFriendNext) {
            mItems.add(new Pair<ViewType, Object>(ViewType.LOADING, null));
        }
        notifyDataSetChanged();
    }

    public boolean isSearching() {
        return mIsSearching;
    }

    /**
     * Shows a single NO_CONVERSATION row without touching the source lists, so the next
     * integrateItems call restores the normal rows.
     */
    public void setFindFriendButton() {
        mItems.clear();
        mItems.add(new Pair<ViewType, Object>(ViewType.NO_CONVERSATION, null));
        notifyDataSetChanged();
    }

    public void noResult() {
        mItems.clear();
        mItems.add(new Pair<ViewType, Object>(ViewType.NO_FRIEND, null));
        notifyDataSetChanged();
    }

    /**
     * Removes the first conversation whose code matches from the source list; position must be
     * that conversation's current adapter position.
     */
    public void deleteConversation(@NonNull String conversationCode, int position) {
        for (Object obj : mConversations) {
            if (obj instanceof Conversation && ((Conversation) obj).code.equals(conversationCode) ||
                    obj instanceof NGGConversation && ((NGGConversation) obj).getCode().equals(conversationCode)) {
                mConversations.remove(obj);
                // Breaking at once keeps the for-each loop from advancing after the removal, which
                // would throw ConcurrentModificationException.
                break;
            }
        }
        mItems.remove(position);
        notifyItemRemoved(position);
        // The rebuild clears mItems and calls notifyDataSetChanged, so the final row set comes
        // from the source lists.
        integrateItems();
    }

    /**
     * Returns null when no conversation belongs to userId.
     */
    @Nullable
    public Object getConversation(String userId) {
        // Keys each Conversation by its first user's id and each NGGConversation by getUserId;
        // when two share a user id the later one in the list wins, and conversations without users
        // are skipped.
        HashMap<String, Object> conversationMap = new HashMap<>();
        for (Object obj : mConversations) {
            if (obj instanceof Conversation) {
                Conversation conversation = (Conversation) obj;
                if (conversation.users.size() > 0) {
                    conversationMap.put(conversation.users.get(0).userId, obj);
                }
            } else if (obj instanceof NGGConversation) {
                conversationMap.put(((NGGConversation) obj).getUserId(), obj);
            }
        }
        return conversationMap.get(userId);
    }

    /**
     * Moves a followed user out of the follower list and into mFriends, then rebuilds every row.
     */
    public void addFriendFromFollower(@NonNull User user, int position) {
        int deleteIndex = 0;
        // Keeps the last index whose userId matches, starting from 0.
        for (int i = 0; i < mFollower.size(); i++) {
            if (mFollower.get(i).userId.equals(user.userId)) {
                deleteIndex = i;
            }
        }
        if (deleteIndex < mFollower.size()) {
            mFollower.remove(deleteIndex);
        }
        notifyItemRemoved(position);
        mItems.add(0, new Pair<ViewType, Object>(ViewType.FRIENDS_HEADER, null));
        // Duplicates are judged by User.equals.
        if (!mFriends.contains(user)) {
            mFriends.add(user);
        }
        if (mItems.size() > 0 && mItems.get(1).first == ViewType.FRIENDS) {
            //do nothing
        } else {
            mItems.add(1, new Pair<ViewType, Object>(ViewType.FRIENDS, mFriends));
        }
        // Clears and rebuilds mItems from the source lists, so the rows inserted above do not
        // survive this call.
        integrateItems();
    }

    /**
     * Rebuilds every row and always leaves search mode. For example, 3 friends, no conversations
     * and no next page give FRIENDS_HEADER, FRIENDS and NO_CONVERSATION; no friends, no
     * conversations and 2 followers give NO_CONVERSATION, FOLLOWER_HEADER and two FOLLOWER rows.
     */
    public void integrateItems() {
        mIsSearching = false;
        mItems.clear();
        if (mFriends.size() != 0 || mConversations.size() != 0) {
            if (mFriends.size() != 0) {
                mItems.add(new Pair<ViewType, Object>(ViewType.FRIENDS_HEADER, null));
                mItems.add(new Pair<ViewType, Object>(ViewType.FRIENDS, mFriends));
            }
            for (Object conversation : mConversations) {
                mItems.add(new Pair<ViewType, Object>(ViewType.CONVERSATION, conversation));
            }
            // With friends but no conversations, a NO_CONVERSATION row still follows the friend
            // strip.
            if (mItems.size() == 0 || (mFriends.size() > 0 && mConversations.size() == 0)) {
                mItems.add(new Pair<ViewType, Object>(ViewType.NO_CONVERSATION, null));
            }
            // LOADING is added only in this branch, so no paging row appears when the follower
            // layout is shown.
            if (mHasConversationNext) {
                mItems.add(new Pair<ViewType, Object>(ViewType.LOADING, null));
            }
        } else {
            mItems.add(new Pair<ViewType, Object>(ViewType.NO_CONVERSATION, null));
            if (mFollower.size() > 0) {
                mItems.add(new Pair<ViewType, Object>(ViewType.FOLLOWER_HEADER, null));
                for (User user : mFollower) {
                    mItems.add(new Pair<ViewType, Object>(ViewType.FOLLOWER, user));
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position reports 0, which ViewType.of maps to CONVERSATION.
        if (position < 0 || position >= mItems.size()) {
            return 0;
        }
        return mItems.get(position).first.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (ViewType.of(viewType)) {
            case CONVERSATION:
                return new ConversationViewHolder(inflater.inflate(R.layout.item_conversation, parent, false));
            case FRIENDS_HEADER:
                return new SectionHeaderViewHolder(inflater.inflate(R.layout.item_conversation_friend_header, parent, false));
            case FRIENDS:
                return new FriendsViewHolder(inflater.inflate(R.layout.item_horizontal_user_list, parent, false));
            case FOLLOWER_HEADER:
                return new SectionHeaderViewHolder(inflater.inflate(R.layout.item_conversation_follower_header, parent, false));
            case FOLLOWER:
                return new ConversationUserViewHolder(inflater.inflate(R.layout.item_conversation_user, parent, false));
            // FOLLOWER and FRIEND share one layout; onBindViewHolder tells them apart by showing
            // the follow button only for followers.
            case FRIEND:
                return new ConversationUserViewHolder(inflater.inflate(R.layout.item_conversation_user, parent, false));
            case NO_FRIEND:
                return new EmptyViewHolder(inflater.inflate(R.layout.item_no_result, parent, false));
            case NO_CONVERSATION:
                return new NoConversationViewHolder(inflater.inflate(R.layout.item_conversation_follow_recommend, parent, false));
            case LOADING:
                return new LoadingViewHolder(inflater.inflate(R.layout.item_loading_vertical, parent, false));
            default:
                return new EmptyViewHolder(inflater.inflate(R.layout.item_empty, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Pair<ViewType, Object> item = mItems.get(position);
        switch (item.first) {
            case CONVERSATION:
                ConversationViewHolder conversationViewHolder = (ConversationViewHolder) holder;
                Object obj = mItems.get(position).second;
                if (obj instanceof Conversation) {
                    conversationViewHolder.bind((Conversation) obj);
                } else if (obj instanceof NGGConversation) {
                    conversationViewHolder.bind((NGGConversation) obj);
                }
                break;
            case FRIENDS:
                FriendsViewHolder friendsViewHolder = (FriendsViewHolder) holder;
                // Binds from the mFriends field, the same list stored as this row's payload.
                friendsViewHolder.bind(mFriends, mFriendsOffset, mHasFriendNext);
                break;
            case FOLLOWER:
                ConversationUserViewHolder conversationUserViewHolder = (ConversationUserViewHolder) holder;
                conversationUserViewHolder.bindUser((User) mItems.get(position).second);
                conversationUserViewHolder.showFollowButton();
                break;
            case FRIEND:
                conversationUserViewHolder = (ConversationUserViewHolder) holder;
                conversationUserViewHolder.bindUser((User) mItems.get(position).second);
                break;
            case NO_CONVERSATION:
                NoConversationViewHolder noConversationViewHolder = (NoConversationViewHolder) holder;
                noConversationViewHolder.updateLayout();
                break;
            // Headers, LOADING, NO_FRIEND and UNKNOWN rows need no data.
            default:
                //Do nothing
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * True only when conversations, friends and followers are all empty; it decides whether the
     * find-friend button shows.
     */
    private boolean noData() {
        return mConversations.size() == 0 && mFriends.size() == 0 && mFollower.size() == 0;
    }

    private boolean hasFollower() {
        return mFollower.size() > 0;
    }

    private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        SectionHeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * As an inner class, this holder reads adapter state through noData and hasFollower each time
     * it is bound.
     */
    private class NoConversationViewHolder extends RecyclerView.ViewHolder {
        NoConversationViewHolder(View view) {
            super(view);
            // The click listener is attached once per holder when it is created, so rebinding a
            // recycled holder adds no further listeners.
            view.findViewById(R.id.find_friend_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindFriendActivity.launchActivity(v.getContext());
                }
            });
        }

        /**
         * Called on every bind, because the source lists may have changed since the holder was
         * created or last bound.
         */
        void updateLayout() {
            itemView.findViewById(R.id.find_friend_button).setVisibility(noData() ? View.VISIBLE : View.GONE);
            // Sizes the placeholder to wrap content when follower rows follow it, and to fill
            // the parent otherwise.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.height = hasFollower() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            itemView.setLayoutParams(params);
        }
    }
}
