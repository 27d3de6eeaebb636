/*
 * Loads further pages of talk and user search results for a query and hands each page to the view.
 * Errors from either search are reported through onSearchError.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.model.view.search.SearchTalkResult;
import jp.ixsavel.model.view.search.SearchUserResult;
import jp.ixsavel.presenters.views.IShowMoreSearchResultView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;

public class ShowMoreSearchResultPresenter extends BasePresenter<IShowMoreSearchResultView> {

    private TalkModelHandler mTalkModelHandler;
    private UserModelHandler mUserModelHandler;

    public ShowMoreSearchResultPresenter(Context context, IShowMoreSearchResultView view) {
        super(context, view);
        mTalkModelHandler = new TalkModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
    }

    /**
     * The offset is page×SEARCH_REQUEST_LIMIT, so page 1 starts right after the first page that
     * SearchPresenter fetches at offset 0. Talk kind is fixed at 0, which matches that first
     * search.
     */
    public void loadNextTalk(@NonNull String query, int page) {
        mCompositeSubscription.add(
                mTalkModelHandler
                        .requestTalkSearch(
                                query,
                                (page * ApplicationConst.SEARCH_REQUEST_LIMIT),
                                ApplicationConst.SEARCH_REQUEST_LIMIT,
                                0
                        )
                        .subscribe(new CrashlyticsObserver<SearchTalkResult>() {

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // A failed page reports the same generic search error that the
                                // first search uses.
                                mView.onSearchError();
                            }

                            @Override
                            public void onNext(SearchTalkResult result) {
                                super.onNext(result);
                                mView.onLoadMoreTalkResult(result);
                            }
                        })
        );
    }

    /**
     * Pages the same way as loadNextTalk: page 2 reads SEARCH_REQUEST_LIMIT users starting at
     * offset 2×SEARCH_REQUEST_LIMIT.
     */
    public void loadNextUser(String query, int pageNumber) {
        mCompositeSubscription.add(
                mUserModelHandler
                        .requestUserSearch(
                                query,
                                (pageNumber * ApplicationConst.SEARCH_REQUEST_LIMIT),
                                ApplicationConst.SEARCH_REQUEST_LIMIT)
                        .subscribe(new CrashlyticsObserver<SearchUserResult>() {

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                mView.onSearchError();
                            }

                            @Override
                            public void onNext(SearchUserResult result) {
                                super.onNext(result);
                                mView.onLoadMoreUserResult(result);
                            }
                        })
        );
    }
}
