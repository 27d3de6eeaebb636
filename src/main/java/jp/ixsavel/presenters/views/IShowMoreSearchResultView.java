/*
 * Declares callbacks that deliver further user or talk search results, and a parameterless search
 * error notice.
 */
package jp.ixsavel.presenters.views;

import jp.ixsavel.model.view.search.SearchTalkResult;
import jp.ixsavel.model.view.search.SearchUserResult;

public interface IShowMoreSearchResultView {
    void onSearchError();

    void onLoadMoreUserResult(SearchUserResult users);

    void onLoadMoreTalkResult(SearchTalkResult result);
}
