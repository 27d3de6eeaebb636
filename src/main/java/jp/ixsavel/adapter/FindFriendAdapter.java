/*
 * Builds the single flat list behind a find-friends RecyclerView: SNS connection rows, then a
 * separator and SNS-found users, then a header and recommended users, each later section present
 * only when it has entries. Three section lists hold the data, and integrateItems rebuilds
 * mItemList from them in that fixed order. getItemViewType maps each entry's class to a type code
 * that onCreateViewHolder and onBindViewHolder both switch on. reloadAll resets every section,
 * loadSNSUser and load755UserList each replace one section, and freshCurrentItems updates follow
 * flags in place. A tap on a connection row reports its SNS type to ItemClickListener.
 */
package jp.ixsavel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ixsavel.R;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.SNSOldUser;
import jp.ixsavel.reset.model.entities.view.CommonHeaderDto;
import jp.ixsavel.reset.model.entities.view.CommonSeparatorDto;
import jp.ixsavel.reset.model.entities.view.SNSConnectionInfo;
import jp.ixsavel.view.component.CommonHeaderViewHolder;
import jp.ixsavel.view.component.CommonSeparatorViewHolder;
import jp.ixsavel.view.component.CommonUserViewHolder;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.SNSAccountInfoViewHolder;

public class FindFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ItemClickListener {
        /**
         * Receives SNSConnectionInfo.type of the tapped connection row.
         */
        void clickedOnSNSInfoItem(int snsType);
    }

    /**
     * Returned for out-of-range positions and unrecognized entries; such rows get an
     * EmptyViewHolder from item_empty.
     */
    private static final int TYPE_UNKNOWN_ITEM = -2;
    private static final int TYPE_ITEM_SNS_INFO = 1;
    private static final int TYPE_ITEM_SEPARATOR = 2;
    private static final int TYPE_ITEM_SNS_USER = 3;
    private static final int TYPE_ITEM_755_USER_HEADER = 4;
    private static final int TYPE_ITEM_755_USER = 5;

    private final List<SNSConnectionInfo> mSNSInfoList = new ArrayList<>();
    private final List<SNSOldUser> mSNSUserList = new ArrayList<>();
    private final List<OldUser> m755UserList = new ArrayList<>();
    /**
     * Flattened content in display order, including the separator and header DTOs. It alone backs
     * getItemCount and binding, while the three lists above are the sources it is rebuilt from.
     */
    private final List<Object> mItemList = new ArrayList<>();
    private final Context mContext;
    private ItemClickListener mListener;

    public FindFriendAdapter(Context context, ItemClickListener listener) {
        super();
        mContext = context;
        mListener = listener;
    }

    /**
     * Clears all three sections and fills mItemList with the connection rows directly instead of
     * through integrateItems, so earlier user sections are gone until loaded again.
     */
    public void reloadAll(List<SNSConnectionInfo> snsConnectionInfoList) {
        mSNSInfoList.clear();
        mSNSUserList.clear();
        m755UserList.clear();
        mItemList.clear();
        // A null or empty list leaves the adapter with zero items.
        if (snsConnectionInfoList != null && snsConnectionInfoList.size() > 0) {
            mSNSInfoList.addAll(snsConnectionInfoList);
            mItemList.addAll(mSNSInfoList);
        }
        notifyDataSetChanged();
    }

    public void freshCurrentItems(Map<String, Boolean> followStatusMap) {
        freshCurrentItems(followStatusMap, true);
    }

    /**
     * Sets follow flags on the OldUser entries already in mItemList. A null or empty map returns
     * without notifying, and when notifyDataSetChanged is false the caller must notify.
     */
    public void freshCurrentItems(Map<String, Boolean> followStatusMap, boolean notifyDataSetChanged) {
        if (followStatusMap == null || followStatusMap.size() <= 0) {
            return;
        }

        for (Object obj : mItemList) {
            if (obj instanceof OldUser) {
                OldUser user = (OldUser) obj;
                // Only a user id mapped to true marks the user followed. A null follow flag stays
                // null.
                if (Boolean.TRUE.equals(followStatusMap.get(user.userId)) && user.follow != null && !user.follow) {
                    // Only false turns to true here. For example, with the map {a: true}, user a
                    // with follow false becomes true, while a user mapped to false keeps its flag.
                    user.follow =  true;
                }
            }
        }

        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    public void loadSNSUser(List<SNSOldUser> snsUserList) {
        mSNSUserList.clear();
        // A null or empty list just leaves the section cleared, and integrateItems then drops its
        // separator as well.
        if (snsUserList == null || snsUserList.size() <= 0) {
            // do nothing
        } else {
            mSNSUserList.addAll(snsUserList);
        }
        integrateItems();
    }

    /**
     * Works like loadSNSUser for the recommended section, whose header is then omitted when the
     * list is empty.
     */
    public void load755UserList(List<OldUser> userList) {
        m755UserList.clear();
        if (userList == null || userList.size() <= 0) {
        } else {
            m755UserList.addAll(userList);
        }
        integrateItems();
    }

    /**
     * Rebuilds mItemList from the sections. For example, 2 connection rows, 3 SNS users and no
     * recommended users give connection rows at positions 0-1, the separator at 2 and users at
     * 3-5, so 6 items and no header.
     */
    private void integrateItems() {
        mItemList.clear();
        if (mSNSInfoList.size() > 0) {
            mItemList.addAll(mSNSInfoList);
        }

        if (mSNSUserList.size() > 0) {
            CommonSeparatorDto sep = new CommonSeparatorDto();
            // The separator height is the dp9 dimension converted to pixels; onBindViewHolder
            // applies the same value again instead of reading it from the DTO.
            sep.height = mContext.getResources().getDimensionPixelOffset(R.dimen.dp9);
            mItemList.add(sep);

            mItemList.addAll(mSNSUserList);
        }

        if (m755UserList.size() > 0) {
            CommonHeaderDto header = new CommonHeaderDto();
            // The title stored here is likewise not read on bind; onBindViewHolder sets the same
            // string resource directly.
            header.title = mContext.getString(R.string.label_recommend_user_list_title);
            mItemList.add(header);

            mItemList.addAll(m755UserList);
        }

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_ITEM_SNS_INFO) {
            view = inflater.inflate(R.layout.item_sns_account_info, parent, false);
            holder = new SNSAccountInfoViewHolder(view);
        } else if (viewType == TYPE_ITEM_SEPARATOR) {
            view = inflater.inflate(R.layout.item_commmon_sperator, parent, false);
            holder = new CommonSeparatorViewHolder(view);
        } else if (viewType == TYPE_ITEM_SNS_USER) {
            view = inflater.inflate(R.layout.item_user_list, parent, false);
            // SNS users and recommended users share the item_user_list layout and holder class;
            // they differ only in which setup method binds them.
            holder = new CommonUserViewHolder(view, false, "find-friend");
        } else if (viewType == TYPE_ITEM_755_USER_HEADER) {
            view = inflater.inflate(R.layout.item_common_header, parent, false);
            holder = new CommonHeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM_755_USER) {
            view = inflater.inflate(R.layout.item_user_list, parent, false);
            holder = new CommonUserViewHolder(view, false, "find-friend");
        } else {
            view = inflater.inflate(R.layout.item_empty, parent, false);
            holder = new EmptyViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Each branch also checks the holder class, so a holder of another class is left unbound
        // instead of failing a cast.
        if (viewType == TYPE_ITEM_SNS_INFO) {
            if (holder instanceof SNSAccountInfoViewHolder) {
                setupSNSAccountInfoItem((SNSAccountInfoViewHolder) holder, position);
            }
        } else if (viewType == TYPE_ITEM_SNS_USER) {
            if (holder instanceof CommonUserViewHolder) {
                setupSNSUserInfoItem((CommonUserViewHolder) holder, position);
            }
        } else if (viewType == TYPE_ITEM_755_USER_HEADER) {
            if (holder instanceof CommonHeaderViewHolder) {
                ((CommonHeaderViewHolder)holder).setInfo(mContext.getString(R.string.label_recommend_user_list_title));
            }
        } else if (viewType == TYPE_ITEM_755_USER) {
            if (holder instanceof CommonUserViewHolder) {
                setup755UserInfoItem((CommonUserViewHolder) holder, position);
            }
        } else if (viewType == TYPE_ITEM_SEPARATOR) {
            if (holder instanceof CommonSeparatorViewHolder) {
                ((CommonSeparatorViewHolder)holder).setHeight(mContext.getResources().getDimensionPixelOffset(R.dimen.dp9));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions yield TYPE_UNKNOWN_ITEM instead of throwing.
        if (position < 0 || position >= mItemList.size()) {
            return TYPE_UNKNOWN_ITEM;
        }

        Object obj = mItemList.get(position);
        // Checks run in order, and the first matching class decides the type.
        if (obj instanceof SNSConnectionInfo) {
            return TYPE_ITEM_SNS_INFO;
        } else if (obj instanceof CommonSeparatorDto) {
            return TYPE_ITEM_SEPARATOR;
        } else if (obj instanceof SNSOldUser) {
            return TYPE_ITEM_SNS_USER;
        } else if (obj instanceof CommonHeaderDto) {
            return TYPE_ITEM_755_USER_HEADER;
        } else if (obj instanceof OldUser) {
            return TYPE_ITEM_755_USER;
        }

        return TYPE_UNKNOWN_ITEM;
    }

    private void setupSNSAccountInfoItem(SNSAccountInfoViewHolder holder, int position) {
        if (position < 0 || position >= mItemList.size()) {
            return;
        }
        final Object obj = mItemList.get(position);
        if (obj instanceof SNSConnectionInfo) {
            SNSConnectionInfo snsConnectionInfo = (SNSConnectionInfo)obj;
            holder.setHolderView(snsConnectionInfo);
            // Connected accounts are not clickable, except for type 3
            if (snsConnectionInfo.hasConnected && snsConnectionInfo.type != SNSConnectionInfo.SNS_TYPE_PHONE_BOOK) {
                // The listener is cleared explicitly because a recycled holder would otherwise
                // keep the click handler set for an earlier row.
                holder.itemView.setOnClickListener(null);
                holder.itemView.setClickable(false);
            } else {
                holder.itemView.setClickable(true);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // Reports the type of the entry captured when this row was bound.
                            mListener.clickedOnSNSInfoItem(((SNSConnectionInfo)obj).type);
                        }
                    }
                });
            }
        }
    }

    /**
     * Like the other setup methods, returns silently when the position is out of range or the
     * entry has another class.
     */
    private void setupSNSUserInfoItem(CommonUserViewHolder holder, int position) {
        if (position < 0 || position >= mItemList.size()) {
            return;
        }
        Object obj = mItemList.get(position);
        if (obj instanceof SNSOldUser) {
            holder.setSNSHolderView((SNSOldUser) obj);
        }
    }

    private void setup755UserInfoItem(CommonUserViewHolder holder, int position) {
        if (position < 0 || position >= mItemList.size()) {
            return;
        }
        Object obj = mItemList.get(position);
        if (obj instanceof OldUser) {
            holder.setHolderView((OldUser) obj);
        }
    }
}
