package jp.ixsavel.view.hashtag;

import java.util.List;

/**
 * Callbacks through which feed loading, related tags, retalk, like and error results reach the
 * screen.
 */
public interface HashTagFeedView {

    void onLoadFeed(HashTagFeedAdapter.TalkPostResponse response);

    void onLoadMoreFeed(HashTagFeedAdapter.TalkPostResponse response);

    void onLoadRelatedHashTags(List<String> hashTags);

    void onReTalked(String talkCode, String talkName, Long postId);

    void onLoadError();

    /**
     * Receives the post's total like count from the like response.
     */
    void onLiked(int totalCount);
}
