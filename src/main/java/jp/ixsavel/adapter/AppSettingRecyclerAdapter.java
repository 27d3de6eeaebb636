/*
 * Lists app settings as a mix of account info rows, action rows with an optional switch, headers
 * and separators. Each item's class picks its view type in getItemViewType, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder hands the item to the matching holder. The
 * holder shows the item and forwards taps and switch changes to the ItemClickListener. Action
 * items are edited in place: a switch change writes the new value back into its item, and
 * updateDmSetting rewrites the DM item and rebinds every row.
 */
package jp.ixsavel.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.entities.view.AppSettingActionDto;
import jp.ixsavel.reset.model.entities.view.AppSettingInfoDto;
import jp.ixsavel.reset.model.entities.view.CommonHeaderDto;
import jp.ixsavel.reset.model.entities.view.CommonSeparatorDto;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.AppSettingActivity;
import jp.ixsavel.view.component.CommonHeaderViewHolder;
import jp.ixsavel.view.component.CommonSeparatorViewHolder;
import jp.ixsavel.view.component.EmptyViewHolder;

public class AppSettingRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks for row taps and switch flips; the holders skip every call while the listener is
     * null.
     */
    public interface ItemClickListener {
        void clickedOnInfoItem(AppSettingInfoDto item);
        void clickedOnActionItem(AppSettingActionDto item);
        void clickedOnActionItemSwitch(AppSettingActionDto item, boolean newSwitchValue);
    }

    /**
     * Returned for positions outside the list and for items of any other class; it falls to the
     * default branch of onCreateViewHolder and gets an empty row.
     */
    private static final int TYPE_UNKNOWN_ITEM = -2;
    private static final int TYPE_ITEM_ACCOUNT_INFO = 1;
    private static final int TYPE_ITEM_SEPARATOR = 2;
    private static final int TYPE_ITEM_ACTION = 3;
    private static final int TYPE_ITEM_HEADER = 4;

    /**
     * Holds items of several classes; the class of each entry decides its row type.
     */
    private final List<Object> mItemList = new ArrayList<>();
    private ItemClickListener mListener;

    public AppSettingRecyclerAdapter(ItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Sets the switch of the first action item whose type is TYPE_DM_ACTION and stops there, then
     * rebinds all rows. On rebind, setChecked gets the value already stored in the item, so the
     * switch listener returns early and no callback fires for this change.
     */
    public void updateDmSetting(boolean change) {
        for (Object obj : mItemList) {
            if (obj instanceof AppSettingActionDto) {
                AppSettingActionDto item = (AppSettingActionDto) obj;
                // 17: DM notification setting
                if (item.type == AppSettingActivity.TYPE_DM_ACTION) {
                    item.switchValue = change;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void addAll(List<Object> items) {
        // A null or empty list is ignored and the old items stay, so this method cannot clear the
        // adapter.
        if (items == null || items.size() <= 0) {
            return;
        }

        // Otherwise the previous items are replaced, not appended to.
        mItemList.clear();
        mItemList.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Each view type maps to one layout and holder; unknown types, including
        // TYPE_UNKNOWN_ITEM, get an empty row so binding still has a holder.
        switch (viewType) {
            case TYPE_ITEM_ACCOUNT_INFO :
                return new AppSettingInfoViewHolder(layoutInflater.inflate(R.layout.item_app_setting_info, parent, false));
            case TYPE_ITEM_SEPARATOR :
                return new CommonSeparatorViewHolder(layoutInflater.inflate(R.layout.item_commmon_sperator, parent, false));
            case TYPE_ITEM_ACTION :
                return new AppSettingActionViewHolder(layoutInflater.inflate(R.layout.item_app_setting_action, parent, false));
            case TYPE_ITEM_HEADER :
                return new CommonHeaderViewHolder(layoutInflater.inflate(R.layout.item_common_header, parent, false));
            default:
                return new EmptyViewHolder(layoutInflater.inflate(R.layout.item_empty, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type and the holder class must both agree before a cast, so a holder of the
        // wrong kind is left unbound instead of throwing.
        final int type = getItemViewType(position);
        if (type == TYPE_ITEM_ACCOUNT_INFO && holder instanceof AppSettingInfoViewHolder) {
            setupInfoItem((AppSettingInfoViewHolder) holder, position);
        } else if (type == TYPE_ITEM_ACTION && holder instanceof AppSettingActionViewHolder) {
            setupActionItem((AppSettingActionViewHolder) holder, position);
        } else if (type == TYPE_ITEM_HEADER && holder instanceof CommonHeaderViewHolder) {
            final CommonHeaderViewHolder headerViewHolder = (CommonHeaderViewHolder) holder;
            // Header and separator rows are bound inline; a position outside the list leaves the
            // holder as it was.
            if (position < 0 || position >= mItemList.size()) {
                return;
            }

            final Object tempObj = mItemList.get(position);
            if (tempObj instanceof CommonHeaderDto) {
                final CommonHeaderDto item = (CommonHeaderDto) tempObj;
                headerViewHolder.setInfo(item.title);
            }
        } else if (type == TYPE_ITEM_SEPARATOR && holder instanceof CommonSeparatorViewHolder) {
            final CommonSeparatorViewHolder separatorViewHolder = (CommonSeparatorViewHolder) holder;
            if (position < 0 || position >= mItemList.size()) {
                return;
            }

            final Object tempObj = mItemList.get(position);
            if (tempObj instanceof CommonSeparatorDto) {
                final CommonSeparatorDto item = (CommonSeparatorDto) tempObj;
                separatorViewHolder.setHeight(item.height);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions map to TYPE_UNKNOWN_ITEM instead of throwing.
        if (position < 0 || position >= mItemList.size()) {
            return TYPE_UNKNOWN_ITEM;
        }

        // The class checks run in this order and the first match wins, so an item that is an
        // instance of several of these types is shown as the earliest one.
        final Object obj = mItemList.get(position);
        if (obj instanceof AppSettingInfoDto) {
            return TYPE_ITEM_ACCOUNT_INFO;
        }
        if (obj instanceof CommonSeparatorDto) {
            return TYPE_ITEM_SEPARATOR;
        }
        if (obj instanceof AppSettingActionDto) {
            return TYPE_ITEM_ACTION;
        }
        if (obj instanceof CommonHeaderDto) {
            return TYPE_ITEM_HEADER;
        }
        return TYPE_UNKNOWN_ITEM;
    }

    /**
     * Binds only when the entry at the position is an AppSettingInfoDto; otherwise the holder
     * keeps its earlier content.
     */
    private void setupInfoItem(AppSettingInfoViewHolder viewHolder, int position) {
        if (position < 0 || position >= mItemList.size()) {
            return;
        }

        final Object tempObj = mItemList.get(position);
        if (tempObj instanceof AppSettingInfoDto) {
            final AppSettingInfoDto item = (AppSettingInfoDto) tempObj;
            viewHolder.setInfo(item);
        }
    }

    private void setupActionItem(AppSettingActionViewHolder viewHolder, int position) {
        if (position < 0 || position >= mItemList.size()) {
            return;
        }

        final Object tempObj = mItemList.get(position);
        if (tempObj instanceof AppSettingActionDto) {
            final AppSettingActionDto item = (AppSettingActionDto) tempObj;
            viewHolder.setInfo(item);
        }
    }

    public class AppSettingInfoViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTitleTextView;
        private final TextView mDetailTextView;
        private final View mContainerView;
        private AppSettingInfoDto mAppSettingInfoDto;

        public AppSettingInfoViewHolder(View itemView) {
            super(itemView);

            mTitleTextView = (TextView) itemView.findViewById(R.id.app_setting_info_title);
            mDetailTextView = (TextView) itemView.findViewById(R.id.app_setting_info_detail);
            mContainerView = itemView.findViewById(R.id.app_setting_info_container_view);
        }

        public void setInfo(AppSettingInfoDto item) {
            if (item == null) {
                return;
            }

            mAppSettingInfoDto = item;
            mTitleTextView.setText(item.title);
            mDetailTextView.setText(item.detail);

            // A non-clickable item sets the click listener to null, which also removes a listener
            // left on this recycled holder by an earlier clickable item.
            mContainerView.setClickable(item.clickable);
            itemView.setOnClickListener(item.clickable ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.clickedOnInfoItem(mAppSettingInfoDto);
                    }
                }
            } : null);
        }

        /**
         * -1 until setInfo has run with a non-null item, otherwise the bound item's type.
         */
        public int getType() {
            return mAppSettingInfoDto == null ? -1 : mAppSettingInfoDto.type;
        }
    }

    public class AppSettingActionViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTitleTextView;
        private final SwitchCompat mActionSwitch;
        private final View mContainerView;
        private AppSettingActionDto mAppSettingActionDto;

        public AppSettingActionViewHolder(View itemView) {
            super(itemView);

            mTitleTextView = (TextView) itemView.findViewById(R.id.app_setting_action_title);
            mActionSwitch = (SwitchCompat) itemView.findViewById(R.id.app_setting_action_switch);
            // The switch listener is set once per holder and reads whichever item is bound at the
            // time. Equal values return early, which drops the setChecked calls made during
            // binding. The callback runs before switchValue is updated, so the listener sees the
            // old value in the item and the new one in newSwitchValue.
            mActionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mAppSettingActionDto.switchValue == isChecked) {
                        return;
                    }

                    if (mListener != null) {
                        mListener.clickedOnActionItemSwitch(mAppSettingActionDto, isChecked);
                    }
                    mAppSettingActionDto.switchValue = isChecked;
                }
            });
            mContainerView = itemView.findViewById(R.id.app_setting_action_container_view);

            // Only StateListDrawable tracks and thumbs are passed to ViewUtil.setBackgroundColor,
            // with app_red_alpha_30 for the track and app_red for the thumb; other drawables keep
            // their look.
            Drawable switchDrawable = mActionSwitch.getTrackDrawable();
            if (switchDrawable instanceof StateListDrawable) {
                StateListDrawable selector = (StateListDrawable) switchDrawable;
                ViewUtil.setBackgroundColor(selector, ContextCompat.getColor(mActionSwitch.getContext(), R.color.app_red_alpha_30), 0);
            }
            Drawable thumbDrawable = mActionSwitch.getThumbDrawable();
            if (thumbDrawable instanceof StateListDrawable) {
                StateListDrawable selector = (StateListDrawable) thumbDrawable;
                ViewUtil.setBackgroundColor(selector, ContextCompat.getColor(mActionSwitch.getContext(), R.color.app_red), 0);
            }
        }

        public void setInfo(AppSettingActionDto item) {
            if (item == null) {
                return;
            }

            // The item is stored before setChecked so the switch listener compares against this
            // item's value. Example: binding an item with switchValue true calls setChecked(true),
            // the guard sees true == true, and it returns without a callback.
            mAppSettingActionDto = item;
            mTitleTextView.setText(item.title);

            // A hidden switch is still set to the item's value, so its checked state matches
            // switchValue even when hasSwitch is false.
            mActionSwitch.setVisibility(item.hasSwitch ? View.VISIBLE : View.GONE);
            mActionSwitch.setChecked(item.switchValue);

            mContainerView.setClickable(item.clickable);
            itemView.setOnClickListener(item.clickable ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.clickedOnActionItem(mAppSettingActionDto);
                    }
                }
            } : null);
        }

        /**
         * -1 until setInfo has run with a non-null item.
         */
        public int getType() {
            return mAppSettingActionDto == null ? -1 : mAppSettingActionDto.type;
        }
    }

}
