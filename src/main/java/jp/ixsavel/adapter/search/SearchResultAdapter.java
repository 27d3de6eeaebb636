/*
 * Backs a RecyclerView of search results with one flat row list, mAllItems, that mixes private
 * marker objects, users, talks, post pairs and hash-tag strings. The setUsers, setTalks, setPosts
 * and setHashTags setters each store their section, add to mTotalCount and then call addItems to
 * rebuild the whole list. addItems keeps only a preview of each section: up to three hash tags, up
 * to two users, up to two talks, and every loaded post. addPosts appends later pages without a
 * rebuild. getItemViewType maps each row to a SearchResultType ordinal, which onCreateViewHolder
 * and onBindViewHolder decode again with SearchResultType.of.
 */
package jp.ixsavel.adapter.search;

import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.model.view.search.SearchPostResult;
import jp.ixsavel.model.view.search.SearchTalkResult;
import jp.ixsavel.model.view.search.SearchUserResult;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.LoadingViewHolder;
import jp.ixsavel.view.search.SearchHashTagViewHolder;
import jp.ixsavel.view.search.SearchNewsPostViewHolder;
import jp.ixsavel.view.search.SearchPostViewHolder;
import jp.ixsavel.view.search.SearchResultHeaderViewHolder;
import jp.ixsavel.view.search.SearchResultType;
import jp.ixsavel.view.search.SearchSectionHeaderViewHolder;
import jp.ixsavel.view.search.SearchTalkViewHolder;
import jp.ixsavel.view.search.SearchUserViewHolder;

/**
 * 検索結果
 */
