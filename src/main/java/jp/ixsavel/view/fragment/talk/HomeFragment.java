/*
 * Shows the home tab's talk list in a RecyclerView with pull-to-refresh, and hands all loading to
 * a HomePresenter that answers through the HomeView methods. The presenter is created in
 * onCreateView, and onViewCreated and onResume both rely on that order: onViewCreated asks for the
 * list when a gap version is stored, and every onResume requests a load, showing the spinner first
 * if no gap version exists. Results land in onRefreshTalkList, which fills the adapter, stores the
 * list on the application, and chooses between the find-friend header and loading suggested users.
 * scrollTo and the scroll listener work together to flash the target row once it is in place.
 */
package jp.ixsavel.view.fragment.talk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.HomeAdapter;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.helpers.HomeTrackingHelper;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.presenters.HomePresenter;
import jp.ixsavel.presenters.views.HomeView;
import jp.ixsavel.presenters.views.TabView;
import jp.ixsavel.reset.model.event.ClickFindFriendHeaderEvent;
import jp.ixsavel.reset.model.event.RecentTalkEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.GapVersionUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.component.DividerDecoration;
import jp.ixsavel.view.fragment.BaseProgressBarFragment;
import jp.ixsavel.view.toptab.home.FabScrollListener;

/**
 * Home Tab Fragment
 */
public class HomeFragment extends BaseProgressBarFragment implements HomeView, TabView {

    // local params
    private static final int HIGH_LIGHT_DURATION = 500;

    // List adapter
    private HomeAdapter mAdapter;
    private RecyclerView mRecyclerView;

    // Swipe refresh Layout
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Presenter
    private HomePresenter mPresenter;

    // スクロール完了後にハイライトするアイテムの位置
    private int mAutoScrollPosition;
    // scrollTo() による自動スクロール中かどうかのフラグ
    private boolean mIsAutoScroll = false;

    /**
     * Created with the field so initRecyclerView can hand this same instance to HomeAdapter;
     * because the adapter keeps its own reference, assigning a new object here later would not
     * reach the adapter.
     */
    private SafeCompositeSubscription mCompositeSubscription = new SafeCompositeSubscription();

    // helper
    private HomeTrackingHelper mHomeTrackingHelper;

    /**
     * new instance
     *
     * @return HomeFragment
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /* Life Cycle */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // otto
        BusProvider.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The RecyclerView must exist before HomeTrackingHelper is built from it below, and
        // mAdapter must exist before any presenter callback arrives.
        initRecyclerView(view);
        initSwipeRefreshLayout(view);


        // presenter
        mPresenter = new HomePresenter(getContext(), this);
        setPresenter(mPresenter);

        // helper
        mHomeTrackingHelper = HomeTrackingHelper.createHelper(mRecyclerView);
        // send tracking view
        mHomeTrackingHelper.sendTrackingView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // create subscription
        if (mCompositeSubscription == null) {
            // Only runs if the field was set to null; otherwise the instance cleared in onPause is
            // reused, and the adapter keeps sharing it.
            mCompositeSubscription = new SafeCompositeSubscription();
        }

        // ギャップバージョンが未取得の場合、Refresh Animation を表示
        if (GapVersionUtil.loadTalkGapVersion(getContext()) == 0L) {
            // A stored gap version of 0 is treated as not yet fetched, so the spinner is shown
            // while the first load runs.
            showRefreshAsync();
        }

