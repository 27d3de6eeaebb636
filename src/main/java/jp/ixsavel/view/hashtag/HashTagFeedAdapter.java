/*
 * Turns a hashtag feed into RecyclerView rows. There is an optional first row for the related-tag
 * list, then one row per post, then a trailing loading row while the response says more pages
 * exist. setRelatedHashTags, setPosts and addPosts each rebuild mItems through integrateItems,
 * which calls notifyDataSetChanged. Post rows use TalkPostType ordinals as view types and the
 * related row uses RELATED. onCreateViewHolder and onBindViewHolder switch on the values that
 * getItemViewType returns.
 */
package jp.ixsavel.view.hashtag;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.data.model.Paging;
import jp.ixsavel.data.model.TalkPost;
import jp.ixsavel.data.model.post.TalkPostType;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.LoadingViewHolder;
import jp.ixsavel.view.hashtag.postviewholder.CommentPostViewHolder;
import jp.ixsavel.view.hashtag.postviewholder.MultiMoviePostViewHolder;
import jp.ixsavel.view.hashtag.postviewholder.MultiPhotoPostViewHolder;
import jp.ixsavel.view.hashtag.postviewholder.RelatedHashTagListViewHolder;
import jp.ixsavel.view.hashtag.postviewholder.TextPostViewHolder;

public class HashTagFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One page of posts with its paging state. hasNext controls the loading row, and nextPaging
     * supplies the delimiter for the next request.
     */
    public static class TalkPostResponse {
        public boolean hasNext;
        public List<TalkPost> posts = new ArrayList<>();
        public Paging nextPaging;

        public TalkPostResponse(boolean hasNext, List<TalkPost> posts, Paging nextPaging) {
            this.hasNext = hasNext;
            this.posts = posts;
            this.nextPaging = nextPaging;
        }
    }

    /**
     * View type for the related-tag row. onCreateViewHolder checks it before converting the type
     * through TalkPostType.
     */
    private final int RELATED = 1;

    /**
     * Mixed row list: the related-tag list object at index 0 when there are tags, followed by
     * TalkPost objects.
     */
    private final List<Object> mItems = new ArrayList<>();
    private final List<String> mRelatedHashTags = new ArrayList<>();

    /**
     * Null until setPosts. getItemCount and getItemViewType check for null before reading it.
     */
    private TalkPostResponse mResponse;

    @Nullable
    public TalkPostResponse getResponse() {
        return mResponse;
    }

    public void setRelatedHashTags(List<String> relatedHashTags) {
        mRelatedHashTags.clear();
        mRelatedHashTags.addAll(relatedHashTags);
        integrateItems();
    }

    public void setPosts(TalkPostResponse response) {
        mResponse = response;
        integrateItems();
    }

    /**
     * Merges into the stored response: posts are appended and hasNext and paging are replaced.
     * setPosts must run first, because mResponse is read without a null check.
     */
    public void addPosts(TalkPostResponse response) {
        mResponse.hasNext = response.hasNext;
        mResponse.posts.addAll(response.posts);
        mResponse.nextPaging = response.nextPaging;
        integrateItems();
    }

    private void integrateItems() {
        mItems.clear();
        // The related row goes in front only when at least one tag exists, so every post index
        // shifts by one.
        if (mRelatedHashTags.size() > 0) mItems.add(0, mRelatedHashTags);
        if (mResponse != null) mItems.addAll(mResponse.posts);
        // The list is rebuilt in full on each update, so all rows are rebound.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The RELATED check comes first so that value never reaches the TalkPostType switch.
        if (viewType == RELATED)
            return new RelatedHashTagListViewHolder(inflater.inflate(
                    R.layout.item_hashtag_related_list, parent, false));
        switch (TalkPostType.of(viewType)) {
            case TEXT:
                return new TextPostViewHolder(inflater.inflate(R.layout.item_hashtag_post_text, parent, false));
            case COMMENT:
                return new CommentPostViewHolder(inflater.inflate(R.layout.item_hashtag_post_comment, parent, false));
            case MULTI_PHOTO:
                return new MultiPhotoPostViewHolder(inflater.inflate(R.layout.item_hashtag_post_multi_photo, parent, false));
            case MULTI_MOVIE:
                return new MultiMoviePostViewHolder(inflater.inflate(R.layout.item_hashtag_post_multi_movie, parent, false));
            case LOADING:
                return new LoadingViewHolder(inflater.inflate(R.layout.item_loading_vertical, parent, false));
        }
        // Any other type, including OTHER, gets an empty holder.
        return new EmptyViewHolder(inflater.inflate(R.layout.item_empty, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The related row is recognised by its holder class and bound to the whole tag list.
        if (holder instanceof RelatedHashTagListViewHolder) {
            ((RelatedHashTagListViewHolder) holder).bind(mRelatedHashTags);
            return;
        }
        // Loading and OTHER rows fall to default and bind nothing.
        switch (TalkPostType.of(getItemViewType(position))) {
            case TEXT:
                ((TextPostViewHolder) holder).bind((TalkPost) mItems.get(position));
                break;
            case COMMENT:
                ((CommentPostViewHolder) holder).bind((TalkPost) mItems.get(position));
                break;
            case MULTI_PHOTO:
                ((MultiPhotoPostViewHolder) holder).bind((TalkPost) mItems.get(position));
                break;
            case MULTI_MOVIE:
                ((MultiMoviePostViewHolder) holder).bind((TalkPost) mItems.get(position));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 2 related tags, 20 posts and hasNext true give 1 + 20 + 1 = 22 rows.
        return mItems.size() + (mResponse != null && mResponse.hasNext ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The related row is only at position 0, and only when there are tags.
        if (position == 0 && mRelatedHashTags.size() > 0) return RELATED;
        // The loading row follows the last item when more pages exist.
        if (mResponse != null && mResponse.hasNext && position == mItems.size()) {
            return TalkPostType.LOADING.ordinal();
        }
        // Positions outside mItems that are not the loading row map to OTHER and get the empty
        // holder.
        if (position >= mItems.size() || position < 0) return TalkPostType.OTHER.ordinal();
        TalkPost post = (TalkPost) mItems.get(position);
        // Maps the post's body type to a view type. Body types not listed fall through to OTHER.
        switch (TalkPostType.getBodyType(post.postType)) {
            case TEXT:
                return TalkPostType.TEXT.ordinal();
            case COMMENT:
                return TalkPostType.COMMENT.ordinal();
            case MULTI_PHOTO:
                return TalkPostType.MULTI_PHOTO.ordinal();
            case MULTI_MOVIE:
                return TalkPostType.MULTI_MOVIE.ordinal();
        }
        return TalkPostType.OTHER.ordinal();
    }
}
