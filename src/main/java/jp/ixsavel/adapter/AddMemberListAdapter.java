/*
 * Shows mutual followers as checkable rows and keeps the chosen users in a map keyed by user id.
 * setMember seeds that map from the current members. Each tap on a row or its checkbox adds or
 * removes one user and reports the new count, and getNewMember returns the map's users as a list.
 * The Filter narrows the rows to users whose names contain the query. Once its results are
 * published, getCount and getItem read the filtered list until clearFilter turns filtering off.
 */
package jp.ixsavel.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;

public class AddMemberListAdapter extends BaseAdapter implements Filterable {

    public interface OnClickListener {
        void onClick(int selectedNum);
    }

    public interface OnSearchedListener {
        void onEmpty();
        void onExtract(int hitNum);
    }

    private OnClickListener mListener;
    private OnSearchedListener mOnSearchedListener;
    /**
     * Replaced by reference in setMember; the caller's list.
     */
    private ArrayList<NGGUser> mCurrentMemberList = new ArrayList<>();
    private List<NGGUser> mEachOtherFollowerList = new ArrayList<>();
    /**
     * Selected users keyed by getUserId, so a user is counted once however often it is added. It
     * holds the existing members seeded by setMember as well as users picked here.
     */
    private Map<String, NGGUser> mNewMemberList = new HashMap<>();
    private List<NGGUser> mFilteredList = new ArrayList<>();
    /**
     * Picks which list getCount and getItem read; publishResults sets it and only clearFilter
     * clears it.
     */
    private boolean mIsFiltering = false;

