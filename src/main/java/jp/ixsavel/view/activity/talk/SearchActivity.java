/*
 * Runs the search screen. Submitted text goes through startSearch, which resets paging and loading
 * state and asks the presenter to search. The presenter answers through the ISearchView callbacks.
 * The talk, user and post callbacks each clear their own loading flag and call finishLoading.
 * finishLoading acts only once all three flags are clear, and then shows either the empty view or
 * the combined result list. A bottom-sheet menu switches mRefineType between all, image, movie and
 * news. Image results go to two fragments in a tab pager, while movie and news results replace the
 * adapter of the shared RecyclerView. Bus events raised by adapters and fragments arrive in the
 * @Subscribe methods, which are registered in onCreate and unregistered in onDestroy.
 */
package jp.ixsavel.view.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.search.SearchImageTabPagerAdapter;
import jp.ixsavel.adapter.search.SearchKeywordAdapter;
import jp.ixsavel.adapter.search.SearchRefineResultAdapter;
import jp.ixsavel.adapter.search.SearchResultAdapter;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.api.PickupWordDto;
import jp.ixsavel.model.response.PickupWordResponse;
import jp.ixsavel.model.view.search.SearchPostResult;
import jp.ixsavel.model.view.search.SearchTalkResult;
import jp.ixsavel.model.view.search.SearchUserResult;
import jp.ixsavel.presenters.SearchPresenter;
import jp.ixsavel.presenters.views.ISearchView;
import jp.ixsavel.presenters.views.ReTalkView;
import jp.ixsavel.presenters.views.TabView;
import jp.ixsavel.reset.model.event.OpenMoreHashTagEvent;
import jp.ixsavel.reset.model.event.OpenMoreTalkEvent;
import jp.ixsavel.reset.model.event.OpenMoreUserEvent;
import jp.ixsavel.reset.model.event.PickupWordClickedEvent;
import jp.ixsavel.reset.model.event.RefreshSearchImageEvent;
import jp.ixsavel.reset.model.event.SearchHistoryClickedEvent;
import jp.ixsavel.reset.model.event.SearchHistoryRemoveEvent;
import jp.ixsavel.reset.model.event.SearchNextImageEvent;
import jp.ixsavel.reset.model.event.SearchPostClapEvent;
import jp.ixsavel.reset.model.event.SearchPostRetalkEvent;
import jp.ixsavel.reset.model.event.SearchedPostClickEvent;
import jp.ixsavel.reset.model.event.UserFollowStatusEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.component.CustomSearchView;
import jp.ixsavel.view.component.DividerDecoration;
import jp.ixsavel.view.component.ReTalkToastView;
import jp.ixsavel.view.component.dialog.ReTalkDialog;
import jp.ixsavel.view.fragment.SearchImageRefineFragment;
import jp.ixsavel.view.search.SearchResultType;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Serves as the presenter's ISearchView, as the ReTalkView listener for the retalk dialog
 * (tapReTalk), and as the pull-to-refresh listener (onRefresh).
 */
