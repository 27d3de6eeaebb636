/*
 * Lays out a talk's members as fixed rows: an owner header at 0, the owner at 1, a member header
 * showing the member count at 2, and members from 3 on. setMember stores the owner and list and
 * redraws. getItemViewType picks a header or user row by position, and onBindViewHolder fills
 * headers with titles and user rows through bindUser.
 */
package jp.ixsavel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.view.component.CommonUserViewHolder;
import jp.ixsavel.view.component.TalkMemberListHeaderViewHolder;

public class TalkMemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * First member row; a member row maps to list index position - 3.
     */
    private static final int MEMBER_START_POSITION = 3;
    private static final int TYPE_OWNER_HEADER = 0;
    private static final int TYPE_MEMBER_HEADER = 1;
    private static final int TYPE_MEMBER_VIEW = 2;
    private static final int HEADER_COUNT = 2;
    /**
     * 3 - 2 = 1, the row right after the owner header.
     */
    private static final int OWNER_POSITION = MEMBER_START_POSITION - HEADER_COUNT;

    private List<NGGUser> mMemberList;

    private NGGUser mOwner;

    private Context mContext;

    public TalkMemberListAdapter(Context context) {
        mContext = context;
    }

    public void setMember(NGGUser owner, List<NGGUser> memberList) {
        mOwner = owner;
        // The list is kept by reference, not copied, and getItemCount reads its size, so a
        // non-null list must be set before the count is requested.
        mMemberList = memberList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_OWNER_HEADER || viewType == TYPE_MEMBER_HEADER) {
            return new TalkMemberListHeaderViewHolder(inflater.inflate(R.layout.item_talk_member_list_header, parent, false));
        }
        return new CommonUserViewHolder(inflater.inflate(R.layout.item_user_list, parent, false), true, "");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_OWNER_HEADER) {
            ((TalkMemberListHeaderViewHolder)holder).setTitle(mContext.getResources().getString(R.string.label_common_owner));
        } else if (type == TYPE_MEMBER_HEADER) {
            ((TalkMemberListHeaderViewHolder)holder).setTitle(mContext.getResources().getString(R.string.label_talk_member_list_count_header, mMemberList.size()));
        } else {
            bindUser((CommonUserViewHolder)holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // With members there are 3 extra rows; with none, only the owner header and the owner
        // show. For example, 4 members give 7 rows and 0 members give 2.
        return mMemberList.size() > 0 ? mMemberList.size() + MEMBER_START_POSITION : mMemberList.size() + HEADER_COUNT;
    }

    private void bindUser(CommonUserViewHolder holder, int position) {
        // Skips negative positions and positions more than one past the last member row.
        if (position < 0 || mMemberList.size() < position - MEMBER_START_POSITION) {
            return;
        }
        if (position == OWNER_POSITION) {
            holder.setHolderView(mOwner);
        } else if (position >= MEMBER_START_POSITION) {
            // Position 5, for example, binds member index 2.
            holder.setHolderView(mMemberList.get(position - MEMBER_START_POSITION));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_OWNER_HEADER;
        } else if (position == 2) {
            return TYPE_MEMBER_HEADER;
        }
        return TYPE_MEMBER_VIEW;
    }

}
