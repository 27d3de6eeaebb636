/*
 * Supplies the home screen RecyclerView with an optional find-friend header, the user's own talks,
 * a recent-talk header followed by recently seen talks, and a find-friend footer added on request.
 * Own and recent talks are kept in two source lists, and refreshItem rebuilds mObjects from them
 * and from mHasHeader. getItemViewType then maps each entry's class to the view type used for
 * creating and binding holders. Small private marker classes tell the header, footer and recent
 * entries apart from own talks, since both talk lists hold NGGTalk. Thumbnails set through
 * setUserThumbnail are shown by the footer.
 */
package jp.ixsavel.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.FindFriendFooterViewHolder;
import jp.ixsavel.view.component.FindFriendHeaderViewHolder;
import jp.ixsavel.view.component.HomeHeaderViewHolder;
import jp.ixsavel.view.component.HomeRecentTalkViewHolder;
import jp.ixsavel.view.toptab.home.HomeTalkViewHolder;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int MY_TALK = 0;
    private static final int RECENT_TALK_HEADER = 1;
    private static final int RECENT_TALK = 2;
    private static final int FIND_FRIEND_FOOTER = 3;
    private static final int FIND_FRIEND_HEADER = 4;

    /**
     * Read by refreshItem to decide whether a FindFriendHeader leads the list.
     */
    private boolean mHasHeader = false;

    private final ArrayList<NGGTalk> mHomeTalkList = new ArrayList<>();
    /**
     * Flattened display list of talks and marker objects; getItemCount and binding read only this
     * list.
     */
    private final ArrayList<Object> mObjects = new ArrayList<>();
    private final List<NGGTalk> mRecentShownTalkList = new ArrayList<>();
    private final SafeCompositeSubscription mCompositeSubscription;
    private final List<String> mThumbnailList = new ArrayList<>();

    public HomeAdapter(@NonNull SafeCompositeSubscription compositeSubscription) {
        mCompositeSubscription = compositeSubscription;
    }

    public void setFindFriendHeader() {
        mHasHeader = true;
        refreshItem();
    }

    /**
     * Removes an existing footer first so at most one is present, then appends it at the end.
     * refreshItem clears mObjects without adding a footer, so this must be called again after any
     * later updateList, updateMyTalkList or setFindFriendHeader.
     */
    public void setFindFriendFooter() {
        int pos = -1;
        for (int i = 0, size = mObjects.size(); i < size; i++) {
            Object obj = mObjects.get(i);
            if (obj instanceof FindFriendFooter) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            mObjects.remove(pos);
        }

        mObjects.add(new FindFriendFooter());
    }

    /**
     * Precondition: the header sits at index 0, as refreshItem places it when mHasHeader was true.
     * An empty list returns without a change.
     */
    public void removeFindFriendHeader() {
        mHasHeader = false;
        if (mObjects.size() == 0) {
            return;
        }
        mObjects.remove(0);
        notifyItemRemoved(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case MY_TALK:
                holder = new HomeTalkViewHolder(
                    inflater.inflate(R.layout.item_home_talk, parent, false));
                break;
            case RECENT_TALK_HEADER:
                holder = new HomeHeaderViewHolder(
                    inflater.inflate(R.layout.item_home_header, parent, false));
                break;
            case RECENT_TALK:
                holder = new HomeRecentTalkViewHolder(
                    inflater.inflate(R.layout.item_home_recent_talk, parent, false),
                    mCompositeSubscription);
                break;
            case FIND_FRIEND_FOOTER:
                view = inflater.inflate(R.layout.item_find_friend_footer, parent, false);
                holder = new FindFriendFooterViewHolder(view);
                break;
            case FIND_FRIEND_HEADER:
                view = inflater.inflate(R.layout.item_find_friend_header, parent, false);
                holder = new FindFriendHeaderViewHolder(view);
                break;
            default:
                holder = new EmptyViewHolder(inflater.inflate(R.layout.item_empty, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeTalkViewHolder talkHolder;
        HomeRecentTalkViewHolder recentTalkHolder;
        HomeHeaderViewHolder headerViewHolder;
        FindFriendFooterViewHolder footerViewHolder;

        switch (getItemViewType(position)) {
            case MY_TALK:
                talkHolder = (HomeTalkViewHolder) holder;
                talkHolder.bind((NGGTalk) mObjects.get(position));
                break;
            case RECENT_TALK_HEADER:
                headerViewHolder = (HomeHeaderViewHolder) holder;
                // The header title is always the recent-talk history string resource.
                headerViewHolder.setHeaderTitle(R.string.label_common_recent_talk_history);
                break;
            case RECENT_TALK:
                recentTalkHolder = (HomeRecentTalkViewHolder) holder;
                // Recent talks are wrapped in RecentSeenTalkItem so they are not taken for own
                // talks, which are bare NGGTalk objects.
                RecentSeenTalkItem item = (RecentSeenTalkItem) mObjects.get(position);
                recentTalkHolder.bind(item.getTalk());
                break;
            case FIND_FRIEND_FOOTER:
                footerViewHolder = (FindFriendFooterViewHolder) holder;
                // The footer binds the shared thumbnail list filled by setUserThumbnail.
                footerViewHolder.bind(mThumbnailList);
            default:
                break;
        }
    }

    /**
     * Returns the internal list itself, so changes made through it show after the next
     * refreshItem.
     */
    public ArrayList<NGGTalk> getMyTalkList() {
        return mHomeTalkList;
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        Object object = mObjects.get(position);
        // The first matching class decides the type. An unknown object yields -1, which
        // onCreateViewHolder turns into an EmptyViewHolder.
        if (object instanceof FindFriendHeader) {
            viewType = FIND_FRIEND_HEADER;
        } else if (object instanceof NGGTalk) {
            viewType = MY_TALK;
        } else if (object instanceof RecentSeenTalkHeader) {
            viewType = RECENT_TALK_HEADER;
        } else if (object instanceof RecentSeenTalkItem) {
            viewType = RECENT_TALK;
        } else if (object instanceof FindFriendFooter) {
            viewType = FIND_FRIEND_FOOTER;
        } else {
            viewType = -1;
        }
        return viewType;
    }

    /**
     * Replaces both source lists. A null recent list empties the recent section, which also drops
     * its header.
     */
    public void updateList(List<NGGTalk> myTalkList, @Nullable List<NGGTalk> recentSeenTalk) {
        mHomeTalkList.clear();
        mHomeTalkList.addAll(myTalkList);
        mRecentShownTalkList.clear();
        if (recentSeenTalk != null) {
            mRecentShownTalkList.addAll(recentSeenTalk);
        }
        refreshItem();
    }

    /**
     * Replaces only the own talks and keeps the recent talks.
     */
    public void updateMyTalkList(List<NGGTalk> myTalkList) {
        mHomeTalkList.clear();
        mHomeTalkList.addAll(myTalkList);
        refreshItem();
    }

    /**
     * Example: with the header on, 2 own talks and 3 recent talks, the header is at position 0,
     * own talks at 1-2, the recent header at 3 and recent items at 4-6, 7 items in all.
     */
    private void refreshItem() {
        mObjects.clear();
        if (mHasHeader) {
            mObjects.add(new FindFriendHeader());
        }
        mObjects.addAll(mHomeTalkList);
        if (mRecentShownTalkList.size() > 0) {
            mObjects.add(new RecentSeenTalkHeader());
        }
        for (NGGTalk talk : mRecentShownTalkList) {
            mObjects.add(new RecentSeenTalkItem(talk));
        }
        notifyDataSetChanged();
    }

    /**
     * A full notify rebinds the footer with the new thumbnails.
     */
    public void setUserThumbnail(List<String> thumbnails) {
        mThumbnailList.clear();
        mThumbnailList.addAll(thumbnails);
        notifyDataSetChanged();
    }

    /**
     * Empty marker type; only its class matters, to getItemViewType.
     */
    private class RecentSeenTalkHeader {
    }

    private class RecentSeenTalkItem {
        private NGGTalk mTalk;

        public NGGTalk getTalk() {
            return mTalk;
        }

        public RecentSeenTalkItem(NGGTalk mTalk) {
            this.mTalk = mTalk;
        }
    }

    private class FindFriendHeader {
    }

    private class FindFriendFooter {
    }
}
