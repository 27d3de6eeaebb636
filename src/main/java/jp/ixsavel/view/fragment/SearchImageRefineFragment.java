/*
 * Shows image search results for one tab in a pull-to-refresh list and asks for more through the
 * event bus. Results arrive from outside: setImageList replaces the first page and drops appended
 * ones, addImageList appends a page, and onImageLoadError ends loading. Results are kept in fields
 * so that initRecyclerView can refill a newly created adapter. Pull-to-refresh posts a
 * RefreshSearchImageEvent, and reaching the loading footer posts a SearchNextImageEvent.
 * mIsLoading blocks further next-page posts until a result, an error or a pause clears it.
 */
package jp.ixsavel.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.search.SearchRefineResultAdapter;
import jp.ixsavel.model.view.search.SearchPostResult;
import jp.ixsavel.presenters.views.TabView;
import jp.ixsavel.reset.model.event.RefreshSearchImageEvent;
import jp.ixsavel.reset.model.event.SearchNextImageEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.view.component.DividerDecoration;

public class SearchImageRefineFragment extends Fragment implements TabView, SwipeRefreshLayout.OnRefreshListener{
    public static final String TAB = "SearchImageRefineFragment.tab";
    /**
     * The tab argument value that selects the IMAGE_POST adapter type. Any other value, including
     * 0 when no arguments are set, selects IMAGE.
     */
    private static final int IMAGE_POST = 1;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SearchRefineResultAdapter mAdapter;
    private int mTab;
    private boolean mIsLoading = false;
    private SearchPostResult mResult;
    /**
     * Pages added since the last setImageList, in arrival order. The list is cleared whenever a
     * new first result is set.
     */
    private final List<SearchPostResult> mAddedResults = new ArrayList<>();

    public static SearchImageRefineFragment newInstance(){
        return new SearchImageRefineFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        // newInstance sets no arguments, so unless a caller supplies a bundle, mTab stays 0 and
        // the IMAGE type is used.
        if(getArguments() != null) {
            mTab = this.getArguments().getInt(TAB);
        }
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.image_search_swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.app_red, R.color.app_pink);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        initRecyclerView(view);
        return view;
    }

    @Override
    public void scrollToTop(){
        if(mRecyclerView == null) {
            return;
        }
        mRecyclerView.scrollToPosition(0);
    }

    private void initRecyclerView(View view){
        mRecyclerView = (RecyclerView) view.findViewById(R.id.search_result);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext(),false));
        mAdapter = new SearchRefineResultAdapter();
        mAdapter.changeType(mTab == IMAGE_POST ? SearchRefineResultAdapter.TYPE.IMAGE_POST : SearchRefineResultAdapter.TYPE.IMAGE);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(mIsLoading) {
                    return;
                }
                // The cast relies on the LinearLayoutManager set in initRecyclerView.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int rightEndPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                int viewType = recyclerView.getAdapter().getItemViewType(rightEndPosition);
                // The loading footer view type at the last fully visible position is what triggers
                // the next page request, so a last item of any other type never pages.
                if (totalItemCount - 1 == rightEndPosition && viewType == SearchRefineResultAdapter.LOADING_FOOTER) {
                    BusProvider.getInstance().post(new SearchNextImageEvent());
                    // Prevents the same footer from posting again on later scroll events until a
                    // result, an error or a pause clears the flag.
                    mIsLoading = true;
                }
            }
        });
        mRecyclerView.setVisibility(View.VISIBLE);
        // Refills the adapter in order: the first page, then each added page. mResult is still
        // null if setImageList has not run.
        mAdapter.setImageList(mResult);
        for (SearchPostResult added : mAddedResults) {
            mAdapter.addImageList(added);
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void setImageList(SearchPostResult result){
        mResult = result;
        mAddedResults.clear();
        // Before the view exists the result is only stored, and initRecyclerView applies it later.
        if(mAdapter != null) {
            mAdapter.setImageList(result);
            // The list has been replaced, so the view returns to the top.
            mRecyclerView.scrollToPosition(0);
        }
        if (mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Cleared even when there is no view, so paging can start again later.
        mIsLoading = false;
    }

    public void addImageList(SearchPostResult result){
        // Appended pages are kept after mResult, so a recreated view shows every page.
        mAddedResults.add(result);
        // Without a view only the stored list grows, and mIsLoading stays as it was.
        if(mAdapter == null) {
            return;
        }
        mAdapter.addImageList(result);
        if (mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsLoading = false;
    }

    public void onImageLoadError(){
        if (mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsLoading = false;
    }

    @Override
    public void onPause(){
        super.onPause();
        if (mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Clearing on pause lets the footer post a new next-page request after resuming, even if
        // the earlier request never got an answer.
        mIsLoading = false;
    }

    @Override
    public void onRefresh(){
        // Only posts the event. The spinner stops when setImageList, addImageList or
        // onImageLoadError runs, or on pause.
        BusProvider.getInstance().post(new RefreshSearchImageEvent());
    }
}