        // Runs on every resume, including the first, so each return to the tab requests a reload.
        mPresenter.loadHomeTalk();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCompositeSubscription != null) {
            // Cleared on every pause; the adapter holds this same instance, so its subscriptions
            // are cleared as well.
            mCompositeSubscription.clear();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // ギャップバージョンが取得済みの場合、ホームのトークリストを取得する。
        if (GapVersionUtil.loadTalkGapVersion(getContext()) != 0L) {
            // Runs after onCreateView, so mPresenter is already set; with a gap version stored,
            // the list is requested here before onResume calls loadHomeTalk.
            mPresenter.getHomeTalkList();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering in onDestroy pairs with registering in onCreate, so events can still
        // arrive while the view is gone; handlers null-check mAdapter for that reason.
        super.onDestroy();

        // otto
        BusProvider.getInstance().unregister(this);
    }


    @Override
    public void onRefreshTalkList(@NonNull List<NGGTalk> talks, int myFriendTalkCount, @Nullable List<NGGTalk> recentTalk) {
        // Stops a spinner started by showRefreshAsync or by a pull gesture as soon as data
        // arrives, ahead of the 3000 ms fallback in initSwipeRefreshLayout.
        mSwipeRefreshLayout.setRefreshing(false);
        // Talk List
        mAdapter.updateList(talks, recentTalk);

        // Application に homeTalk list を更新。
        IxsavelApplication.setHomeTalkList(talks);

        // 最近更新のチュートリアルはまだ表示されない場合、イベントを発す。
        if (AppSettingUtil.shownRecentTalkTutorial(getContext()) == false) {
            // A null recent list counts as zero, so the event is still posted, with size 0.
            final int recentTalkSize = (recentTalk != null) ? recentTalk.size() : 0;
            BusProvider.getInstance().post(new RecentTalkEvent(recentTalkSize));
        }

        // もし、「あなたに似てる人ページです」は　ListView に表示しなかった場合
        // 「あなたに似てる人ページです」ヘッダーを表示
        if (AppSettingUtil.isShownFindFriendHeader(getContext()) == false) {
            // Header and suggestion load exclude each other: until the header has been shown it is
            // added here and loadMaybeFriend is skipped; after that, suggestions load only when
            // shouldLoadMaybeFriend allows.
            mAdapter.setFindFriendHeader();
        } else if (shouldLoadMaybeFriend(myFriendTalkCount)) {
            mPresenter.loadMaybeFriend();
        }

        // HomeTrackingHelper
        mHomeTrackingHelper.setDataRefresh();
    }

    // SNS ログインでない場合、または友達のトークが10件以下の場合に読み込む
    private boolean shouldLoadMaybeFriend(int myFirendTalkListCount) {
        // For example, an SNS user with 10 friend talks gets true and one with 11 gets false,
        // while a non-SNS user gets true for any count.
        return !isLoginWithSNS() || myFirendTalkListCount <= 10;
    }

    @Override
    public void onRefreshMyTalkList(@NonNull List<NGGTalk> myTalks) {
        // Talk List
        mAdapter.updateMyTalkList(myTalks);

        // Application に homeTalk list　を更新する。
        IxsavelApplication.setHomeTalkList(myTalks);
    }

    @Override
    public void onLoadMaybeFriend(List<String> maybeFriendList) {
        // The footer is set before the thumbnails it displays.
        mAdapter.setFindFriendFooter();
        mAdapter.setUserThumbnail(maybeFriendList);
    }

    /**
     * 外部から「あなたに似てる人ページです」ホームリスト最上に表示したい場合、呼び出す。
     */
    public void setFindFriendHeader() {
        // Callers can reach this before onCreateView has built the adapter.
        if (mAdapter == null) {
            return;
        }

        mAdapter.setFindFriendHeader();
    }

    /**
     * ログインとサインアップは FB or Twitter ログインかどうかを判断
     *
     * @return boolean
     */
    private boolean isLoginWithSNS() {
        // True when either a Twitter or a Facebook login is recorded; shouldLoadMaybeFriend is the
        // only caller.
        return (UserUtil.isLoginWithTwitter(getContext()) || UserUtil.isLoginWithFacebook(getContext()));
    }

    /* Private Methods */

    private void initRecyclerView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.talk_list);
        // Shares the fragment's subscription container with the adapter, so clearing it in onPause
        // also covers work started by the adapter.
        mAdapter = new HomeAdapter(mCompositeSubscription);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerDecoration(getActivity(), false));
        // Requires the host activity to be a MainActivity that also implements
        // FabScrollListener.Callback; any other host fails here with a ClassCastException.
        mRecyclerView.addOnScrollListener(new FabScrollListener((FabScrollListener.Callback) getActivity(), ((MainActivity) getActivity()).getFab()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Manual scrolls return here; only a scroll started by scrollTo goes on to the
                // highlight.
                if (mIsAutoScroll == false) {
                    // nothing to do
                    return;
                }

                // A negative target is clamped, so scrollTo(-2, 0) highlights row 0.
                if (mAutoScrollPosition < 0) {
                    mAutoScrollPosition = 0;
                }
                highlight(mAutoScrollPosition);
                // Reset after one highlight so later scroll callbacks, automatic or manual, do
                // nothing.
                mAutoScrollPosition = 0;
                mIsAutoScroll = false;

            }
        });
    }

    private void initSwipeRefreshLayout(View view) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(view.getContext(), R.color.app_red));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads through the same presenter call as onResume.
                mPresenter.loadHomeTalk();
                // Fallback that hides the spinner after 3000 ms even if no result callback
                // arrives; if onRefreshTalkList already stopped it, this just sets false again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });
    }

    public void scrollTo(int position, int offset) {
        // The flag and target are set before scrolling so the listener's onScrolled knows which
        // row to highlight once the list moves.
        mIsAutoScroll = true;
        mAutoScrollPosition = position;
        LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // Places the item offset pixels from the list's start edge.
        llm.scrollToPositionWithOffset(position, offset);
    }

    public void highlight(int position) {
        if (mRecyclerView == null) {
            // nothing to do.
            return;
        }

        LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int firstPosition = lm.findFirstVisibleItemPosition();
        // getChildAt indexes only attached children, so the adapter position becomes a window
        // index: with row 3 first visible, position 5 maps to child 2.
        int positionInWindow = position - firstPosition;
        View v = mRecyclerView.getChildAt(positionInWindow);
        // The target is not laid out right now, so nothing flashes.
        if (v == null) {
            return;
        }

        Context context = v.getContext();

        int backgroundColorFrom = ContextCompat.getColor(context, R.color.background_gray);
        int backgroundColorTo = ContextCompat.getColor(context, android.R.color.white);

        // Fades the row from gray back to white over HIGH_LIGHT_DURATION, 500 ms.
        AnimationUtil.colorAnimation(v, backgroundColorFrom, backgroundColorTo, HIGH_LIGHT_DURATION);
    }

    private void showRefreshAsync() {
        if (mSwipeRefreshLayout == null) {
            // nothing to do.
            return;
        }

        // Posting defers setRefreshing until the view's queued message runs, which lets the
        // spinner appear when this is called from onResume before the first layout.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    @Override
    public void scrollToTop() {
        if (mRecyclerView == null) {
            // nothing to do.
            return;
        }
        mRecyclerView.scrollToPosition(0);
    }

    public void scrollToBottom() {
        if (mRecyclerView == null || mAdapter == null) {
            // nothing to do.
            return;
        }
        mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * レコメンドユーザの友達追加する時、レコメンドバーをTOP表示を消す。
     *
     * @param event {@link ClickFindFriendHeaderEvent}
     */
    @Subscribe
    public void openFindFriendHeader(ClickFindFriendHeaderEvent event) {
        if (mAdapter == null) {
            // nothing to do.
            return;
        }
        // Removes the header when the bus event arrives, then logs the click under the logged-in
        // user id.
        mAdapter.removeFindFriendHeader();

        // tracking
        LogTrackingManager manager = LogTrackingManager.getManager(getContext());
        manager.logTrackingClickWithUserId(getContext(), UserUtil.loadLoginUserId(getContext()), "home", "home", "find_friends/initial");
    }
}
