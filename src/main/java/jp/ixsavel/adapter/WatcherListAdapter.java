/*
 * Lists users who watched, with a date label above the first user of each day label. setUserList
 * copies the users, records in mSection which positions start a label section and refreshes.
 * onBindViewHolder shows the label at those positions and hides it elsewhere. With no users, a
 * single empty-state row is shown.
 */
package jp.ixsavel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.model.api.WatchHistoryUsersDto;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.TalkWatcherViewHolder;

public class WatcherListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    // ユーザー
    private static final int WATCHER     = 0;

    /**
     * Maps the position of the first user carrying each label to that label.
     */
    private Map<Integer, String> mSection = new HashMap<>();
    private List<WatchHistoryUsersDto> mUserList;

    private Context mContext;

    public WatcherListAdapter(Context context){
        mUserList = new ArrayList<>();
        mContext = context;
    }

    /**
     * 視聴者一覧を設定します。日付が変わったところで区切り線を引く想定です。
     *
     * @param users
     */
    public void setUserList(List<WatchHistoryUsersDto> users) {
        // Labels from earlier calls are dropped before the sections are rebuilt.
        mSection.clear();
        mUserList.clear();
        // addAll throws on a null list, so callers pass an empty list to clear the users.
        mUserList.addAll(users);

        int count = mUserList.size();
        // Every user, including the last, is checked for a section of its own.
        for (int i = 0; i < count; i++) {
            // 日付が変わったらセクションのマップに追加
            String date = getDate(TimeUnit.MILLISECONDS.toMicros(mUserList.get(i).date));
            // A label is stored only the first time it appears: users dated today, today,
            // yesterday give {0: today, 2: yesterday}, and a label seen earlier gets no second
            // entry later. Because && binds before ||, the first user also gets an entry when its
            // label is empty.
            if (i == 0 && TextUtils.isEmpty(date) || !mSection.containsValue(date)) {
                mSection.put(i, date);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 日付情報を返します。
     *
     * @param dateMicroTime 時間（マイクロ秒）
     * @return today/yesterday/日付
     */
    private String getDate(long dateMicroTime) {
        // The day count comes from DateParseUtil; 0 and 1 map to today and yesterday, and anything
        // else to a month/day/weekday string.
        int countOfLapsedDays = DateParseUtil.getLapsedDaysCountFromNow(dateMicroTime);
        if (countOfLapsedDays == 0)      return mContext.getResources().getString(R.string.label_common_today);
        if (countOfLapsedDays == 1)      return mContext.getResources().getString(R.string.label_common_yesterday);
        return DateParseUtil.toMonthDayWeekDay(mContext, dateMicroTime);
    }

    @Override
    public int getItemViewType(int position) {
        // -1 selects the empty-state holder in onCreateViewHolder.
        return mUserList.size() == 0 ? -1 : WATCHER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == WATCHER) {
            return new TalkWatcherViewHolder(inflater.inflate(R.layout.item_talk_watcher, parent, false));
        }
        return new EmptyViewHolder(inflater.inflate(R.layout.item_talk_watcher_empty, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position > getItemCount()) {
            return;
        }
        if (holder instanceof TalkWatcherViewHolder) {
            TalkWatcherViewHolder talkPlayerViewHolder = (TalkWatcherViewHolder) holder;
            talkPlayerViewHolder.bind(mUserList.get(position));
            if (mSection.containsKey(position)) {
                talkPlayerViewHolder.setDate(mSection.get(position), position);
            } else {
                // The label is hidden explicitly because recycled holders may still show a label
                // from an earlier row.
                talkPlayerViewHolder.goneDate();
            }

        }
    }

    @Override
    public int getItemCount() {
        // Reports one row when there are no users, so the empty-state view appears.
        return mUserList.size() > 0 ? mUserList.size() : 1;
    }
}
