/*
 * Backs a profile list whose position 0 is always a header and whose other rows mirror mItemList,
 * shifted by one. Callers pass main, owner and group talks through the add methods, and each of
 * them calls integrateItems to rebuild mItemList in a fixed order and request a full refresh.
 * setEmptyDataInfo and clearAll instead replace the rows with an empty-state or blank layout.
 * getItemViewType maps each row to a type constant by the class of its entry, and
 * onCreateViewHolder and onBindViewHolder inflate and fill a holder for each constant. A trailing
 * dummy row pads short content so the list fills the screen below the profile header.
 */
package jp.ixsavel.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.reset.model.entities.view.EmptyDataInfoDto;
import jp.ixsavel.utils.ProfileUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.talk.TalkEditActivity;
import jp.ixsavel.view.component.CommonRecyclerDummyViewHolder;
import jp.ixsavel.view.component.EmptyDataInfoViewHolder;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.ProfileRecyclerHeaderViewHolder;
import jp.ixsavel.view.component.ProfileTalkViewHolder;
import jp.ixsavel.view.component.ReadMoreViewHolder;

/**
 * Adapter of profile talk recycler view.
 */
public class ProfileTalkRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type constants. onCreateViewHolder has no branch for TYPE_ITEM_LOADING or
     * TYPE_UNKNOWN_ITEM, so both get the empty fallback holder.
     */
    private static final int TYPE_UNKNOWN_ITEM = -2;
    private static final int TYPE_DUMMY = -1;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM_MAIN_OWNER_TALK = 1;
    private static final int TYPE_ITEM_TALK_CREATE = 2;
    private static final int TYPE_ITEM_MEMBER_TALK_HEADER = 4;
    private static final int TYPE_ITEM_MEMBER_TALK = 3;
    private static final int TYPE_ITEM_MORE_TALKS = 5;
    private static final int TYPE_ITEM_LOADING = 6;
    private static final int TYPE_EMPTY_DATA_INFO_ITEM = 7;
    private final Context mContext;
    private ItemClickListener mListener;
    /**
     * Expected totals, together with mMainTalkCount. While mMainOwnerTalkList holds fewer than
     * mOwnerTalkCount + mMainTalkCount talks, a MoreTalksItem row follows the talks and the height
     * estimate allows for it.
     */
    private int mOwnerTalkCount;
    /**
     * Padding height in pixels, set by the calculate methods. mHasDummyItem is true only when this
     * value is positive.
     */
    private int mDummyItemHeight = 0;
    private boolean mHasDummyItem = false;
    /**
     * When true, the rows include a TalkCreateItem and the padding estimates subtract the create
     * cell height.
     */
    private boolean mMine = false;
    private int mLastPosition;
    private int mMainTalkCount = 0;
    /**
     * Row model holding NGGTalk, EmptyDataInfoDto or the marker classes below. Adapter position p
     * shows mItemList.get(p - 1).
     */
    private List<Object> mItemList = new ArrayList<>();
    /**
     * The main talk sits at index 0, followed by owner talks in arrival order. getItemViewType
     * relies on these talks taking the first indices of mItemList.
     */
    private List<NGGTalk> mMainOwnerTalkList = new ArrayList<>();
    private List<NGGTalk> mGroupTalkList = new ArrayList<>();

    public ProfileTalkRecyclerAdapter(@NonNull Context context, ItemClickListener listener,
            boolean mine) {
        super();
        mMine = mine;
        mContext = context;
        mListener = listener;
        mLastPosition = -1;
    }

    /**
     * Drops every talk but keeps mOwnerTalkCount and mMainTalkCount. Only the header remains, plus
     * a dummy row if the screen has room.
     */
    public void clearAll() {
        if (mMainOwnerTalkList != null) {
            mMainOwnerTalkList.clear();
        }
        if (mGroupTalkList != null) {
            mGroupTalkList.clear();
        }
        if (mItemList != null) {
            mItemList.clear();
        }
        calculateDummyItemHeightForDataClear();
        if (mHasDummyItem) {
            mItemList.add(new DummyItem());
        }
        notifyDataSetChanged();
    }

    /**
     * A null talk zeroes the expected main count without touching the stored talks, then rebuilds
     * the rows.
     */
    public void addMainTalk(final NGGTalk talk, int maxNumOfMainTalks) {
        if (talk == null) {
            mMainTalkCount = 0;
            integrateItems();
            return;
        }
        // Both branches leave the new talk at index 0, ahead of any owner talks that arrived
        // earlier, because add on an empty list also lands at index 0.
        if (mMainOwnerTalkList.size() > 0) {
            mMainOwnerTalkList.add(0, talk);
        } else {
            mMainOwnerTalkList.add(talk);
        }
        mMainTalkCount = maxNumOfMainTalks;
        integrateItems();
    }

    /**
     * Appends owner talks. Null or empty input changes nothing, not even the expected count.
     */
    public void addOwnerTalks(List<NGGTalk> talks, int maxNumOfOwnerTalks) {
        if (talks != null && talks.size() > 0) {
            mMainOwnerTalkList.addAll(talks);
            mOwnerTalkCount = maxNumOfOwnerTalks;
            integrateItems();
        }
    }

    /**
     * Appends group talks and rebuilds the rows. Null or empty input is ignored.
     */
    public void addGroupTalks(final List<NGGTalk> talkList) {
        if (talkList == null || talkList.size() <= 0) {
            return;
        }
        mGroupTalkList.addAll(talkList);
        integrateItems();
    }

    /**
     * Replaces the rows with the empty-state layout but keeps the talk lists, so the next add call
     * rebuilds from them and leaves this state.
     */
    public void setEmptyDataInfo(EmptyDataInfoDto infoDto) {
        mItemList.clear();
        if (mMine) {
            mItemList.add(new TalkCreateItem());
        }
        mItemList.add(infoDto);
        calculateDummyItemHeightForEmptyData();
        if (mHasDummyItem) {
            mItemList.add(new DummyItem());
        }
        notifyDataSetChanged();
    }

    /**
     * Rows go in this order: main and owner talks; MoreTalksItem when fewer are held than
     * expected; TalkCreateItem when mine; MemberTalkHeader plus group talks when any exist;
     * DummyItem when padding is positive. For example, 4 held talks with expected counts 1 + 10,
     * mine, and no group talks give four talks, more, create, and possibly a dummy row.
     */
    private void integrateItems() {
        mItemList.clear();
        if (mMainOwnerTalkList.size() < mOwnerTalkCount + mMainTalkCount) {
            mItemList.addAll(mMainOwnerTalkList);
            mItemList.add(new MoreTalksItem());
        } else {
            mItemList.addAll(mMainOwnerTalkList);
        }
        if (mMine) {
            mItemList.add(new TalkCreateItem());
        }
        if (mGroupTalkList.size() > 0) {
            mItemList.add(new MemberTalkHeader());
            mItemList.addAll(mGroupTalkList);
        }
        // The padding depends on the rows just added, so it is computed after them and before the
        // dummy row is appended.
        calculateDummyItemHeight();
        if (mHasDummyItem) {
            mItemList.add(new DummyItem());
        }
        notifyDataSetChanged();
    }

    /**
     * Free height below the header when only the info row is shown, plus the create cell when
     * mine. For example, screen 1920 minus info 600, header 700 and create 200 leaves 420, so a
     * dummy row is added.
     */
    private void calculateDummyItemHeightForEmptyData() {
        mDummyItemHeight =
                ViewUtil.getScreenHeight() - mContext.getResources()
                        .getDimensionPixelSize(R.dimen.empty_data_info_item_height)
                        - ProfileUtil.getProfileHeaderHeight(mContext);
        if (mMine) {
            mDummyItemHeight -= ProfileUtil.getTalkCreateCellHeight(mContext);
        }
        if (mDummyItemHeight > 0) {
            mHasDummyItem = true;
        } else {
            mHasDummyItem = false;
        }
    }

    /**
     * After clearAll only the header remains, so the padding is the screen height minus the header
     * height.
     */
    private void calculateDummyItemHeightForDataClear() {
        mDummyItemHeight =
                ViewUtil.getScreenHeight() - ProfileUtil.getProfileHeaderHeight(mContext);
        if (mDummyItemHeight > 0) {
            mHasDummyItem = true;
        } else {
            mHasDummyItem = false;
        }
    }

    /**
     * Estimates the content height with ProfileUtil. It adds owner talks (passing list size minus
     * one and whether a more row shows), the main talk height, the create cell when mine, and
     * group talks by count.
     */
    private void calculateDummyItemHeight() {
        int mineValue = 0;
        if (mMine) {
            mineValue = ProfileUtil.getTalkCreateCellHeight(mContext);
        }
        int dummyHeight = ProfileUtil.getOwnerTalksHeight(mContext, mMainOwnerTalkList.size() - 1,
                mMainOwnerTalkList.size() < mOwnerTalkCount + mMainTalkCount)
                + +ProfileUtil.getMainTalkHeight(mContext)
                + mineValue
                + ProfileUtil.getGroupTalksHeight(mContext, mGroupTalkList.size());
        // The padding is whatever the content and header leave of the screen height. For example,
        // screen 1920, content 900 and header 600 give 420. A zero or negative result means no
        // dummy row.
        dummyHeight = ViewUtil.getScreenHeight() - dummyHeight
                - ProfileUtil.getProfileHeaderHeight(mContext);
        mDummyItemHeight = dummyHeight;
        if (mDummyItemHeight > 0) {
            mHasDummyItem = true;
        } else {
            mHasDummyItem = false;
        }
    }

    /**
     * Inflates one layout per type. A dummy holder gets the current height here and again on bind,
     * because the height can change between rebuilds.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_HEADER) {
            View view =
                    LayoutInflater.from(context).inflate(R.layout.view_profile_recycler_header,
                            parent, false);
            holder = new ProfileRecyclerHeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM_MAIN_OWNER_TALK) {
            View view =
                    LayoutInflater.from(context).inflate(R.layout.item_profile_talk, parent, false);
            holder = new ProfileTalkViewHolder(view);
        } else if (viewType == TYPE_ITEM_TALK_CREATE) {
            View view =
                    LayoutInflater.from(context).inflate(R.layout.item_profile_talk_create, parent,
                            false);
            holder = new TalkCreateViewHolder(view);
        } else if (viewType == TYPE_ITEM_MEMBER_TALK_HEADER) {
            View view =
                    LayoutInflater.from(context)
                            .inflate(R.layout.item_profile_group_talk_header, parent, false);
            holder = new MemberTalkHeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM_MEMBER_TALK) {
            View view =
                    LayoutInflater.from(context)
                            .inflate(R.layout.item_profile_group_talk, parent, false);
            holder = new ProfileTalkViewHolder(view);
        } else if (viewType == TYPE_DUMMY) {
            View view =
                    LayoutInflater.from(context)
                            .inflate(R.layout.view_profile_recycler_bottom, parent, false);
            holder = new CommonRecyclerDummyViewHolder(view, mDummyItemHeight);
        } else if (viewType == TYPE_ITEM_MORE_TALKS) {
            holder =
                    new ReadMoreViewHolder(
                            LayoutInflater.from(context).inflate(R.layout.item_read_more, parent,
                                    false));
        } else if (viewType == TYPE_EMPTY_DATA_INFO_ITEM) {
            View view =
                    LayoutInflater.from(context)
                            .inflate(R.layout.item_empty_data, parent, false);
            holder = new EmptyDataInfoViewHolder(view);
        } else { //Default : 未定義Cellはエラーになるのを防ぐため、空Viewを生成しとく
            holder =
                    new EmptyViewHolder(
                            LayoutInflater.from(context).inflate(R.layout.item_empty, parent,
                                    false));
        }
        return holder;
    }

    /**
     * The header at position 0 is not bound, and every other row reads mItemList at position - 1.
     * Talk-create and member-header rows need no data, so their branches are empty.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (position > 0) {
            int viewType = getItemViewType(position);
            if (viewType == TYPE_ITEM_MAIN_OWNER_TALK) {
                if (holder instanceof ProfileTalkViewHolder) {
                    setupMainOwnerTalkCell((ProfileTalkViewHolder) holder, position);
                }
            } else if (viewType == TYPE_ITEM_TALK_CREATE) {
            } else if (viewType == TYPE_ITEM_MEMBER_TALK_HEADER) {
            } else if (viewType == TYPE_ITEM_MEMBER_TALK) {
                if (holder instanceof ProfileTalkViewHolder) {
                    setupGroupTalkCell((ProfileTalkViewHolder) holder, position);
                }
            } else if (viewType == TYPE_ITEM_MORE_TALKS) {
                // The listener receives the adapter position captured when this row was bound.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.clickedOnMoreTalks(position);
                        }
                    }
                });
            } else if (viewType == TYPE_ITEM_LOADING) {
            } else if (viewType == TYPE_DUMMY) {
                // The height is set again because a recycled dummy holder may have been created
                // with an earlier height.
                if (holder instanceof CommonRecyclerDummyViewHolder) {
                    ((CommonRecyclerDummyViewHolder) holder).setViewHeight(mDummyItemHeight);
                }
            } else if (viewType == TYPE_EMPTY_DATA_INFO_ITEM) {
                if (holder instanceof EmptyDataInfoViewHolder) {
                    EmptyDataInfoViewHolder viewHolder = (EmptyDataInfoViewHolder) holder;
                    Object itemObject = mItemList.get(position - 1);
                    if (itemObject instanceof EmptyDataInfoDto) {
                        EmptyDataInfoDto emptyDataInfoDto = (EmptyDataInfoDto) itemObject;
                        viewHolder.setInfo(emptyDataInfoDto.info);
                    }
                }
            }

        }

        mLastPosition = position;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Any animation running on the talk container is cleared when the cell leaves the window.
        if (holder instanceof ProfileTalkViewHolder) {
            ((ProfileTalkViewHolder) holder).mContainerView.clearAnimation();
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header, which mItemList does not store.
        return mItemList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = TYPE_HEADER;
        if (position == 0) {
            viewType = TYPE_HEADER;
            return viewType;
        }
        // Shifts past the header so the position indexes mItemList.
        position -= 1;
        // NGGTalk entries inside the first mMainOwnerTalkList.size() indices are main or owner
        // talks. Later NGGTalk entries are group talks, which always follow a MemberTalkHeader.
        // The instanceof check matters after setEmptyDataInfo, when those indices hold other rows
        // while the talk list is unchanged.
        if (position < mMainOwnerTalkList.size()) {
            if (mItemList.get(position) instanceof NGGTalk) {
                return TYPE_ITEM_MAIN_OWNER_TALK;
            }
        }
        if (mItemList.get(position) instanceof TalkCreateItem) {
            viewType = TYPE_ITEM_TALK_CREATE;
        } else if (mItemList.get(position) instanceof MoreTalksItem) {
            viewType = TYPE_ITEM_MORE_TALKS;
        } else if (mItemList.get(position) instanceof LoadingItem) {
            viewType = TYPE_ITEM_LOADING;
        } else if (mItemList.get(position) instanceof MemberTalkHeader) {
            viewType = TYPE_ITEM_MEMBER_TALK_HEADER;
        } else if (mItemList.get(position) instanceof NGGTalk) {
            viewType = TYPE_ITEM_MEMBER_TALK;
        } else if (mItemList.get(position) instanceof DummyItem) {
            viewType = TYPE_DUMMY;
        } else if (mItemList.get(position) instanceof EmptyDataInfoDto) {
            viewType = TYPE_EMPTY_DATA_INFO_ITEM;
        } else {
            viewType = TYPE_UNKNOWN_ITEM;
        }
        return viewType;
    }

    /**
     * Both setup methods take the same holder type. The caller picks the main-owner or group
     * presentation by which one it calls.
     */
    private void setupMainOwnerTalkCell(ProfileTalkViewHolder holder, int position) {
        Object itemObject = mItemList.get(position - 1);
        if (itemObject instanceof NGGTalk) {
            NGGTalk talk = (NGGTalk) itemObject;
            holder.setMainOwnerTalk(talk);
        }
    }

    private void setupGroupTalkCell(ProfileTalkViewHolder holder, int position) {
        Object itemObject = mItemList.get(position - 1);
        if (itemObject instanceof NGGTalk) {
            NGGTalk talk = (NGGTalk) itemObject;
            holder.setGroupTalk(talk);
        }
    }

    /**
     * Receives clicks on the more-talks row.
     */
    public interface ItemClickListener {
        void clickedOnMoreTalks(int position);
    }

    /**
     * Marker classes carry no data. getItemViewType tells them apart only by their class.
     */
    private static class MoreTalksItem {

    }

    private static class LoadingItem {

    }

    /**
     * Dummy item model class.
     */
    private static class DummyItem {

    }

    private static class MemberTalkHeader {
    }

    private static class TalkCreateItem {

    }

    /**
     * Tapping anywhere on the create row opens TalkEditActivity with the view's context.
     */
    private static class TalkCreateViewHolder extends RecyclerView.ViewHolder {
        public TalkCreateViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    TalkEditActivity.launchActivity(context, null, true);
                }
            });
        }
    }

    private static class MemberTalkHeaderViewHolder extends RecyclerView.ViewHolder {

        public MemberTalkHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
