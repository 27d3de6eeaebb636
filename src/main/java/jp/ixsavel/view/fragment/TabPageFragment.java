/*
 * Shows a pull-to-refresh list of items and hashtags loaded by a presenter for the URL and
 * category stored in the fragment's arguments. The presenter reports back through onStartLoading,
 * onLoadItems, onLoadHashTags and onFinishLoading, which update the adapter and the spinner. When
 * the last item becomes completely visible, the next page is requested, and mIsLoading blocks
 * further requests until onFinishLoading. Pull-to-refresh clears the adapter and reloads. While a
 * load runs, touches on the list are consumed.
 */
package jp.ixsavel.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.presenters.TabPagePresenter;
import jp.ixsavel.presenters.views.LayoutsView;
import jp.ixsavel.presenters.views.TabView;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.component.DividerDecoration;
import jp.ixsavel.view.toptab.home.FabScrollListener;
import jp.ixsavel.view.toptab.trend.LayoutsListAdapter;

public class TabPageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LayoutsView, TabView {
	
	/**
	 * Set when a paging request is sent from the scroll listener and cleared only in
	 * onFinishLoading, so at most one paging request is outstanding at a time.
	 */
	private boolean mIsLoading = false;
	/**
	 * True from onStartLoading until onFinishLoading; the list's touch listener returns this
	 * value, so touches are swallowed while loading.
	 */
	private boolean mIsRefreshing = false;
	private static final String BUNDLE_TAB_URL = "jp.ixsavel.bundle.tab_url";
	private static final String BUNDLE_TAB_CATEGORY = "jp.ixsavel.bundle.tab_category";
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	protected TabPagePresenter mPresenter;
	
	/**
	 * A null url or category leaves that key out of the bundle, so the later getString calls
	 * return null and the presenter receives null.
	 */
	public static Fragment newInstance(String url, String category) {
		Fragment f = new TabPageFragment();
		Bundle args = new Bundle();
		if (url != null) {
			args.putString(BUNDLE_TAB_URL, url);
		}
		if (category != null) {
			args.putString(BUNDLE_TAB_CATEGORY, category);
		}
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_tabpage, container, false);
		// A new presenter is created for each view, with this fragment serving as both of its view
		// interfaces.
		mPresenter = new TabPagePresenter(getContext(), this);
		final LayoutsListAdapter lla = new LayoutsListAdapter();
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.tab_swipe_layout);
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.tab_page_recycler_view);
        rv.setLayoutManager(llm);
        rv.setAdapter(lla);
        
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
        	@Override
        	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        		super.onScrolled(recyclerView, dx, dy);
        		// For example, with 20 items the last index is 19, and paging starts once
        		// findLastCompletelyVisibleItemPosition also returns 19.
        		int position_count = llm.getItemCount() - 1;
        		int position = llm.findLastCompletelyVisibleItemPosition();
        		
        		if (position_count == position && mIsLoading == false) {
        			mIsLoading = true;
        			// The last visible item is passed to the presenter as the anchor for the next
        			// page.
        			mPresenter.doPaging(lla.getItem(position));
        		}
        	}
        });
        
        // The host activity must be both a FabScrollListener.Callback and a MainActivity;
        // otherwise these casts throw ClassCastException.
        rv.addOnScrollListener(new FabScrollListener((FabScrollListener.Callback) getActivity(), ((MainActivity) getActivity()).getFab()));
        rv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the list cannot be scrolled or tapped
                // during a load.
                return mIsRefreshing;
            }
        });
        rv.addItemDecoration(new DividerDecoration(getActivity(), false));
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mPresenter.onResume();
        LayoutsListAdapter adapter = getAdapter();
		// 一覧が空でリフレッシュ中でなければ読み込む
		if (adapter != null && adapter.getItemCount() == 0 && !mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setOnRefreshListener(this);
			mPresenter.loadItems(getArguments().getString(BUNDLE_TAB_URL), getArguments().getString(BUNDLE_TAB_CATEGORY));
			mPresenter.loadHashTags();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the spinner so it is not left showing when the fragment returns.
		mSwipeRefreshLayout.setRefreshing(false);
		mPresenter.onPause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mPresenter.onDestroyView();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView, so mSwipeRefreshLayout and mPresenter already exist; this
		// starts the first load.
		mSwipeRefreshLayout.setColorSchemeResources(R.color.app_red, R.color.app_pink);
        mSwipeRefreshLayout.setOnRefreshListener(this);
		mPresenter.loadItems(getArguments().getString(BUNDLE_TAB_URL), getArguments().getString(BUNDLE_TAB_CATEGORY));
		mPresenter.loadHashTags();
	}
	
	@Override
	public void onRefresh() {
        LayoutsListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
		// onLoadItems appends, so the list is cleared first to make the reloaded results replace
		// the old ones.
		adapter.clearItems();
		mPresenter.loadItems(getArguments().getString(BUNDLE_TAB_URL), getArguments().getString(BUNDLE_TAB_CATEGORY));
		mPresenter.loadHashTags();
	}
	
	@Override
	public void onStartLoading() {
		mIsRefreshing = true;
        mSwipeRefreshLayout.setRefreshing(true);
	}
	
	@Override
	public void onFinishLoading() {
		// Clearing mIsLoading here is what lets the scroll listener request the next page.
		mIsLoading = false;
		mSwipeRefreshLayout.setRefreshing(false);
        mIsRefreshing = false;
	}
	
	@Override
	public void onLoadItems(List<Object> items) {
        LayoutsListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
		adapter.addItems(items);
	}
	
	@Override
	public void onLoadHashTags(List<String> tags) {
		// An empty tag list leaves the adapter's current hashtags unchanged.
		if (tags.size() == 0) {
			return;
		}
        LayoutsListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
		adapter.setHashTag(tags);
	}

	public void scrollToTop() {
		if (getView() != null && getView().findViewById(R.id.tab_page_recycler_view) != null) {
			((RecyclerView) getView().findViewById(R.id.tab_page_recycler_view)).scrollToPosition(0);
		}
	}

    @Nullable
    private LayoutsListAdapter getAdapter() {
        LayoutsListAdapter adapter = null;
        if (getView() != null) {
            adapter = (LayoutsListAdapter) ((RecyclerView) getView().findViewById(R.id.tab_page_recycler_view)).getAdapter();
        }
        return adapter;
    }
}
