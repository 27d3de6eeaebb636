/*
 * Shows one kind of search result at a time (users, talks, hashtags, image posts, movies or news),
 * chosen by mType, with each kind kept in its own list. The add and set methods append to or
 * replace their list and notify a full change; most also record whether more pages exist in
 * mHasNext, and most switch mType to their kind. getItemCount and getItemViewType read only the
 * list of the current type, and while mHasNext is true one extra last row is reported as a loading
 * footer. The IMAGE type packs three posts into each row.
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
import jp.ixsavel.model.view.search.SearchPostResult;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.LoadingViewHolder;
import jp.ixsavel.view.search.SearchHashTagViewHolder;
import jp.ixsavel.view.search.SearchImageListViewHolder;
import jp.ixsavel.view.search.SearchNewsPostViewHolder;
import jp.ixsavel.view.search.SearchPostViewHolder;
import jp.ixsavel.view.search.SearchTalkViewHolder;
import jp.ixsavel.view.search.SearchUserViewHolder;

/**
 * 検索結果Adapter.
 */
public class SearchRefineResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes; each per-kind code shares its name with a TYPE constant, and
     * onCreateViewHolder builds a kind's holder only when mType and the view type agree.
     */
    public static final int TALK = 0;
    public static final int USER = 1;
    public static final int IMAGE_POST = 2;
    public static final int IMAGE = 3;
    public static final int MOVIE = 4;
    public static final int NEWS = 5;
    public static final int LOADING_FOOTER = 6;
    public static final int HASH_TAG = 7;

    /**
     * Set by the user, talk, image, movie and news methods; when true, getItemCount adds one row
     * that getItemViewType reports as LOADING_FOOTER.
     */
    private boolean mHasNext = false;
    private final List<NGGUser> mUserList = new ArrayList<>();
    private final List<NGGTalk> mTalkList = new ArrayList<>();
    private final List<String> mHashTagList = new ArrayList<>();
    private final List<Pair<NGGPost, String>> mImagePostList = new ArrayList<>();
    private final List<Pair<NGGPost, String>> mMoviePostList = new ArrayList<>();
    private final List<Pair<NGGPost, String>> mNewsPostList = new ArrayList<>();
    /**
     * Selects which list drives row count, view types and binding; it starts as USER and is
     * changed by changeType and by most add/set methods.
     */
    private TYPE mType = TYPE.USER;

    /* 現在の状態 */
    public enum TYPE {
        USER, TALK, IMAGE_POST, IMAGE, MOVIE, NEWS, HASH_TAG
    }

    /**
     * Switches kind without notifying, so rows already shown keep their old layout until the next
     * notify call.
     */
    public void changeType(TYPE type) {
        mType = type;
    }

    /**
     * mHasNext is taken even when users is null, and the notify still runs so the footer row can
     * appear or vanish; a non-null list is appended to earlier pages rather than replacing them.
     */
    public void addUserList(List<NGGUser> users, boolean hasNext) {
        mHasNext = hasNext;
        if (users == null) {
            notifyDataSetChanged();
            return;
        }
        mType = TYPE.USER;
        mUserList.addAll(users);
        notifyDataSetChanged();
    }

    public void addTalkList(List<NGGTalk> talks, boolean hasNext) {
        mHasNext = hasNext;
        if (talks == null) {
            notifyDataSetChanged();
            return;
        }
        mType = TYPE.TALK;
        mTalkList.addAll(talks);
        notifyDataSetChanged();
    }

    /**
     * Appends to the existing tags and leaves mHasNext as earlier calls set it.
     */
    public void setHashTagList(List<String> hashTags) {
        mHashTagList.addAll(hashTags);
        mType = TYPE.HASH_TAG;

        notifyDataSetChanged();
    }

    /*
     * Image
     */
    public void setImageList(SearchPostResult postResult) {
        // Does not change mType, so the image list shows only once changeType selects IMAGE or
        // IMAGE_POST; a null result is ignored entirely, while a null postList still updates
        // mHasNext.
        if (postResult == null) {
            return;
        }
        mHasNext = postResult.hasNext;
        if (postResult.postList == null) {
            notifyDataSetChanged();
            return;
        }
        // Clearing first makes this the first-page load, as opposed to addImageList which appends.
        mImagePostList.clear();
        mImagePostList.addAll(postResult.postList);
        notifyDataSetChanged();
    }

    /**
     * Paging counterpart of setImageList: keeps the current posts and appends the next page.
     */
    public void addImageList(SearchPostResult postResult) {
        if (postResult == null) {
            return;
        }
        mHasNext = postResult.hasNext;
        if (postResult.postList == null) {
            notifyDataSetChanged();
            return;
        }
        mImagePostList.addAll(postResult.postList);
        notifyDataSetChanged();
    }

    /*
     * Movie
     */
    public void setMovieList(SearchPostResult postResult) {
        if (postResult == null) {
            return;
        }
        // The movie setter switches mType itself, before the null postList check, so even a reply
        // with no posts shows the movie list.
        mType = TYPE.MOVIE;
        mHasNext = postResult.hasNext;
        if (postResult.postList == null) {
            notifyDataSetChanged();
            return;
        }
        mMoviePostList.clear();
        mMoviePostList.addAll(postResult.postList);
        notifyDataSetChanged();
    }

    public void addMovieList(SearchPostResult postResult) {
        if (postResult == null) {
            return;
        }
        mHasNext = postResult.hasNext;
        if (postResult.postList == null) {
            notifyDataSetChanged();
            return;
        }
        mMoviePostList.addAll(postResult.postList);
        notifyDataSetChanged();
    }

    /*
     * News
     */
    public void setNewsList(SearchPostResult postResult) {
        if (postResult == null) {
            return;
        }
        mType = TYPE.NEWS;
        mHasNext = postResult.hasNext;
        if (postResult.postList == null) {
            notifyDataSetChanged();
            return;
        }
        mNewsPostList.clear();
        mNewsPostList.addAll(postResult.postList);
        notifyDataSetChanged();
    }

    /**
     * Appends the next news page; mType is left as it is.
     */
    public void addNewsList(SearchPostResult postResult) {
        if (postResult == null) {
            return;
        }
        mHasNext = postResult.hasNext;
        if (postResult.postList == null) {
            notifyDataSetChanged();
            return;
        }
        mNewsPostList.addAll(postResult.postList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check comes first so the extra row added by getItemCount never reaches the
        // list lookups; with 5 users and mHasNext true the count is 6 and position 5 becomes
        // LOADING_FOOTER. Position 0 is never the footer, so with an empty list and mHasNext true
        // the lone row gets the current kind's type.
        if (position > 0 && position == getItemCount() - 1 && mHasNext) {
            return LOADING_FOOTER;
        }
        if (position < 0) {
            return -1;
        }

        switch (mType) {
            case USER:
                // The size guard lets positions past the list still return the kind's type; only a
                // null entry inside the list yields -1.
                if (mUserList.size() > position && mUserList.get(position) == null) {
                    return -1;
                }
                return USER;
            case TALK:
                if (mTalkList.size() > position && mTalkList.get(position) == null) {
                    return -1;
                }
                return TALK;
            case IMAGE_POST:
                if (mImagePostList.size() > position && (mImagePostList.get(position) == null ||
                        mImagePostList.get(position).first == null)) {
                    return -1;
                }
                return IMAGE_POST;
            case IMAGE:
                if (mImagePostList.size() > position && (mImagePostList.get(position) == null ||
                        mImagePostList.get(position).first == null)) {
                    return -1;
                }
                return IMAGE;
            case MOVIE:
                if (mMoviePostList.size() > position && (mMoviePostList.get(position) == null ||
                        mMoviePostList.get(position).first == null)) {
                    return -1;
                }
                return MOVIE;
            case NEWS:
                if (mNewsPostList.size() > position && (mNewsPostList.get(position) == null ||
                        mNewsPostList.get(position).first == null)) {
                    return -1;
                }
                return NEWS;
            case HASH_TAG:
                if (mHashTagList.size() > position && mHashTagList.get(position) == null) {
                    return -1;
                }
                return HASH_TAG;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;

        // The footer holder is chosen before mType is consulted; any view type that does not match
        // the current mType, including -1, gets an EmptyViewHolder.
        if (viewType == LOADING_FOOTER) {
            holder = new LoadingViewHolder(inflater.inflate(R.layout.item_loading_vertical, parent,
                    false));
        } else if (mType == TYPE.USER && viewType == USER) {
            holder = new SearchUserViewHolder(inflater.inflate(R.layout.item_search_user, parent,
                    false));
        } else if (mType == TYPE.TALK && viewType == TALK) {
            holder = new SearchTalkViewHolder(inflater.inflate(R.layout.item_search_talk, parent,
                    false));
        } else if (mType == TYPE.IMAGE_POST && viewType == IMAGE_POST) {
            holder = new SearchPostViewHolder(inflater.inflate(R.layout.item_search_post, parent,
                    false));
        } else if (mType == TYPE.IMAGE && viewType == IMAGE) {
            holder = new SearchImageListViewHolder(inflater.inflate(R.layout.item_search_image_list, parent,
                    false));
        } else if (mType == TYPE.MOVIE && viewType == MOVIE) {
            holder = new SearchPostViewHolder(inflater.inflate(R.layout.item_search_post, parent,
                    false));
        } else if (mType == TYPE.NEWS && viewType == NEWS) {
            holder = new SearchNewsPostViewHolder(inflater.inflate(R.layout.item_search_post_news, parent,
                    false));
        } else if (mType == TYPE.HASH_TAG && viewType == HASH_TAG) {
            holder = new SearchHashTagViewHolder(inflater.inflate(R.layout.item_search_hashtag, parent,
                    false));
        } else if (holder == null) {
            holder = new EmptyViewHolder(new View(parent.getContext()));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Empty and loading rows carry no data, so binding stops here.
        if (holder instanceof EmptyViewHolder || holder instanceof LoadingViewHolder) {
            return;
        }

        int viewType = getItemViewType(position);
        // Each branch also checks position against its list, so a row beyond the data binds
        // nothing.
        if (viewType == TALK && position < mTalkList.size() &&
                holder instanceof SearchTalkViewHolder) {
            SearchTalkViewHolder viewHolder = (SearchTalkViewHolder) holder;
            NGGTalk talk = mTalkList.get(position);
            viewHolder.bind(talk);
        } else if (viewType == USER && position < mUserList.size() &&
                holder instanceof SearchUserViewHolder) {
            SearchUserViewHolder viewHolder = (SearchUserViewHolder)holder;
            NGGUser user = mUserList.get(position);
            viewHolder.setHolderView(user);
        } else if (viewType == IMAGE_POST && position < mImagePostList.size() &&
                holder instanceof SearchPostViewHolder) {
            SearchPostViewHolder viewHolder = (SearchPostViewHolder)holder;
            viewHolder.bind(mImagePostList.get(position));
        } else if (viewType == IMAGE && position < mImagePostList.size() &&
                holder instanceof SearchImageListViewHolder) {
            SearchImageListViewHolder viewHolder = (SearchImageListViewHolder)holder;
            // 1行に3件ずつ表示する
            int startNum = position * 3;
            int endNum = startNum + 3 > mImagePostList.size() ? mImagePostList.size() : startNum + 3;
            // subList returns a view backed by mImagePostList, not a copy.
            List<Pair<NGGPost, String>> posts = mImagePostList.subList(startNum, endNum);
            viewHolder.bind(posts);
        } else if (viewType == MOVIE && position < mMoviePostList.size() &&
                holder instanceof SearchPostViewHolder) {
            SearchPostViewHolder viewHolder = (SearchPostViewHolder)holder;
            viewHolder.bind(mMoviePostList.get(position));
        } else if (viewType == NEWS && position < mNewsPostList.size() &&
                holder instanceof SearchNewsPostViewHolder) {
            SearchNewsPostViewHolder viewHolder = (SearchNewsPostViewHolder)holder;
            viewHolder.bind(mNewsPostList.get(position));
        } else if (viewType == HASH_TAG && position < mHashTagList.size() &&
                holder instanceof SearchHashTagViewHolder) {
            SearchHashTagViewHolder viewHolder = (SearchHashTagViewHolder)holder;
            viewHolder.bind(mHashTagList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Counts rows for the current kind only; the other lists keep their data but add nothing.
        if (mType == TYPE.USER) {
            count = mUserList.size();
        } else if (mType == TYPE.TALK) {
            count = mTalkList.size();
        } else if (mType == TYPE.IMAGE_POST) {
            count = mImagePostList.size();
        } else if (mType == TYPE.IMAGE) {
            // Rounds up for the three-per-row layout: 7 posts give 7 / 3 = 2, plus 1 for the
            // remainder, so 3 rows.
            count = mImagePostList.size() / 3;
            if (mImagePostList.size() % 3 > 0){
                count++;
            }
        } else if (mType == TYPE.MOVIE) {
            count = mMoviePostList.size();
        } else if (mType == TYPE.NEWS) {
            count = mNewsPostList.size();
        } else if (mType == TYPE.HASH_TAG) {
            count = mHashTagList.size();
        }
        // One more row for the loading footer while further pages exist.
        return mHasNext ? count + 1 : count;
    }
}
