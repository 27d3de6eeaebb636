/*
 * Declares callbacks a search view receives for talk, post, user and hashtag results, pickup
 * words, media-specific post searches, error notices and retalks.
 */
package jp.ixsavel.presenters.views;

import java.util.List;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.model.response.PickupWordResponse;
import jp.ixsavel.model.view.search.SearchPostResult;
import jp.ixsavel.model.view.search.SearchTalkResult;
import jp.ixsavel.model.view.search.SearchUserResult;

public interface ISearchView {
    /**
     * Like onFailureTrendWord and onImageRefineError, this carries no cause, so only the choice of
     * method tells failures apart.
     */
    void onSearchError();

    void onSearchTalk(SearchTalkResult result);

    void onSearchPost(SearchPostResult result);

    void onSearchUser(SearchUserResult result);

    void onReceivedPickupWord(PickupWordResponse resultCl);

    void onFailureTrendWord();

    void onSearchHashTag(List<String> hashTags);

    /**
     * News, movie and image searches share SearchPostResult but each has its own callback, so the
     * view can tell which search finished.
     */
    void onNewsPostSearchFinished(SearchPostResult result);

    void onMoviePostSearchFinished(SearchPostResult result);

    void onImagePostSearchFinished(SearchPostResult result);

    void onImageRefineError();

    void onRetalkSuccess(NGGPost result);
}
