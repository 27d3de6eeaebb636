/*
 * Shows a user's talks in a profile tab list: the main talk, owner talks and group talks, or an
 * empty-data row when all three counts are zero. The host passes the counts to setTalkCount, which
 * clears the adapter and then either shows the empty row or gives the user id and counts to the
 * presenter and asks it to fetch. The presenter answers through the view callbacks, which append
 * to the adapter and set mHasInit. Its start and finish callbacks set two loading flags that gate
 * both paging paths. onResume re-applies saved counts when nothing has been shown yet.
 */
package jp.ixsavel.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import javax.annotation.Nonnull;

import jp.ixsavel.R;
import jp.ixsavel.adapter.ProfileTalkRecyclerAdapter;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.presenters.ProfileTalkListPresenter;
import jp.ixsavel.presenters.views.ProfileTalkListView;
import jp.ixsavel.reset.model.entities.view.EmptyDataInfoDto;
import jp.ixsavel.reset.vendor.RecyclerViewFragment;

/**
 * トークタブ ユーザ画面フラグメント
 */
public class ProfileTalkRecyclerViewFragment extends RecyclerViewFragment implements ProfileTalkRecyclerAdapter.ItemClickListener, ProfileTalkListView {
    public static final String TAG = "ProfileTalkRecyclerViewFragment";
    protected static final String ARG_USER_ID = TAG + "_user_id";
    protected static final String ARG_IS_MINE = TAG + "_is_mine";
    ProfileTalkRecyclerAdapter mProfileTalkRecyclerAdapter;
    private LinearLayoutManager mLayoutMgr;
    /**
     * True between onStartOwnerTalkLoading and onFinishOwnerTalkLoading. While this flag or the
     * group flag is set, neither the more-talks click nor scrolling to the end asks for another
     * page.
     */
    private boolean mIsOwnerTalkLoading;
    /** 初回に一気に表示する数未満*/
    final private static int OWNER_TALKS_DISPLAYING_LIMIT = 2;
    private ProfileTalkListPresenter mPresenter;
    private boolean mIsGroupTalkLoading;
    private String mUserId;
    private boolean mMine;
    /**
     * Set once something has been put in the adapter (a talk or the empty row) and cleared in
     * onDestroyView. onResume re-applies the counts only while it is false.
     */
    private boolean mHasInit = false;
    /**
     * -1 means no counts have been given yet, so the mMainTalkCount >= 0 check in onResume skips
     * the replay until setTalkCount has run once.
     */
    private int mMainTalkCount = -1;
    private int mOwnerTalkCount = -1;
    private int mGroupTalkCount = -1;

    /**
     * Packs the tab position, the is-mine flag and the user id into the arguments bundle.
     * onCreateView reads them back with the same keys.
     */
    public static Fragment newInstance(int position, boolean isMine, @Nonnull String userId) {
        RecyclerViewFragment fragment = new ProfileTalkRecyclerViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putBoolean(ARG_IS_MINE, isMine);
        bundle.putString(ARG_USER_ID, userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // onDestroyView nulls this presenter, and onResume makes a new one if it is missing.
        mPresenter = new ProfileTalkListPresenter(getContext(), this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPosition = getArguments().getInt("position");
        mMine = getArguments().getBoolean(ARG_IS_MINE);
        mUserId = getArguments().getString(ARG_USER_ID);
        View view = inflater.inflate(R.layout.fragment_profile_recycler_view, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.profile_recyclerView);
        setupRecyclerView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresenter == null) {
            mPresenter = new ProfileTalkListPresenter(getContext(), this);
        }
        // Example: counts 1, 3 and 0 were given earlier and the view was then destroyed. mHasInit
        // is false and mMainTalkCount is 1, so the counts are applied again and the talks are
        // fetched into the new adapter.
        if (!mHasInit && mMainTalkCount >= 0){
            setTalkCount(mMainTalkCount, mOwnerTalkCount, mGroupTalkCount);
        }
        mPresenter.onResume();
        // Logs a screen view each time the tab resumes, not only on first display.
        LogTrackingManager.getManager(getContext()).logTrackingView(getContext(), "profile", "profile/talk");
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mPresenter!=null){
            mPresenter.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPresenter != null) {
            mPresenter.onDestroyView();
            mPresenter = null;
        }
        // The rebuilt view gets a new, empty adapter, so the next onResume must treat the list as
        // not yet shown.
        mHasInit = false;
    }

    /**
     * スクロールを設定する
     *
     * @param top 画面上部からのスクロール量
     */
    @Override
    protected void setScrollOnLayoutManager(int top) {
        // Places item 0 at offset -top, so the list appears scrolled down by top pixels from its
        // start.
        mLayoutMgr.scrollToPositionWithOffset(0, -top);
    }