public class SearchActivity extends BaseProgressBarActivity implements ISearchView, ReTalkView, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra naming a refine tab ("image", "video" or "news"). finishLoading reads it once,
     * after the first non-empty all-result search, and clicks the matching refine row.
     */
    public static final String TO = "jp.ixsavel.SearchActivity.to";
    /**
     * Intent extra holding a query. onResume submits it and then removes it.
     */
    public static final String WORD = "jp.ixsavel.SearchActivity.word";
    private ImageButton mSearchRefineMenuButton;
    private CustomSearchView mSearchView;
    private SearchKeywordAdapter mKeywordAdapter;
    private SearchResultAdapter mAllResultAdapter;
    private SearchRefineResultAdapter mRefineAdapter;
    private RecyclerView mRecyclerView;
    private SearchPresenter mPresenter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private BottomSheetBehavior mSheetBehavior;
    private View mRefinePopup;
    private CheckBox mAllCheckBox;
    private CheckBox mImageCheckBox;
    private CheckBox mMovieCheckBox;
    private CheckBox mNewsCheckBox;

    /**
     * Stays -1 until a post response arrives. On the first page it becomes the server hit count,
     * so finishLoading's empty check (== 0) is driven by total hits rather than by the size of the
     * returned page.
     */
    private int mPostCount = -1;
    /**
     * The post counter is pre-incremented in loadNextPost, so the first scroll-triggered request
     * asks for page 1; page 0 came from searchFromServer. The image, movie and news counters below
     * are post-incremented, so they read 1 right after a first-page request, and their callbacks
     * use that value to tell the first page from later ones.
     */
    private int mPostPagingCount = 0;
    private int mImagePagingCount = 0;
    private int mMoviePagingCount = 0;
    private int mNewsPagingCount = 0;

    /**
     * Makes onWindowFocusChanged load the recent keywords only once.
     */
    private boolean mIsShowHistory = false;
    /**
     * Blocks scroll, refresh and bus-driven page requests while a page is pending. It is cleared
     * by the post callbacks, finishLoading, onImageRefineError and onPause.
     */
    private boolean mIsNextLoading = false;
    /**
     * Together with the user and post flags below, this gates finishLoading so that the screen is
     * only updated after all three parts of a full search have answered.
     */
    private boolean mIsTalkLoading = false;
    private boolean mIsUserLoading = false;
    private boolean mIsPostLoading = false;
    private boolean mIsTabInitialized = false;
    /**
     * Set once the TO redirect has run, so later finishLoading calls do not click the refine row
     * again.
     */
    private boolean mFromNotification = false;

    /**
     * Chooses which counter loadNextPost advances, which page name a post-click log uses, and
     * whether scrolling manages the refine popup.
     */
    private REFINE_TYPE mRefineType = REFINE_TYPE.ALL;
    /**
     * The latest user, talk and hash-tag results are kept for the empty check in finishLoading and
     * for the "show more" screens.
     */
    private ArrayList<NGGUser> mUsers = new ArrayList<>();
    private ArrayList<NGGTalk> mTalks = new ArrayList<>();
    private List<String> mHashTags = new ArrayList<>();
    /**
     * Holds image fragments at positions 0 and 1. Both receive the same image results and errors.
     */
    private SearchImageTabPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Subscribes to the bus before any UI is built. The matching unregister is in onDestroy.
        BusProvider.getInstance().register(this);
        mPresenter = new SearchPresenter(this, this);
        setPresenter(mPresenter);

        // The trend-word result comes back through onReceivedPickupWord or onFailureTrendWord.
        mPresenter.getTrendWord();

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.app_red, R.color.app_pink);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mAllCheckBox = (CheckBox) findViewById(R.id.search_refine_all_checkbox);
        // Users cannot tap the checkboxes directly. Their state is set only through setCheck,
        // driven by the row click listeners in initBottomSheet.
        mAllCheckBox.setClickable(false);
        mImageCheckBox = (CheckBox) findViewById(R.id.search_refine_image_checkbox);
        mImageCheckBox.setClickable(false);
        mMovieCheckBox = (CheckBox) findViewById(R.id.search_refine_movie_checkbox);
        mMovieCheckBox.setClickable(false);
        mNewsCheckBox = (CheckBox) findViewById(R.id.search_refine_news_checkbox);
        mNewsCheckBox.setClickable(false);
        mRefinePopup = findViewById(R.id.search_refine_popup);
        TextView textView = (TextView) findViewById(R.id.search_refine_popup_text);
        // The popup starts with the "all" label, matching the default REFINE_TYPE.ALL.
        textView.setText(mAllCheckBox.getText().toString());
        initToolbar();
        // initSearchView must run before initRecyclerView, because it creates mKeywordAdapter,
        // which initRecyclerView installs as the first adapter. In the other order, the list would
        // start with a null adapter.
        initSearchView();
        initRecyclerView();
        initBottomSheet();
        initTab();

        // Opens with the keyboard shown so the user can type at once. onFocus and onFocusClear
        // switch this mode later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // The WORD extra is submitted once and then removed from the intent, so later resumes keep
        // the user's current search.
        Intent intent = getIntent();
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra(WORD))) {
            return;
        }

        // The true flag asks the search view to submit the query, not just fill it in, so a launch
        // with WORD goes straight into a search.
        mSearchView.setQuery(intent.getStringExtra(WORD), true);
        intent.removeExtra(WORD);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the refresh spinner and popup, and resets mIsNextLoading so that a request left
        // pending while paused does not block paging after resume.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        if (mRefinePopup != null) {
            mRefinePopup.setVisibility(View.GONE);
        }
        mIsNextLoading = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on the first focus change only: it loads the recent keywords into the keyword list
        // and makes the search view non-focusable.
        if (mSearchView != null && !mIsShowHistory) {
            mIsShowHistory = true;
            mPresenter.showRecentKeyword();
            mSearchView.setFocusable(false);
        }
    }

    @Override
    public void onBackPressed() {
        // When the refine sheet is collapsed (visible), back hides it instead of leaving the
        // screen.
        if (mSheetBehavior != null && mSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            mSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            super.onBackPressed();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.search_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSearchRefineMenuButton = (ImageButton) findViewById(R.id.search_option_button);
        // Refine menu button. It does nothing until a search has text. Otherwise it toggles the
        // sheet between collapsed and hidden. The wrapper is made visible first because the
        // hidden-state callback sets it to GONE.
        mSearchRefineMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchView.clearFocus();
                final View bottomSheetView = findViewById(R.id.search_refine_bottomsheet);
                if (bottomSheetView == null || mSheetBehavior == null || TextUtils.isEmpty(mSearchView.getSearchedText())) {
                    return;
                }

                bottomSheetView.setVisibility(View.VISIBLE);
                if (mSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    mSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                } else {
                    mSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

    }

    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.search_results);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerDecoration(this, false));

        // The result adapter is created here, but the keyword adapter is shown until a search
        // swaps adapters through showAllResult.
        mAllResultAdapter = new SearchResultAdapter();
        mRecyclerView.setAdapter(mKeywordAdapter);

        final VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) findViewById(R.id.search_result_fast_scroller);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The fast scroller fades in while the list moves, and the presenter fades it out
                // once scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mPresenter.fadeOutFastScroll(fastScroller);
                } else {
                    AnimationUtil.fadeIn(fastScroller);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // While a page is loading, this skips both the paging check and the handle and
                // popup updates.
                if (mIsNextLoading) {
                    return;
                }

                fastScroller.setAlpha(1.0f);

                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // totalItemCount is the index of the last row. With 21 rows it is 20, so the next
                // page is requested only when row 20 is fully visible and is a loading row, from
                // either the all adapter or the refine adapter.
                int totalItemCount = manager.getItemCount() - 1;
                int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();

                int type = recyclerView.getAdapter().getItemViewType(lastVisibleItem);
                // the refine adapter's loading footer also marks a loading row
                if (totalItemCount == lastVisibleItem && (type == SearchResultType.LOADING.ordinal() || type == SearchRefineResultAdapter.LOADING_FOOTER)) {
                    loadNextPost();
                }

                int lastVisibleItemPosition = manager.findLastVisibleItemPosition();

                View firstView = recyclerView.getChildAt(0);
                if (firstView == null) {
                    fastScroller.moveHandleToPosition(0);
                    return;
                }

                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(firstView);
                // Substitutes 1 for a zero height so that the division below cannot divide by zero
                // before the first layout.
                int itemHeight = holder.itemView.getHeight() == 0 ? 1 : holder.itemView.getHeight();
                int itemCountOnScreen = recyclerView.getHeight() / itemHeight;
                int allItemCount = recyclerView.getAdapter().getItemCount();
                int remainedItemCount = allItemCount - itemCountOnScreen;
                // allItemCount minus remainedItemCount is the number of rows on screen, so the
                // handle moves from 0 to 1 as the last visible row goes from the last on-screen
                // index to the final row. Example: 1000px list, 100px rows, 50 items gives 10 on
                // screen and 40 remaining; last visible 9 gives 0/40, and last visible 49 gives
                // 40/40 = 1.
                fastScroller.moveHandleToPosition((float) (lastVisibleItemPosition - (allItemCount - remainedItemCount - 1)) / remainedItemCount);

                // In "all" mode, the popup is kept up (with any pending fade cancelled) while the
                // first row is fully visible, and is faded out otherwise.
                if (mRefineType != REFINE_TYPE.ALL) {
                    return;
                }
                int firstCompletelyVisibleItemPosition = manager.findFirstCompletelyVisibleItemPosition();
                if (firstCompletelyVisibleItemPosition == 0) {
                    mPresenter.cancelFadeOutPopup();
                    showRefinePopup(mAllCheckBox.getText().toString());
                } else {
                    mPresenter.fadeOutPopup(mRefinePopup);
                }
            }
        });
        fastScroller.setRecyclerView(mRecyclerView);
        mRecyclerView.scrollToPosition(0);
    }

    private void initBottomSheet() {
        final View bottomSheetView = findViewById(R.id.search_refine_bottomsheet);
        // Without the sheet in the layout, mSheetBehavior stays null; the toolbar button and back
        // handling check for that.
        if (bottomSheetView == null) {
            return;
        }
        View layout = bottomSheetView.findViewById(R.id.search_refine_menu);
        // The behavior is attached to the inner menu. The outer wrapper is hidden separately when
        // the sheet reaches STATE_HIDDEN.
        mSheetBehavior = BottomSheetBehavior.from(layout);
        mSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        bottomSheetView.findViewById(R.id.search_refine_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing the option that is already checked does nothing. "All" only swaps back
                // to the existing result adapter and sends no new request.
                if (mAllCheckBox.isChecked()) {
                    return;
                }
                showAllResult(mAllResultAdapter);
                checkRefineMenu(mAllCheckBox);
            }
        });
        bottomSheetView.findViewById(R.id.search_refine_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mImageCheckBox.isChecked()) {
                    return;
                }
                showProgressDialog();
                // Requests page 0 and leaves the counter at 1. onImagePostSearchFinished sees 1
                // and replaces the image lists instead of appending.
                mImagePagingCount = 0;
                mPresenter.refineImagePost(mSearchView.getSearchedText(), mImagePagingCount++);
                checkRefineMenu(mImageCheckBox);
            }
        });
        bottomSheetView.findViewById(R.id.search_refine_movie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMovieCheckBox.isChecked()) {
                    return;
                }
                showProgressDialog();
                mMoviePagingCount = 0;
                // Same scheme as for images: page 0 is requested and the counter becomes 1, so
                // onMoviePostSearchFinished builds a new refine adapter.
                mPresenter.refineMoviePost(mSearchView.getSearchedText(), mMoviePagingCount++);
                checkRefineMenu(mMovieCheckBox);

            }
        });
        bottomSheetView.findViewById(R.id.search_refine_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNewsCheckBox.isChecked()) {
                    return;
                }
                showProgressDialog();
                mNewsPagingCount = 0;
                // Page 0 is requested and the counter becomes 1, so onNewsPostSearchFinished
                // builds a new refine adapter.
                mPresenter.refineNewsPost(mSearchView.getSearchedText(), mNewsPagingCount++);
                checkRefineMenu(mNewsCheckBox);
            }
        });

        bottomSheetView.findViewById(R.id.sheet_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping outside the menu closes the sheet without changing the refine type.
                mSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
    }

    /**
     * Applies the selection, closes the sheet and shows the popup with the chosen option's label.
     */
    private void checkRefineMenu(CheckBox box) {
        setCheck(box);

        mSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        showRefinePopup(box.getText().toString());
    }

    /**
     * Keeps the four boxes acting as a single choice and sets mRefineType to match. A box that is
     * not one of the four is only checked, and the type is left unchanged.
     */
    private void setCheck(CheckBox box) {
        box.setChecked(true);
        if (box == mAllCheckBox) {
            mRefineType = REFINE_TYPE.ALL;
            mImageCheckBox.setChecked(false);
            mMovieCheckBox.setChecked(false);
            mNewsCheckBox.setChecked(false);
        } else if (box == mImageCheckBox) {
            mRefineType = REFINE_TYPE.IMAGE;
            mAllCheckBox.setChecked(false);
            mMovieCheckBox.setChecked(false);
            mNewsCheckBox.setChecked(false);
        } else if (box == mMovieCheckBox) {
            mRefineType = REFINE_TYPE.MOVIE;
            mAllCheckBox.setChecked(false);
            mImageCheckBox.setChecked(false);
            mNewsCheckBox.setChecked(false);
        } else if (box == mNewsCheckBox) {
            mRefineType = REFINE_TYPE.NEWS;
            mAllCheckBox.setChecked(false);
            mImageCheckBox.setChecked(false);
            mMovieCheckBox.setChecked(false);
        }
    }

    private void initTab() {
        // Guarded by mIsTabInitialized so that the pager and listener are set up only once.
        if (mIsTabInitialized) {
            return;
        }

        mPagerAdapter = new SearchImageTabPagerAdapter(getSupportFragmentManager(), getResources());

        final ViewPager viewPager = (ViewPager) findViewById(R.id.search_viewpager);
        viewPager.setAdapter(mPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Reselecting a tab scrolls its page to the top, but only when that page
                // implements TabView.
                if (mPagerAdapter.getItem(position) instanceof TabView) {
                    ((TabView) mPagerAdapter.getItem(position)).scrollToTop();
                }
            }
        });

        mIsTabInitialized = true;
    }

    private void initSearchView() {
        mSearchView = (CustomSearchView) findViewById(R.id.talk_search_view);
        mSearchView.setQueryHint(getResources().getString(R.string.label_search_hint));
        mKeywordAdapter = new SearchKeywordAdapter();
        mKeywordAdapter.setSearchHistoryTitle(getString(R.string.search_history));
        // The keyword adapter (history and pickup words) is shared with the search view and is
        // also the list shown before any search.
        mSearchView.setKeyWordAdapter(mKeywordAdapter);

        ImageView searchButton = (ImageView) mSearchView.findViewById(R.id.search_mag_icon);
        // Hides the magnifier icon by giving it zero size as well as setting it to GONE, so it
        // takes no room.
        searchButton.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        searchButton.setVisibility(View.GONE);
        mSearchView.setListener(new CustomSearchView.OnSearchEventListener() {
            @Override
            public void afterTextChanged(String text) {

            }

            @Override
            public void onSearchTextSubmit(String text) {
                // An empty submit only closes the refine sheet and starts no search.
                if (TextUtils.isEmpty(text) || text.length() < 1 || mAllResultAdapter == null) {
                    mSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    return;
                }
                startSearch(text);

            }

            @Override
            public void onSearchTextRemoved() {
                // Clearing the text returns to the keyword list, hides the empty and image views,
                // and hides the popup.
                if (mKeywordAdapter != null) {
                    findViewById(R.id.empty_result_view).setVisibility(View.GONE);
                    findViewById(R.id.search_result_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.search_image_refine_container).setVisibility(View.GONE);
                    mRecyclerView.setAdapter(mKeywordAdapter);
                    mRefinePopup.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFocus() {
                // The refine button is hidden while typing and comes back in onFocusClear,
                // together with the matching keyboard mode.
                mSearchRefineMenuButton.setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

            @Override
            public void onFocusClear() {
                mSearchRefineMenuButton.setVisibility(View.VISIBLE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        });
    }

    private void startSearch(String text) {
        // During pull-to-refresh, the swipe spinner already shows progress, so the dialog is shown
        // only for other searches.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            showProgressDialog();
        }

        mAllResultAdapter.reset();
        mSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // All three flags are raised so that finishLoading waits until the user, talk and post
        // callbacks have each cleared theirs.
        mIsUserLoading = mIsTalkLoading = mIsPostLoading = true;
        mPostPagingCount = mImagePagingCount = mMoviePagingCount = mNewsPagingCount = 0;
        mRefineType = REFINE_TYPE.ALL;
        // Shows the cleared all-result list and checks "all" before the request goes out, so
        // results arrive into the combined view.
        showAllResult(mAllResultAdapter);
        setCheck(mAllCheckBox);
        mPresenter.searchFromServer(text);
    }

    @Override
    public void onReceivedPickupWord(PickupWordResponse response) {
        // Only the first pickup entry is used. A null or empty list leaves the keyword adapter
        // unchanged.
        if (response.pickupWords == null || response.pickupWords.size() == 0) {
            return;
        }
        PickupWordDto dto = response.pickupWords.get(0);
        mKeywordAdapter.setPickupWord(dto.words, dto.title);
    }

    @Override
    public void onFailureTrendWord() {
        mSearchView.setQueryHint(getResources().getString(R.string.label_search_hint));
    }

    @Override
    public void onSearchTalk(SearchTalkResult talkResult) {
        mIsTalkLoading = false;
        // A null list counts as a finished talk search with no talks. The previous mTalks is
        // cleared.
        if (talkResult.talkList == null) {
            mTalks = new ArrayList<>();
            finishLoading();
            return;
        }

        // Sends a module view log only when talks were found.
        if (talkResult.talkList.size() > 0) {
            sendModuleViewLog("talk");
        }
        mAllResultAdapter.setTalks(talkResult);
        // Keeps its own copy for the empty check and for openMoreTalk.
        mTalks = new ArrayList<>(talkResult.talkList);
        finishLoading();
    }

    @Override
    public void onSearchUser(SearchUserResult userResult) {
        mIsUserLoading = false;
        // A null user list finishes loading the same way, and the previous mUsers is cleared.
        if (userResult.userList == null) {
            mUsers = new ArrayList<>();
            finishLoading();
            return;
        }

        // Sends a module view log only when users were found.
        if (userResult.userList.size() > 0) {
            sendModuleViewLog("user");
        }

        mAllResultAdapter.setUsers(userResult);
        // Keeps its own copy for the empty check and for openMoreUser.
        mUsers = new ArrayList<>(userResult.userList);
        finishLoading();
    }

    @Override
    public void onSearchPost(SearchPostResult postResult) {
        mIsPostLoading = false;
        // Clears the paging guard as well, because this callback also answers scroll-triggered
        // pages.
        mIsNextLoading = false;
        if (postResult.postList == null) {
            mPostCount = 0;
            finishLoading();
            return;
        }
        mPostCount = postResult.postList.size();

        // Any page after the first appends to the adapter and returns without finishLoading.
        // mPostCount becomes the page size plus hitCount; for example, 20 posts with hitCount 100
        // give 120.
        if (mPostPagingCount < 0 || mPostPagingCount != 0) {
            mPostCount += postResult.hitCount;
            mAllResultAdapter.addPosts(postResult.postList, postResult.hasNext);
            return;
        }

        sendModuleViewLog("post");
        // First page: hitCount replaces the page size, so a search with hits but an empty page
        // still counts as non-empty.
        mPostCount = postResult.hitCount;
        mAllResultAdapter.setPosts(postResult);
        finishLoading();
    }

    @Override
    public void onSearchHashTag(List<String> tags) {
        // Refills the same list in place rather than replacing it. This callback clears no loading
        // flag, so finishLoading proceeds only if the other three have already answered.
        mHashTags.clear();
        mHashTags.addAll(tags);
        mAllResultAdapter.setHashTags(mHashTags);
        finishLoading();
    }

    @Override
    public void onImagePostSearchFinished(SearchPostResult postResult) {
        // With the search flags already clear, finishLoading dismisses the dialog and clears
        // mIsNextLoading. While mRefineType is not ALL, it does not swap back to the all-result
        // list.
        finishLoading();

        // This equals mImagePagingCount != 1. A counter of 1 means page 0 was just requested (from
        // the refine click or a refresh), so the lists are replaced. Any other value appends to
        // both fragments.
        if (mImagePagingCount <= 0 || mImagePagingCount != 1) {
            ((SearchImageRefineFragment) mPagerAdapter.getItem(0)).addImageList(postResult);
            ((SearchImageRefineFragment) mPagerAdapter.getItem(1)).addImageList(postResult);
        } else {
            // An empty first page shows the empty view instead of the image pager.
            if (postResult.postList.size() == 0) {
                showEmptyView();
                return;
            }
            sendViewLog("search/pics/result");
            ((SearchImageRefineFragment) mPagerAdapter.getItem(0)).setImageList(postResult);
            ((SearchImageRefineFragment) mPagerAdapter.getItem(1)).setImageList(postResult);
            showImageResult();
        }
    }

    @Override
    public void onMoviePostSearchFinished(SearchPostResult postResult) {
        finishLoading();

        // A counter of 1 marks the first page. Later pages append to the existing refine adapter.
        if (mMoviePagingCount <= 0 || mMoviePagingCount != 1) {
            mRefineAdapter.addMovieList(postResult);
        } else {
            if (postResult.postList.size() == 0) {
                showEmptyView();
                return;
            }
            // Each first page gets a fresh adapter, which is then placed in the shared
            // RecyclerView in place of the all-result adapter.
            mRefineAdapter = null;
            mRefineAdapter = new SearchRefineResultAdapter();
            mRefineAdapter.setMovieList(postResult);
            sendViewLog("search/movie/result");
            showAllResult(mRefineAdapter);
        }
    }

    @Override
    public void onNewsPostSearchFinished(SearchPostResult postResult) {
        finishLoading();
        // A counter of 1 marks the first page. Later pages append to the current refine adapter.
        if (mNewsPagingCount <= 0 || mNewsPagingCount != 1) {
            mRefineAdapter.addNewsList(postResult);
        } else {
            if (postResult.postList.size() == 0) {
                showEmptyView();
                return;
            }
            // Each first page gets a fresh adapter, which is shown in the shared RecyclerView.
            mRefineAdapter = null;
            mRefineAdapter = new SearchRefineResultAdapter();
            mRefineAdapter.setNewsList(postResult);
            sendViewLog("search/news/result");
            showAllResult(mRefineAdapter);
        }
    }

    @Override
    public void onRetalkSuccess(NGGPost post) {
        // Retalk counts are updated only in the all-result adapter.
        mAllResultAdapter.updatePostRTCount(post);
    }

    @Override
    public void onSearchError() {
        dismissProgressDialog();
        mSearchView.clearFocus();
        // Clears all three flags so that finishLoading can proceed. setCheck also resets
        // mRefineType to ALL, so finishLoading shows either the all list or the empty view.
        mIsUserLoading = false;
        mIsTalkLoading = false;
        mIsPostLoading = false;
        setCheck(mAllCheckBox);
        finishLoading();
    }

    @Override
    public void onImageRefineError() {
        ((SearchImageRefineFragment) mPagerAdapter.getItem(0)).onImageLoadError();
        ((SearchImageRefineFragment) mPagerAdapter.getItem(1)).onImageLoadError();
        dismissProgressDialog();
        // Steps the counter back so the failed page is requested again. Example: page 2 was
        // requested and the counter became 3; after the error it is 2, and the next loadNextPost
        // asks for page 2.
        mImagePagingCount--;
        mIsNextLoading = false;
    }

    private void finishLoading() {
        // Returns until the user, talk and post answers have all arrived. The refine callbacks
        // call this with all three flags already clear.
        if (mIsUserLoading || mIsTalkLoading || mIsPostLoading) {
            return;
        }
        dismissProgressDialog();
        mIsNextLoading = false;
        mSwipeRefreshLayout.setRefreshing(false);
        // Treats the result as empty only when hash tags, users and talks are all empty and the
        // post count is 0. In that case the refine button is hidden, since there is nothing to
        // narrow.
        if (mHashTags.size() == 0 && mUsers.size() == 0 && mTalks.size() == 0 && mPostCount == 0) {
            mSearchRefineMenuButton.setVisibility(View.GONE);
            showEmptyView();
            sendViewLog("search/result/null");
            return;
        }
        // In "all" mode, installs the combined adapter, re-checks "all" and logs a result view.
        if (mRefineType == REFINE_TYPE.ALL) {
            showAllResult(mAllResultAdapter);
            checkRefineMenu(mAllCheckBox);
            sendViewLog("search/result");
        }

        // The TO redirect runs at most once, only after a non-empty result, and only when the
        // extra is present.
        if (mFromNotification || getIntent() == null || TextUtils.isEmpty(getIntent().getStringExtra(TO))) {
            return;
        }

        mFromNotification = true;
        String to = getIntent().getStringExtra(TO);
        switch (to) {
            case "image":
                // performClick goes through the bottom-sheet listeners, so the redirect starts the
                // same refine request a user tap would. Values other than the three listed are
                // ignored.
                findViewById(R.id.search_refine_image).performClick();
                break;
            case "video":
                findViewById(R.id.search_refine_movie).performClick();
                break;
            case "news":
                findViewById(R.id.search_refine_news).performClick();
                break;
        }
    }

    private void showEmptyView() {
        findViewById(R.id.empty_result_view).setVisibility(View.VISIBLE);
        String searchedWord = mSearchView.getSearchedText();
        // Words longer than 16 characters are cut; a 20-character word shows its first 16
        // characters followed by "...".
        if (searchedWord.length() > 16) {
            searchedWord = searchedWord.substring(0, 16) + "...";
        }
        String str = getResources().getString(R.string.label_search_result_word, searchedWord);
        ((TextView) findViewById(R.id.searched_word)).setText(str);
        String no = getResources().getString(R.string.label_search_result_no);
        ((TextView) findViewById(R.id.search_no_result_word)).setText(no);
        findViewById(R.id.search_result_container).setVisibility(View.GONE);
        findViewById(R.id.search_image_refine_container).setVisibility(View.GONE);
    }

    private void showAllResult(RecyclerView.Adapter adapter) {
        findViewById(R.id.empty_result_view).setVisibility(View.GONE);
        findViewById(R.id.search_result_container).setVisibility(View.VISIBLE);
        findViewById(R.id.search_image_refine_container).setVisibility(View.GONE);
        // Clears the old rows and returns to the top before switching adapters, so the new list
        // starts at its first row.
        mRecyclerView.removeAllViews();
        mRecyclerView.scrollToPosition(0);
        mRecyclerView.setAdapter(adapter);
        mSearchView.clearFocus();
    }

    private void showImageResult() {
        findViewById(R.id.empty_result_view).setVisibility(View.GONE);
        findViewById(R.id.search_result_container).setVisibility(View.GONE);
        // Hides the RecyclerView container and shows the image pager.
        findViewById(R.id.search_image_refine_container).setVisibility(View.VISIBLE);
        sendViewLog("search/pics/result");
        mSearchView.clearFocus();
    }

    private void loadNextPost() {
        // Prevents a second request for the same page when scroll events and bus events arrive
        // close together.
        if (mIsNextLoading) {
            return;
        }
        if (mRefineType == REFINE_TYPE.ALL) {
            // Pre-increment for posts, post-increment for the refine types. This matches how each
            // counter was initialised: after a refine click requests page 0, the counter is 1, so
            // the first scroll asks for page 1 and leaves the counter at 2.
            mPresenter.searchTalkPost(mSearchView.getSearchedText(), ++mPostPagingCount);
        } else if (mRefineType == REFINE_TYPE.IMAGE) {
            mPresenter.refineImagePost(mSearchView.getSearchedText(), mImagePagingCount++);
        } else if (mRefineType == REFINE_TYPE.MOVIE) {
            mPresenter.refineMoviePost(mSearchView.getSearchedText(), mMoviePagingCount++);
        } else if (mRefineType == REFINE_TYPE.NEWS) {
            mPresenter.refineNewsPost(mSearchView.getSearchedText(), mNewsPagingCount++);
        }
        // Set after the request is sent. The matching callbacks or error handler clear it.
        mIsNextLoading = true;
    }

    private void showRefinePopup(String text) {

        // With no searched text, no popup is shown.
        if (mSearchView != null && TextUtils.isEmpty(mSearchView.getSearchedText())) {
            return;
        }
        text = getString(R.string.label_search_refine_popup, text);
        TextView textView = (TextView) findViewById(R.id.search_refine_popup_text);
        textView.setText(text);

        // Fades in only from hidden, so repeated calls during scrolling do not restart the
        // animation.
        if (mRefinePopup.getVisibility() != View.VISIBLE) {
            AnimationUtil.fadeIn(mRefinePopup);
        }
        // Refine popups are always scheduled to fade out. The "all" popup is faded out by the
        // scroll listener instead.
        if (mRefineType != REFINE_TYPE.ALL) {
            mPresenter.fadeOutPopup(mRefinePopup);
        }
    }

    @Override
    public void onRefresh() {
        // Refresh is ignored while a page is pending. The spinner itself is handed to the
        // presenter to dismiss.
        if (mIsNextLoading) {
            return;
        }
        mPresenter.dismissSwipeRefresh(mSwipeRefreshLayout);

        if (TextUtils.isEmpty(mSearchView.getSearchedText())) {
            return;
        }

        // In "all" mode, a refresh reruns the full search.
        if (mRefineType == REFINE_TYPE.ALL) {
            startSearch(mSearchView.getSearchedText());
            return;
        }

        // For refine modes, the counter is reset to 0 so that loadNextPost requests page 0 and
        // leaves the counter at 1. The finished callback then replaces the list instead of
        // appending. mIsNextLoading is known to be false here because of the check above.
        if (mRefineType == REFINE_TYPE.IMAGE) {
            mImagePagingCount = 0;
        } else if (mRefineType == REFINE_TYPE.MOVIE) {
            mMoviePagingCount = 0;
        } else if (mRefineType == REFINE_TYPE.NEWS) {
            mNewsPagingCount = 0;
        }
        loadNextPost();
    }

    private enum REFINE_TYPE {
        ALL,
        IMAGE,
        MOVIE,
        NEWS
    }

    /**
     * Builds the launch intent. word is submitted on resume and to selects a refine tab after the
     * first results. Only non-empty values are added, and repeated build calls return the same
     * Intent instance.
     */
    public static class IntentBuilder {
        private Intent mIntent;
        private String mWord;
        private String mTo;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, SearchActivity.class);
        }

        public IntentBuilder word(String word) {
            mWord = word;
            return this;
        }

        public IntentBuilder to(String to) {
            mTo = to;
            return this;
        }

        public Intent build() {
            if (!TextUtils.isEmpty(mTo)) {
                mIntent.putExtra(TO, mTo);
            }
            if (!TextUtils.isEmpty(mWord)) {
                mIntent.putExtra(WORD, mWord);
            }
            return mIntent;
        }
    }

    @Subscribe
    public void sendPostClickLog(SearchedPostClickEvent event) {
        String page;
        // The logged page name follows the active refine type, with "post" used for the combined
        // list.
        if (mRefineType == REFINE_TYPE.ALL) {
            page = "post";
        } else if (mRefineType == REFINE_TYPE.IMAGE) {
            page = "search/pics/result";
        } else if (mRefineType == REFINE_TYPE.MOVIE) {
            page = "search/movie/result";
        } else if (mRefineType == REFINE_TYPE.NEWS) {
            page = "search/news/result";
        } else {
            return;
        }
        LogTrackingManager.getManager(this).logTrackingClickWithTalkId(this, event.talkId, "search", page);
    }

    @Subscribe
    public void sendFollowLog(UserFollowStatusEvent event) {
        // Only follow actions are logged. Unfollow events are ignored.
        if (!event.follow) {
            return;
        }
        AnswersLogManager.getInstance().followUser("home", "search");
        LogTrackingManager.getManager(this).logTrackingUserFollow(this, event.userId, "search", "search/result/user");
    }

    @Subscribe
    public void postClap(SearchPostClapEvent event) {
        AnswersLogManager.getInstance().sendLikeReaction("search");
        mPresenter.clap(event.post);
    }

    @Subscribe
    public void postRetalk(SearchPostRetalkEvent event) {
        // Opens the retalk dialog with this activity as listener. Confirming there leads to
        // tapReTalk.
        new ReTalkDialog.Builder(this)
                .from(event.post, event.post.isNews())
                .setListener(this)
                .show();
    }

    @Subscribe
    public void openMoreUser(OpenMoreUserEvent event) {
        Intent intent = new ShowMoreSearchResultActivity.IntentBuilder(this)
                .users(mUsers)
                .query(mSearchView.getSearchedText())
                .hasNext(mUsers.size() >= ApplicationConst.SEARCH_REQUEST_LIMIT)
                .build();
        startActivity(intent);
    }

    @Subscribe
    public void openMoreTalk(OpenMoreTalkEvent event) {
        Intent intent = new ShowMoreSearchResultActivity.IntentBuilder(this)
                .talks(mTalks)
                .query(mSearchView.getSearchedText())
                .hasNext(mTalks.size() >= ApplicationConst.SEARCH_REQUEST_LIMIT)
                .build();
        startActivity(intent);
    }

    @Subscribe
    public void openMoreHashTag(OpenMoreHashTagEvent event) {
        Intent intent = new ShowMoreSearchResultActivity.IntentBuilder(this)
                .hashTags(mHashTags)
                .query(mSearchView.getSearchedText())
                .build();
        startActivity(intent);
    }


    @Subscribe
    public void loadNextImage(SearchNextImageEvent event) {
        // Image fragments ask for more through the bus. The page requested depends on the current
        // mRefineType and its counter.
        loadNextPost();
    }

    @Subscribe
    public void refreshImage(RefreshSearchImageEvent event) {
        // A refresh from an image fragment goes through the same path as pull-to-refresh,
        // including the mIsNextLoading guard.
        onRefresh();
    }

    @Subscribe
    public void removeHistory(SearchHistoryRemoveEvent event) {
        mSearchView.removeHistory(event.history);
    }

    @Subscribe
    public void selectPickupWord(PickupWordClickedEvent event) {
        // The search is started first, then the text is filled in with the submit flag set to
        // false, so the query is not submitted a second time.
        startSearch(event.word);
        mSearchView.setQuery(event.word, false);
        mSearchView.clearFocus();
    }

    @Subscribe
    public void selectHistory(SearchHistoryClickedEvent event) {
        // Same order as for pickup words: search first, then fill in the text without submitting.
        startSearch(event.history);
        mSearchView.setQuery(event.history, false);
        mSearchView.clearFocus();
    }

    @Override
    public void tapReTalk(NGGTalk talk, NGGPost post) {
        AnswersLogManager.getInstance().sendRetalkReaction("search");
        // The presenter performs the retalk and uses the toast view on this screen for feedback. A
        // successful retalk comes back through onRetalkSuccess.
        mPresenter.retalk(talk, post, (ReTalkToastView) findViewById(R.id.search_retalk_toast));
    }

    private void sendViewLog(String page) {
        // All view logs from this screen share the "search" category and differ only by page name.
        LogTrackingManager.getManager(this).logTrackingView(this, "search", page);
    }

    private void sendModuleViewLog(String moduleType) {
        // Module logs always use the "search/result" page. moduleType names the section that had
        // results.
        LogTrackingManager.getManager(this).logTrackingModule(this, "search", "search/result", moduleType);
    }
}