    public AddMemberListAdapter(OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Both lists are kept by reference. Seeding only adds to the map, so users selected before
     * this call stay selected, and an empty current list adds nothing.
     */
    public void setMember(@NonNull ArrayList<NGGUser> currentMemberList,
                          @NonNull List<NGGUser> eachOtherFollowerList) {
        mCurrentMemberList = currentMemberList;
        mEachOtherFollowerList = eachOtherFollowerList;
        if(mCurrentMemberList != null && mCurrentMemberList.size() > 0) {
            createMemberMap(mCurrentMemberList);
        }
        notifyDataSetChanged();
    }

    private void createMemberMap(List<NGGUser> users) {
        if(users == null) {
            return;
        }
        for (NGGUser user : users) {
            mNewMemberList.put(user.getUserId(), user);
        }
    }

    @Override
    public int getCount() {
        return mIsFiltering ? mFilteredList.size() : mEachOtherFollowerList.size();
    }

    @Override
    public NGGUser getItem(int i) {
        return mIsFiltering ? mFilteredList.get(i) : mEachOtherFollowerList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is derived from NGGUser.hashCode, so two rows for users with equal hash codes
        // share an id.
        return getItem(i).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final NGGUser user = getItem(i);
        // A new CheckableView is inflated on every call and the passed view is ignored, so each
        // row's click listeners capture exactly the user bound here.
        view = new CheckableView(viewGroup.getContext());
        if (user.getThumbnail() != null) {
            SimpleDraweeView drawed = (SimpleDraweeView) view.findViewById(R.id.member_user_thumbnail);
            drawed.setImageURI(Uri.parse(user.getThumbnail()));
        }
        TextView textView = (TextView) view.findViewById(R.id.member_user_name);
        textView.setText(user.getName());
        textView = (TextView) view.findViewById(R.id.member_user_detail);
        textView.setText(user.getDetail());

        final CheckBox checkBox =
                (CheckBox) view.findViewById(R.id.member_user_select_checkbox);
        // Clicking the checkbox toggles it first; setChecked then forces it to whatever the map
        // says, so the box and the selection stay in step. Example: with 3 users selected, tapping
        // an unselected one stores it and calls onClick(4).
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mNewMemberList.containsKey(user.getUserId())) {
                    mNewMemberList.remove(user.getUserId());
                } else {
                    mNewMemberList.put(user.getUserId(), user);
                }
                checkBox.setChecked(mNewMemberList.containsKey(user.getUserId()));
                mListener.onClick(mNewMemberList.size());
            }
        });

        // The parent is cast to ListView, so this adapter only works inside a ListView;
        // setItemChecked records this row's state from the map in the list's checked-item state.
        ListView listView = (ListView) viewGroup;
        listView.setItemChecked(i, mNewMemberList.containsKey(user.getUserId()));

        // Tapping anywhere on the row runs the same toggle as the checkbox, so both paths change
        // the map and report the count the same way.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mNewMemberList.containsKey(user.getUserId())) {
                    mNewMemberList.remove(user.getUserId());
                } else {
                    mNewMemberList.put(user.getUserId(), user);
                }
                checkBox.setChecked(mNewMemberList.containsKey(user.getUserId()));
                mListener.onClick(mNewMemberList.size());
            }
        });

        return view;
    }

    /**
     * 検索結果をクリアする
     */
    public void clearFilter() {
        // Empties the filtered rows and turns filtering off, so getCount and getItem read the full
        // follower list again.
        mFilteredList.clear();
        mIsFiltering = false;
        notifyDataSetChanged();
    }

    /**
     * メンバーを追加する
     * @param members 追加するメンバーのリスト
     */
    public void refreshMemberList(List<NGGUser> members) {
        // The selection becomes the given members, so users taken out of the list are dropped
        // from the map too.
        mNewMemberList.clear();
        // createMemberMap ignores null, so passing null leaves no one selected.
        createMemberMap(members);
        notifyDataSetChanged();
    }

    public ArrayList<NGGUser> getNewMember() {
        // Returns a new list on each call, in HashMap order, which need not match the display
        // order; editing it does not change the selection.
        return new ArrayList<>(mNewMemberList.values());
    }

    /**
     * Row view that wraps item_member_checkable and forwards each Checkable call to its
     * member_user_select_checkbox, so the list can set its checked state.
     */
    static class CheckableView extends FrameLayout implements Checkable {

        public CheckableView(Context context) {
            this(context, null);
        }

        public CheckableView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public CheckableView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        public void init(Context context) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            final View view = layoutInflater.inflate(R.layout.item_member_checkable, this, false);
            addView(view);
        }

        @Override
        public boolean isChecked() {
            CheckBox cb = (CheckBox) findViewById(R.id.member_user_select_checkbox);
            return cb.isChecked();
        }

        @Override
        public void setChecked(boolean b) {
            CheckBox cb = (CheckBox) findViewById(R.id.member_user_select_checkbox);
            cb.setChecked(b);
        }

        @Override
        public void toggle() {
            CheckBox cb = (CheckBox) findViewById(R.id.member_user_select_checkbox);
            cb.toggle();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                //ここでフィルタ処理
                results.values = new ArrayList<NGGUser>();
                results.count = 0;
                if(TextUtils.isEmpty(constraint)) {
                    return results;
                }
                List<NGGUser> filteredMemberList = new ArrayList<>();
                for (NGGUser user : new ArrayList<>(mEachOtherFollowerList)) {
                    if (!TextUtils.isEmpty(user.getName()) && user.getName().contains(constraint)) {
                        filteredMemberList.add(user);
                    }
                }
                results.values = filteredMemberList;
                results.count = filteredMemberList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. Filtering is switched on even for an empty result, so an
                // empty query shows no rows until clearFilter is called. Only NGGUser entries are
                // copied over. After the list refreshes, a set search listener hears onEmpty for
                // zero hits and onExtract with the count otherwise.
                mIsFiltering = true;
                mFilteredList.clear();
                List tempList = (List<NGGUser>) results.values;
                List<NGGUser> filteredMemberList = new ArrayList<>();
                for(Object obj : tempList) {
                    if(obj instanceof NGGUser) {
                        filteredMemberList.add((NGGUser) obj);
                    }
                }
                mFilteredList.addAll(filteredMemberList);
                notifyDataSetChanged();
                int hitNum = mFilteredList.size();
                if (mOnSearchedListener == null) {
                    return;
                }
                if (hitNum == 0) {
                    mOnSearchedListener.onEmpty();
                } else {
                    mOnSearchedListener.onExtract(hitNum);
                }
            }
        };
    }

    /**
     * Holds a single search listener; passing null turns off the search callbacks.
     */
    public void setOnSearchEmptyListener(OnSearchedListener listener) {
        mOnSearchedListener = listener;
    }

}