public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int LIMIT = ApplicationConst.SEARCH_REQUEST_LIMIT;
    /**
     * Holds every hash tag passed in; addItems shows only the first three, but the hash-tag header
     * is bound with the full size.
     */
    private final List<String> mHashTags;
    /**
     * Sum shown in the top header. Each setter adds to it rather than replacing it, so only reset
     * brings it back to zero.
     */
    private int mTotalCount;
    /**
     * Hit counts shown in the section headers. They can be larger than the two rows shown per
     * section.
     */
    private int mUserCount;
    private int mTalkCount;
    private int mPostCount;
    private boolean mHasNextPosts;
    private final ArrayList<NGGUser> mUsers;
    private final ArrayList<NGGTalk> mTalks;
    private final List<Pair<NGGPost, String>> mPosts;
    /**
     * Rows in display order. Index 0 is always the TopHeader marker after any addItems call.
     */
    private final List<Object> mAllItems;

    public SearchResultAdapter() {
        mUserCount = 0;
        mTalkCount = 0;
        mPostCount = 0;
        mHasNextPosts = false;
        mHashTags = new ArrayList<>();
        mUsers = new ArrayList<>();
        mTalks = new ArrayList<>();
        mPosts = new ArrayList<>();
        mAllItems = new ArrayList<>();
    }

    public void setUsers(SearchUserResult userResult) {
        mUsers.clear();
        // A hit count above LIMIT means more results exist than were loaded, so the header shows
        // hitCount. Otherwise it shows how many users actually came back.
        mUserCount = userResult.hitCount > LIMIT ? userResult.hitCount : userResult.userList.size();
        mTotalCount += mUserCount;
        mUsers.addAll(userResult.userList);
        addItems();
    }

    public void setTalks(SearchTalkResult talkResult) {
        mTalks.clear();
        mTalkCount = talkResult.hitCount > LIMIT ? talkResult.hitCount : talkResult.talkList.size();
        mTotalCount += mTalkCount;
        mTalks.addAll(talkResult.talkList);
        addItems();
    }

    public void setPosts(SearchPostResult postResult) {
        mPosts.clear();
        // Combined total if the post hits are added to what earlier setters already counted.
        int hitCount = mTotalCount + postResult.hitCount;
        mPostCount = postResult.hitCount > LIMIT ? postResult.hitCount : postResult.postList.size();
        // The combined total, not the post count alone, is compared with LIMIT. For example, with
        // mTotalCount 3, hitCount 50 and 20 loaded posts, the total becomes 53 when 53 exceeds
        // LIMIT; otherwise it becomes 3 + 20 = 23.
        mTotalCount = hitCount > LIMIT ? hitCount : mTotalCount + postResult.postList.size();
        mHasNextPosts = postResult.hasNext;
        mPosts.addAll(postResult.postList);
        addItems();
    }

    public void setHashTags(List<String> hashTags) {
        mHashTags.clear();
        mHashTags.addAll(hashTags);
        mTotalCount += hashTags.size();
        addItems();
    }

    /**
     * Rebuilds mAllItems from scratch, so it can be called after any setter in any order. Each
     * section appears only if its list is non-empty, and is always led by its header marker.
     */
    private void addItems() {
        mAllItems.clear();
        mAllItems.add(new TopHeader());
        final int hashTagCount = mHashTags.size();
        if(hashTagCount > 0) {
            mAllItems.add(new HashTagHeader());
            // show at most three hash tags
            int indexMax = hashTagCount > 3 ? 3 : hashTagCount;
            for(int i = 0; i < indexMax; i ++) {
                mAllItems.add(mHashTags.get(i));
            }
        }
        final int userCount = mUsers.size();
        if(userCount > 0) {
            mAllItems.add(new UserHeader());
            // At most two users are previewed, while the header still reports mUserCount.
            mAllItems.add(mUsers.get(0));
            if (userCount > 1) mAllItems.add(mUsers.get(1));
        }
        final int talkCount = mTalks.size();
        if(talkCount > 0) {
            mAllItems.add(new TalkHeader());
            mAllItems.add(mTalks.get(0));
            if (talkCount > 1) mAllItems.add(mTalks.get(1));
        }
        final int postCount = mPosts.size();
        if(postCount > 0) {
            mAllItems.add(new PostHeader());
            // The same Pair objects are shared with mPosts, which lets updatePostRTCount change a
            // row in place.
            mAllItems.addAll(mPosts);
        }
        // The loading row is kept last so that reaching it can be shown as a spinner while more
        // posts are fetched.
        if (mHasNextPosts) {
            mAllItems.add(new LoadingItem());
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a further page of posts directly to mAllItems instead of calling addItems, which
     * keeps the preview sections as they are.
     */
    public void addPosts(List<Pair<NGGPost, String>> postList, boolean hasNext) {
        mHasNextPosts = hasNext;
        mPosts.addAll(postList);
        // After this append, a LoadingItem from the previous page sits between the old and new
        // posts, so the loop below takes it out.
        mAllItems.addAll(postList);
        for(Object item : mAllItems) {
            if (item instanceof LoadingItem) {
                // The break is required: continuing a for-each loop after removing from the
                // ArrayList would throw ConcurrentModificationException.
                mAllItems.remove(item);
                break;
            }
        }
        // A new LoadingItem is added at the end only if the server reports more pages.
        if (mHasNextPosts) {
            mAllItems.add(new LoadingItem());
        }
        notifyDataSetChanged();
    }

    /**
     * Finds the first loaded post with the same id and copies only its RT count. Because mAllItems
     * holds the same Pair, the visible row updates after the refresh. Nothing happens if no post
     * matches.
     */
    public void updatePostRTCount(NGGPost post) {
        for (Pair<NGGPost, String> pair : mPosts) {
            if (pair.first.getPostId() == post.getPostId()) {
                pair.first.setRtCount(post.getRtCount());
                notifyDataSetChanged();
                return;
            }
        }
    }

    public void reset() {
        mTotalCount = 0;
        mUserCount = 0;
        mTalkCount = 0;
        mPostCount = 0;
        mTalks.clear();
        mUsers.clear();
        mPosts.clear();
        mAllItems.clear();
        mHasNextPosts = false;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The viewType int is a SearchResultType ordinal produced by getItemViewType.
        SearchResultType type = SearchResultType.of(viewType);
        switch (type) {
            case TOP_HEADER:
                return new SearchResultHeaderViewHolder(layoutInflater.inflate(R.layout.item_search_header, parent, false));
            case USER_HEADER:
            case TALK_HEADER:
            case POST_HEADER:
            case HASH_TAG_HEADER:
                // All four section headers share one layout, and the viewType tells the holder
                // which section it labels.
                return new SearchSectionHeaderViewHolder(layoutInflater.inflate(R.layout.item_search_section, parent, false), viewType);
            case USER:
                return new SearchUserViewHolder(layoutInflater.inflate(R.layout.item_search_user, parent, false));
            case TALK:
                return new SearchTalkViewHolder(layoutInflater.inflate(R.layout.item_search_talk, parent, false));
            case POST:
                return new SearchPostViewHolder(layoutInflater.inflate(R.layout.item_search_post, parent, false));
            case HASH_TAG:
                return new SearchHashTagViewHolder(layoutInflater.inflate(R.layout.item_search_hashtag, parent, false));
            case LOADING:
                return new LoadingViewHolder(layoutInflater.inflate(R.layout.item_loading_vertical, parent, false));
            case NEWS_POST:
                return new SearchNewsPostViewHolder(layoutInflater.inflate(R.layout.item_search_post_news, parent, false));
            case EMPTY:
            default:
                // Unknown types and null rows get a bare View, so the list never gets a null
                // holder.
                return new EmptyViewHolder(new View(parent.getContext()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is answered without reading mAllItems, because addItems always puts TopHeader
        // there.
        if (position == 0) {
            return SearchResultType.TOP_HEADER.ordinal();
        } else if (position < 0) {
            return -1;
        }
        Object object = mAllItems.get(position);
        if (object == null) {
            return SearchResultType.EMPTY.ordinal();
        } else if (object instanceof Pair && ((Pair<NGGPost, String>) object).first == null) {
            return SearchResultType.EMPTY.ordinal();
        } else if (object instanceof UserHeader) {
            return SearchResultType.USER_HEADER.ordinal();
        } else if (object instanceof NGGUser) {
            return SearchResultType.USER.ordinal();
        } else if (object instanceof TalkHeader) {
            return SearchResultType.TALK_HEADER.ordinal();
        } else if (object instanceof NGGTalk) {
            return SearchResultType.TALK.ordinal();
        } else if (object instanceof Pair) {
            // The same Pair row is drawn with a news layout or a normal post layout, depending on
            // the post.
            return (((Pair<NGGPost, String>) object).first.isNews() ? SearchResultType.NEWS_POST : SearchResultType.POST).ordinal();
        } else if (object instanceof LoadingItem) {
            return SearchResultType.LOADING.ordinal();
        } else if (object instanceof PostHeader) {
            return SearchResultType.POST_HEADER.ordinal();
        } else if (object instanceof HashTagHeader) {
            return SearchResultType.HASH_TAG_HEADER.ordinal();
        } else if (object instanceof String) {
            return SearchResultType.HASH_TAG.ordinal();
        }
        return SearchResultType.EMPTY.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Empty and loading rows have nothing to bind.
        if (holder instanceof EmptyViewHolder) return;
        else if (type == SearchResultType.LOADING.ordinal()) return;
        else if (getItemCount() == 0) return;
        switch (SearchResultType.of(type)) {
            case TOP_HEADER:
                if (!(holder instanceof SearchResultHeaderViewHolder)) return;
                SearchResultHeaderViewHolder headerHolder = (SearchResultHeaderViewHolder) holder;
                // The top header shows the accumulated total of all sections, not the number of
                // rows.
                headerHolder.bind(mTotalCount);
                break;
            case HASH_TAG_HEADER:
                ((SearchSectionHeaderViewHolder) holder).bind(type, mHashTags.size(), position);
                break;
            case USER_HEADER:
                if (!(holder instanceof SearchSectionHeaderViewHolder)) return;
                ((SearchSectionHeaderViewHolder) holder).bind(type, mUserCount, position);
                break;
            case TALK_HEADER:
                if (!(holder instanceof SearchSectionHeaderViewHolder)) return;
                ((SearchSectionHeaderViewHolder) holder).bind(type, mTalkCount, position);
                break;
            case POST_HEADER:
                if (!(holder instanceof SearchSectionHeaderViewHolder)) return;
                ((SearchSectionHeaderViewHolder) holder).bind(type, mPostCount, position);
                break;
            case USER:
                // Before casting, it checks that the position is still in range and that both the
                // row and the holder have the expected types. This makes a stale bind after the
                // list changed a no-op.
                if (mAllItems.size() == 0 || mAllItems.size() <= position || !(mAllItems.get(position) instanceof NGGUser) || !(holder instanceof SearchUserViewHolder)) return;
                NGGUser user = (NGGUser) mAllItems.get(position);
                SearchUserViewHolder userHolder = (SearchUserViewHolder) holder;
                userHolder.setHolderView(user);
                break;
            case TALK:
                if (mAllItems.size() == 0 || mAllItems.size() <= position || !(mAllItems.get(position) instanceof NGGTalk) || !(holder instanceof SearchTalkViewHolder)) return;
                NGGTalk talk = (NGGTalk) mAllItems.get(position);
                SearchTalkViewHolder talkHolder = (SearchTalkViewHolder) holder;
                talkHolder.bind(talk);
                break;
            case POST:
                // The cast to Pair happens inside the condition. The instanceof test on first
                // rejects pairs whose post is null.
                if (mAllItems.size() == 0 || mAllItems.size() <= position || !(holder instanceof SearchPostViewHolder) || !(((Pair<NGGPost, String>) mAllItems.get(position)).first instanceof NGGPost)) return;
                Pair<NGGPost, String> postPair = (Pair<NGGPost, String>) mAllItems.get(position);
                SearchPostViewHolder postHolder = (SearchPostViewHolder) holder;
                postHolder.bind(postPair);
                break;
            case HASH_TAG:
                ((SearchHashTagViewHolder) holder).bind((String) mAllItems.get(position));
                break;
            case NEWS_POST:
                if (mAllItems.size() == 0 || mAllItems.size() <= position || !(holder instanceof SearchNewsPostViewHolder) || !(((Pair<NGGPost, String>) mAllItems.get(position)).first instanceof NGGPost)) return;
                ((SearchNewsPostViewHolder) holder).bind((Pair<NGGPost, String>) mAllItems.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mAllItems.size();
    }

    /**
     * Marker classes with no state. Only their type matters, and getItemViewType detects them with
     * instanceof.
     */
    private class TopHeader {}
    private class HashTagHeader {}
    private class UserHeader {}
    private class TalkHeader {}
    private class PostHeader {}
    private class LoadingItem {}
}
