/*
 * Lists a user's followers, or the users they follow, in a profile tab, and pages more in as the
 * list is scrolled to its end. onCreateView builds the list, sets up the presenter with the
 * follower flag and user id, and starts the first fetch. Results come back through onLoadItems,
 * onNoData and the loading callbacks. mIsLoading gates paging, so only one page request is sent at
 * a time. dataReset replaces the presenter and marks the next result to replace the current rows
 * rather than extend them.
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

import java.util.Collections;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.ProfileUserRecyclerAdapter;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.presenters.UserListPresenter;
import jp.ixsavel.presenters.views.UserListView;
import jp.ixsavel.reset.model.entities.view.EmptyDataInfoDto;
import jp.ixsavel.reset.vendor.RecyclerViewFragment;

/**
 * プロフィールタブ ユーザタブフラグメント
 */
public class ProfileUserRecyclerViewFragment extends RecyclerViewFragment implements UserListView {
    public static final String TAG = "ProfileUserRecyclerViewFragment";
    protected static final String ARG_USER_ID = TAG + "_user_id";
    protected static final String ARG_IS_FOLLOWER = TAG + "_is_follower";
    private LinearLayoutManager mLayoutMgr;
    private UserListPresenter mPresenter;
    ProfileUserRecyclerAdapter<OldUser> mAdapter;
    private String mUserId;
    private boolean mIsFollower;
    /**
     * Set both here before doPaging and by onStartLoading, and cleared only by onFinishLoading.
     * While it is true, scrolling to the end does not page.
     */
    private boolean mIsLoading = false;
    /**
     * True from dataReset until the next onLoadItems, which then replaces the rows.
     */
    private boolean mIsDataReset = false;

    public static Fragment newInstance(int position, boolean isFollower, String userId) {
        Fragment fragment = new ProfileUserRecyclerViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putBoolean(ARG_IS_FOLLOWER, isFollower);
        bundle.putString(ARG_USER_ID, userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new UserListPresenter(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPosition = getArguments().getInt("position");
        mIsFollower = getArguments().getBoolean(ARG_IS_FOLLOWER);
        String userId = getArguments().getString(ARG_USER_ID);
        View view = inflater.inflate(R.layout.fragment_profile_recycler_view, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.profile_recyclerView);
        setupRecyclerView();
        mUserId = userId;
        // A missing user id is passed on as an empty string.
        mPresenter.init(mIsFollower, userId != null ? userId : "");
        mPresenter.fetchUsers();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onPause();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPresenter.onDestroyView();
    }

    /**
     * スクロールを設定する
     * @param top 画面上部からのスクロール量
     */
    @Override
    protected void setScrollOnLayoutManager(int top){
        mLayoutMgr.scrollToPositionWithOffset(0, -top);
    }

    @Override
    protected void onRecyclerViewScrolled(RecyclerView recyclerView, int dx, int dy){
        int totalItemCount = mLayoutMgr.getItemCount();
        int rightEndPosition_more= mLayoutMgr.findLastCompletelyVisibleItemPosition();
        // With 20 rows, the last completely visible position must be 19. An empty list gives -1 on
        // the left and never pages.
        if (totalItemCount -1 >= 0 && totalItemCount -1 == rightEndPosition_more) {
            if(!mIsLoading) {
                // Set before doPaging, so further scroll events that arrive before onStartLoading
                // do not send more requests.
                mIsLoading = true;
                mPresenter.doPaging();
            }
        }
    }

    /**
     * リセット
     */
    public void dataReset(){
        // Pauses and tears down the old presenter before replacing it. The new presenter gets the
        // same follower flag and user id and fetches again.
        if (mPresenter!= null){
            mPresenter.onPause();
            mPresenter.onDestroyView();
        }
        mPresenter = new UserListPresenter(getContext(), this);
        mPresenter.init(mIsFollower, mUserId != null ? mUserId : "");
        mPresenter.fetchUsers();
        // Makes the next onLoadItems replace the rows instead of appending to them.
        mIsDataReset = true;
    }

    private void setupRecyclerView() {
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mLayoutMgr = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutMgr);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new ProfileUserRecyclerAdapter<>(getContext(), mIsFollower);
        mAdapter.addItems(Collections.<OldUser>emptyList());
        mRecyclerView.setAdapter(mAdapter);
        setRecyclerViewOnScrollListener();
    }

    @Override
    public void onStartLoading() {
        mIsLoading = true;
    }

    @Override
    public void onFinishLoading() {
        mIsLoading = false;
    }

    @Override
    public void onLoadItems(@Nullable List<OldUser> items) {
        // After a reset the whole list is replaced with the new items, even when they are null or
        // empty. Otherwise only a non-empty page is appended.
        if(mIsDataReset) {
            mIsDataReset = false;
            mAdapter.resetItems(items);
        }else{
            if (items != null && items.size() > 0){
                mAdapter.addItems(items);
            }
        }
    }

    @Override
    public void onNoData() {
        EmptyDataInfoDto emptyData = new EmptyDataInfoDto();
        // The follower list gets the no-follower text, and the other list gets the no-follow text.
        emptyData.info = getContext().getString(mIsFollower?R.string.label_profile_no_follower_user:R.string.label_profile_no_follow_user);
        mAdapter.setEmptyDataItems(emptyData);
    }

}