    private void setupRecyclerView() {
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mLayoutMgr = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutMgr);
        mRecyclerView.setHasFixedSize(true);
        mProfileTalkRecyclerAdapter = new ProfileTalkRecyclerAdapter(getContext(), this, mMine);
        mProfileTalkRecyclerAdapter.clearAll();
        mRecyclerView.setAdapter(mProfileTalkRecyclerAdapter);
        setRecyclerViewOnScrollListener();

    }


    /**
     * トークの続きを表示する項目をクリックした
     * オーナートークの次のページを読み込む
     *
     * @param pos クリックされた位置
     */
    @Override
    public void clickedOnMoreTalks(final int pos) {
        // Ignored while either page load is running, so repeated clicks cannot start a second
        // owner-talk request.
        if (!mIsOwnerTalkLoading && !mIsGroupTalkLoading) {
            mPresenter.doPagingForOwnerTalks();
        }
    }

    @Override
    protected void onRecyclerViewScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutMgr.getItemCount();
        int rightEndPosition = mLayoutMgr.findLastCompletelyVisibleItemPosition();
        // Pages group talks only when the last item is completely visible. With 10 items,
        // rightEndPosition must be 9. An empty list gives -1 on the left and is skipped.
        if (totalItemCount - 1 >= 0 && totalItemCount - 1 == rightEndPosition && !mIsGroupTalkLoading && !mIsOwnerTalkLoading) {
            mPresenter.doPagingForGroupTalks();
        }

    }


    /**
     * 各トークの件数を保存し、トークを読み込む
     *
     * @param mainCount メイントークの件数
     * @param ownerTalkCount オーナートークの件数
     * @param groupTalkCount グループトークの件数
     */
    public void setTalkCount(int mainCount, int ownerTalkCount, int groupTalkCount){
        // Clearing first makes a second call replace the rows rather than append to them.
        if (mProfileTalkRecyclerAdapter != null){
            mProfileTalkRecyclerAdapter.clearAll();
        }
        mMainTalkCount = mainCount;
        mOwnerTalkCount = ownerTalkCount;
        mGroupTalkCount = groupTalkCount;

        // Example: counts 0, 0 and 0 show only the empty row, while 0, 0 and 2 go to the presenter
        // for fetching.
        if (mMainTalkCount + mOwnerTalkCount + mGroupTalkCount == 0){
            if (mProfileTalkRecyclerAdapter == null || getContext() == null){
                return;
            }
            EmptyDataInfoDto emptyData = new EmptyDataInfoDto();
            // This path needs the fragment attached and its view created; until then the saved
            // counts are replayed from onResume.
            emptyData.info = getContext().getString(R.string.label_profile_no_talk);
            mProfileTalkRecyclerAdapter.setEmptyDataInfo(emptyData);
            mHasInit = true;
        }else {
            mPresenter.setUserId(mUserId);
            mPresenter.setTalkCount(mMainTalkCount, mOwnerTalkCount, mGroupTalkCount);
            mPresenter.fetchTalks();
        }
    }

    @Override
    public void onStartOwnerTalkLoading() {
        mIsOwnerTalkLoading = true;
    }

    @Override
    public void onFinishOwnerTalkLoading() {
        mIsOwnerTalkLoading = false;
    }

    @Override
    public void onStartGroupTalkLoading() {
        mIsGroupTalkLoading = true;
    }

    @Override
    public void onFinishGroupTalkLoading() {
        mIsGroupTalkLoading = false;
    }

    /**
     * The main talk callbacks change no flag, so loading the main talk never blocks paging.
     */
    @Override
    public void onStartMainTalkLoading() {

    }

    @Override
    public void onFinishMainTalkLoading() {

    }

    @Override
    public void onLoadMainTalks(@Nullable NGGTalk nggTalk) {
        // A null main talk leaves both the adapter and mHasInit unchanged.
        if (nggTalk != null){
            // Passes the saved main count along with the talk.
            mProfileTalkRecyclerAdapter.addMainTalk(nggTalk, mMainTalkCount);
            mHasInit = true;
        }
    }

    @Override
    public void onLoadOwnerTalks(@Nullable List<NGGTalk> nggTalks) {
        // A null or empty page adds nothing and leaves mHasInit as it was.
        if (nggTalks != null && nggTalks.size() > 0){
            mProfileTalkRecyclerAdapter.addOwnerTalks(nggTalks,mOwnerTalkCount);
            mHasInit = true;
        }
    }

    @Override
    public void onLoadGroupTalks(@Nullable List<NGGTalk> nggTalks) {
        if (nggTalks != null && nggTalks.size() > 0){
            // Unlike owner talks, group talks are added without a count.
            mProfileTalkRecyclerAdapter.addGroupTalks(nggTalks);
            mHasInit = true;
        }
    }
}
