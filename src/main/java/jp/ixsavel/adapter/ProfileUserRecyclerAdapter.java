/*
 * Shows profile users as a header row, one row per user and an optional bottom dummy row. In the
 * empty state it shows a header, an info row and an optional dummy row instead. resetItems,
 * addItems and setEmptyDataItems each update the state, recompute the dummy height through
 * ProfileUtil, and request a full refresh. getItemCount and getItemViewType derive the row layout
 * from mHasEmptyData, the user count and mHasDummyCell, and onBindViewHolder fills each holder by
 * its class.
 */
package jp.ixsavel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.reset.model.entities.view.EmptyDataInfoDto;
import jp.ixsavel.utils.ProfileUtil;
import jp.ixsavel.view.component.CommonRecyclerDummyViewHolder;
import jp.ixsavel.view.component.EmptyDataInfoViewHolder;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.ProfileRecyclerHeaderViewHolder;
import jp.ixsavel.view.component.ProfileUserViewHolder;

/**
 * Adapters of profile recycler views.
 */
public class ProfileUserRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_UNKNOWN_ITEM = -2;
    private static final int TYPE_DUMMY = -1;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY_DATA_INFO_ITEM = 2;
    private final Context mContext;
    private int mDummyViewHeight = 0;
    /**
     * The empty state takes priority over the user list when rows are counted and typed. It is
     * cleared only when a reset or add leaves at least one user.
     */
    private boolean mHasEmptyData = false;
    private boolean mHasDummyCell = false;
    private boolean mIsFollower = false;
    private List<OldUser> mItemList = new ArrayList<>();
    private EmptyDataInfoDto mEmptyDataInfoDto;


    public ProfileUserRecyclerAdapter(Context context, boolean isFollower) {
        mContext = context;
        mIsFollower = isFollower;
    }

    /**
     * Replaces the users, and null gives an empty list. An empty result leaves mHasEmptyData
     * unchanged, so an empty state already shown stays.
     */
    public void resetItems(List<OldUser> items) {
        mItemList.clear();
        if (items != null) {
            mItemList.addAll(items);
        }
        // The dummy cell covers the height left for this many users. Only a positive height adds
        // the cell.
        mDummyViewHeight = ProfileUtil.getUserDummyCellHeight(mContext, mItemList.size(), false);
        mHasDummyCell = (mDummyViewHeight > 0) ? true : false;
        if (mItemList != null && mItemList.size() > 0) {
            mHasEmptyData = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Appends users. Null input is ignored, but an empty list still recomputes the padding and
     * refreshes.
     */
    public void addItems(List<OldUser> items) {
        if (items == null) {
            return;
        }
        mItemList.addAll(items);
        mDummyViewHeight = ProfileUtil.getUserDummyCellHeight(mContext, mItemList.size(), false);
        mHasDummyCell = (mDummyViewHeight > 0) ? true : false;
        if (mItemList != null && mItemList.size() > 0) {
            mHasEmptyData = false;
        }
        notifyDataSetChanged();
    }

    public void setEmptyDataItems(EmptyDataInfoDto emptyDataInfoDto) {
        // The same instance is ignored while the empty state is shown so a repeated call does not rebind the list.
        if (mEmptyDataInfoDto == emptyDataInfoDto && mHasEmptyData)
            return;
        mEmptyDataInfoDto = emptyDataInfoDto;
        mHasEmptyData = true;
        // The padding for the empty state is computed with zero users and the empty flag set.
        mDummyViewHeight = ProfileUtil.getUserDummyCellHeight(mContext, 0, true);
        mHasDummyCell = (mDummyViewHeight > 0) ? true : false;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            View view =
                    inflater.inflate(R.layout.view_profile_recycler_header, parent, false);
            holder = new ProfileRecyclerHeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view =
                    inflater.inflate(R.layout.item_profile_user_list, parent, false);
            holder = new ProfileUserViewHolder(view, mIsFollower);
        } else if (viewType == TYPE_DUMMY) {
            View view =
                    inflater.inflate(R.layout.view_profile_recycler_bottom, parent, false);
            holder = new CommonRecyclerDummyViewHolder(view, mDummyViewHeight);
        } else if (viewType == TYPE_EMPTY_DATA_INFO_ITEM) {
            View view =
                    inflater.inflate(R.layout.item_empty_data, parent, false);
            holder = new EmptyDataInfoViewHolder(view);
        } else { //Default : 未定義Cellはエラーになるのを防ぐため、空Viewを生成しとく
            holder =
                    new EmptyViewHolder(
                            inflater.inflate(R.layout.item_empty, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (position > 0) { //0 : Header
            // The binding is chosen by holder class rather than by view type.
            if (holder instanceof ProfileUserViewHolder) {
                setupUserCell((ProfileUserViewHolder) holder, position);
            } else if (holder instanceof CommonRecyclerDummyViewHolder) {
                ((CommonRecyclerDummyViewHolder) holder).setViewHeight(mDummyViewHeight);
            } else if (holder instanceof EmptyDataInfoViewHolder) {
                ((EmptyDataInfoViewHolder) holder).setInfo(mEmptyDataInfoDto.info);
            }
        }

    }

    /**
     * The empty state gives a header and an info row, plus the dummy row: 2 or 3 rows. Otherwise
     * the count is 1 + users, plus 1 for the dummy. For example, 5 users with a dummy give 7 rows.
     */
    @Override
    public int getItemCount() {
        int count = 1;
        if (mHasEmptyData) {
            return mHasDummyCell ? 3 : 2;
        }
        if (mItemList != null) {
            count += mItemList.size();
        }
        if (mHasDummyCell) {
            count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = TYPE_UNKNOWN_ITEM;
        if (mHasEmptyData) {
            if (position == 0) {
                viewType = TYPE_HEADER;
            } else if (position == 1) {
                viewType = TYPE_EMPTY_DATA_INFO_ITEM;
            } else if (position == 2) {
                viewType = TYPE_DUMMY;
            }
            return viewType;
        }
        // Position size + 1 exists only when a dummy row is counted. For example, 5 users put the
        // dummy row at position 6.
        if (position == mItemList.size() + 1) {
            viewType = mHasDummyCell ? TYPE_DUMMY : TYPE_ITEM;
        } else if (position == 0) {
            viewType = TYPE_HEADER;
        } else { // position > 0
            viewType = TYPE_ITEM;
        }
        return viewType;
    }

    /**
     * Converts the adapter position to a list index past the header. An index outside the list
     * binds nothing.
     */
    private void setupUserCell(ProfileUserViewHolder holder, int position) {
        int dataPosition = position - 1;
        if (dataPosition < mItemList.size()) {
            holder.bind(mItemList.get(dataPosition));
        }
    }
}
