/*
 * Shows one scrolling list of talk background choices built from three sources: preset custom
 * backgrounds, images the user picked (held as Uris) and plain backgrounds. Each setter, add and
 * remove rebuilds the flat mObjectList in that fixed order and calls notifyDataSetChanged.
 * Binding, counting, getItem and getPosition all read that flat list. An optional
 * IPageAdapterHelper is told about each created and bound row, and a FullScreenPageAdapterHelper
 * selects the full-screen holder type. Holders register when attached and unregister when
 * detached.
 */
package jp.ixsavel.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.data.model.Background;
import jp.ixsavel.data.model.CustomBackground;
import jp.ixsavel.helpers.custom.FullScreenPageAdapterHelper;
import jp.ixsavel.helpers.custom.IPageAdapterHelper;
import jp.ixsavel.view.timeline.custom.FullScreenTalkCustomBackgroundViewHolder;
import jp.ixsavel.view.timeline.custom.TalkCustomBackgroundViewHolder;

public class TalkCustomBackgroundSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Background> mBackgroundList = new ArrayList<>();
    private final List<CustomBackground> mCustomBackgroundList = new ArrayList<>();
    private final List<Uri> mUserCustomBackgroundImageList = new ArrayList<>();
    /**
     * Flat row list holding custom backgrounds first, then user image Uris, then plain
     * backgrounds; positions in the other methods index into it.
     */
    private final List<Object> mObjectList = new ArrayList<>();
    private final IPageAdapterHelper mPageAdapterHelper;
    /**
     * Passed to each holder on bind and on attach; setHideCloseButton does not notify, so rows
     * pick up a change the next time they are bound or attached.
     */
    private boolean mHideCloseButton;

    public TalkCustomBackgroundSettingAdapter(List<CustomBackground> customBackgroundList, List<Background> backgroundList, IPageAdapterHelper pageAdapterHelper) {
        if (customBackgroundList != null) {
            mCustomBackgroundList.addAll(customBackgroundList);
        }
        if (backgroundList != null) {
            mBackgroundList.addAll(backgroundList);
        }
        mPageAdapterHelper = pageAdapterHelper;
        // The user image list is still empty here, so this order matches the rebuild done by the
        // other setters.
        mObjectList.addAll(mCustomBackgroundList);
        mObjectList.addAll(mBackgroundList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_talk_custom_background, parent, false);
        // The helper sees the freshly inflated view before a holder wraps it.
        if(mPageAdapterHelper != null)   mPageAdapterHelper.onCreateViewHolder(parent, v);
        if (mPageAdapterHelper instanceof FullScreenPageAdapterHelper) {
            return new FullScreenTalkCustomBackgroundViewHolder(v);
        } else {
            return new TalkCustomBackgroundViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (mPageAdapterHelper != null) {
            // The helper receives both the position and the current total count before the
            // holder's own bind runs.
            mPageAdapterHelper.onBindViewHolder(holder.itemView, position, getItemCount());
        }
        ((TalkCustomBackgroundViewHolder) holder).bind(position, mObjectList.get(position), mHideCloseButton);
    }

    @Override
    public int getItemCount() {
        return mObjectList.size();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof TalkCustomBackgroundViewHolder) {
            TalkCustomBackgroundViewHolder viewHolder = (TalkCustomBackgroundViewHolder) holder;
            viewHolder.register();
            // Reapplies the close-button setting each time a row comes on screen, in addition to
            // the bind.
            viewHolder.bindMaskView(mHideCloseButton);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof TalkCustomBackgroundViewHolder) ((TalkCustomBackgroundViewHolder) holder).unregister();
    }

    public void setHideCloseButton(boolean hideCloseButton) {
        mHideCloseButton = hideCloseButton;
    }

    public void setBackgroundList(List<Background> backgroundList) {
        mBackgroundList.clear();
        if (backgroundList != null) {
            mBackgroundList.addAll(backgroundList);
        }
        // Rebuilds the whole flat list rather than patching it, so custom, user and plain entries
        // stay in that order.
        mObjectList.clear();
        mObjectList.addAll(mCustomBackgroundList);
        mObjectList.addAll(mUserCustomBackgroundImageList);
        mObjectList.addAll(mBackgroundList);
        notifyDataSetChanged();
    }

    public void setCustomBackgroundList(List<CustomBackground> customBackgroundList) {
        mCustomBackgroundList.clear();
        if (customBackgroundList != null) {
            mCustomBackgroundList.addAll(customBackgroundList);
        }
        mObjectList.clear();
        mObjectList.addAll(mCustomBackgroundList);
        mObjectList.addAll(mUserCustomBackgroundImageList);
        mObjectList.addAll(mBackgroundList);
        notifyDataSetChanged();
    }

    public void addUserCustomBackground(final Uri uri) {
        if(uri != null) {
            // Both branches put the new Uri at the front of the user images, so the newest pick
            // shows first, right after the custom backgrounds; adding B after A gives [B, A]. A
            // null uri adds nothing but still rebuilds and refreshes.
            if (mUserCustomBackgroundImageList.size() > 0) {
                mUserCustomBackgroundImageList.add(0, uri);
            } else {
                mUserCustomBackgroundImageList.add(uri);
            }
        }
        mObjectList.clear();
        mObjectList.addAll(mCustomBackgroundList);
        mObjectList.addAll(mUserCustomBackgroundImageList);
        mObjectList.addAll(mBackgroundList);
        notifyDataSetChanged();
    }

    public int getLastCustomBackgroundPosition() {
        // Index of the last row before the plain backgrounds begin; 2 custom backgrounds and 1
        // user image give 2, and with both lists empty the result is -1.
        return mUserCustomBackgroundImageList.size() + mCustomBackgroundList.size() - 1;
    }

    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < 0 || position >= mObjectList.size()) return null;
        return mObjectList.get(position);
    }

    public int getPosition(Object object) {
        // Uris match only by reference, so an equal but different Uri instance is not found;
        // custom and plain backgrounds match by id, returning the position of the stored object
        // with that id.
        if (object instanceof Uri) {
            for (Uri uri : mUserCustomBackgroundImageList) {
                if (object == uri) {
                    return mObjectList.indexOf(uri);
                }
            }
        } else if (object instanceof CustomBackground) {
            for (CustomBackground background : mCustomBackgroundList) {
                if (((CustomBackground) object).id.equals(background.id)) {
                    return mObjectList.indexOf(background);
                }
            }
        } else if (object instanceof Background) {
            for (Background background : mBackgroundList) {
                if (((Background) object).id.equals(background.id)) {
                    return mObjectList.indexOf(background);
                }
            }
        }
        // Unmatched objects, null and other types all fall back to position 0.
        return 0;
    }

    public void removeUserCustomBackground(Uri uri) {
        if(uri != null) {
            // remove(Object) matches by equals, unlike the reference check in getPosition. Even
            // when nothing is removed, the list is rebuilt and refreshed.
            if(mUserCustomBackgroundImageList.contains(uri)) mUserCustomBackgroundImageList.remove(uri);
        }
        mObjectList.clear();
        mObjectList.addAll(mCustomBackgroundList);
        mObjectList.addAll(mUserCustomBackgroundImageList);
        mObjectList.addAll(mBackgroundList);
        notifyDataSetChanged();
    }

}
