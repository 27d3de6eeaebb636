/*
 * Binds one row of a talk's watcher list: the watcher's thumbnail, name and detail, a recent-watch
 * time and an optional date header. bind converts the row's DTO into a user and keeps it. onClick
 * then uses that user to open the profile and log the click, and the main-talk button posts an
 * event with the user's id. Callers show or hide the date header with setDate or goneDate.
 */
package jp.ixsavel.view.component;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jakewharton.rxbinding.view.RxView;

import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.api.WatchHistoryUsersDto;
import jp.ixsavel.reset.model.event.OpenMainTalkEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.TabProfileActivity;

import rx.functions.Action1;

public class TalkWatcherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private final SimpleDraweeView mUserThumbnail;
    private final TextView mUserName;
    private final TextView mUserDetail;
    private final TextView mWatchTime;
    private final TextView mDate;
    private final ImageView mGoToMainTalk;

    /**
     * Set by bind; onClick and the main-talk subscription read it at click time, so a click before
     * bind has no user.
     */
    private NGGUser mUser;

    public TalkWatcherViewHolder(View itemView) {
        super(itemView);
        mUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.watcher_thumbnail);
        mUserThumbnail.setOnClickListener(this);
        mUserName = (TextView) itemView.findViewById(R.id.watcher_name);
        mUserName.setOnClickListener(this);
        mUserDetail = (TextView) itemView.findViewById(R.id.watcher_detail);
        mUserDetail.setOnClickListener(this);
        mWatchTime = (TextView) itemView.findViewById(R.id.watch_time);
        mDate = (TextView) itemView.findViewById(R.id.watch_date);
        mGoToMainTalk = (ImageView) itemView.findViewById(R.id.goto_main_talk_button);
        itemView.setOnClickListener(this);
    }

    public void bind(WatchHistoryUsersDto dto) {
        mUser = UserUtil.convertUser(dto.user);
        // A null thumbnail clears the image, so a reused row does not keep the previous watcher's
        // picture.
        if (mUser.getThumbnail() != null)
            mUserThumbnail.setImageURI(Uri.parse(mUser.getThumbnail()));
        else
            mUserThumbnail.setImageURI((Uri) null);
        mUserName.setText(mUser.getName());// 視聴時間表示
        // dto.date is converted from milliseconds to microseconds before the check; for example
        // 1,000 ms becomes 1,000,000. The time is only shown when it falls within the last hour.
        if (DateParseUtil.withinAnHourAgo(TimeUnit.MILLISECONDS.toMicros(dto.date))) {
            mWatchTime.setVisibility(View.VISIBLE);
            mWatchTime.setText(DateParseUtil.toTimeOrDay(itemView.getContext(), TimeUnit
                    .MILLISECONDS.toMicros(dto.date)));
        } else {
            mWatchTime.setVisibility(View.GONE);
        }
        mUserDetail.setText(mUser.getDetail());
        // throttleFirst lets the first tap through and drops further taps for 1.5 seconds, so one
        // quick double tap posts a single OpenMainTalkEvent.
        RxView.clicks(mGoToMainTalk).throttleFirst(1500L, TimeUnit.MILLISECONDS).subscribe(new
                Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                BusProvider.getInstance().post(new OpenMainTalkEvent(mUser.getUserId()));
            }
        });
    }

    /**
     * setDate and goneDate each set both the header visibility and the row's top padding, so a
     * reused row never keeps the other state.
     */
    public void setDate(String date, int position) {
        mDate.setVisibility(View.VISIBLE);
        // Adds an 8px top gap before each date header except the first row. The padding is
        // reset in goneDate.
        itemView.setPadding(0, position == 0 ? 0 : 8, 0, 0);

        mDate.setText(date);
    }

    public void goneDate() {
        mDate.setVisibility(View.GONE);
        itemView.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Reached from the thumbnail, name, detail or whole row; the main-talk button is handled
        // by the Rx subscription instead.
        TabProfileActivity.launchActivityWithUserId(v.getContext(), mUser.getUserId(), "talkroom");
        LogTrackingManager.getManager(v.getContext()).logTrackingClickWithUserId(v
                .getContext(), mUser.getUserId(), "talk", "talk/watcher");
    }
}
