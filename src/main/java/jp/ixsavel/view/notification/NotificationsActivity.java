/*
 * Shows the notification list and routes its bus events to NotificationsPresenter. onCreate
 * registers on the bus, wires the adapter and asks the presenter to load. The NotificationsView
 * methods receive the results: they fill the adapter, show follow confirmations and open talks.
 * Row taps, follow toggles and type 1 opens arrive as bus events from NotificationViewHolder and
 * are forwarded to the presenter.
 */
package jp.ixsavel.view.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.squareup.otto.Subscribe;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.model.api.NoticeDto;
import jp.ixsavel.reset.model.event.NotificationItemClickEvent;
import jp.ixsavel.reset.model.event.NotificationOpenTalkEvent;
import jp.ixsavel.reset.model.event.UserFollowStatusEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.SnackbarUtil;
import jp.ixsavel.view.activity.BaseSecondaryActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

public class NotificationsActivity extends BaseSecondaryActivity implements NotificationsView {

    private NotificationsPresenter mPresenter;
    /**
     * Holds the commentId from the most recent open-talk event so onOpenTalk can jump to that
     * comment; a later event without one resets it to null.
     */
    private Integer mCommentId;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, NotificationsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.label_common_notification);
        setContentView(R.layout.activity_notifications);
        // Registration here pairs with unregister in onDestroy, so events keep arriving while the
        // activity is stopped; only the follow handlers check mIsResumed.
        BusProvider.getInstance().register(this);
        mPresenter = new NotificationsPresenter(this, this);
        setPresenter(mPresenter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_common);
        toolbar.setNavigationIcon(R.drawable.vector_arrow_back_white);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.notifications_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        NotificationsListAdapter notificationsListAdapter = new NotificationsListAdapter();
        recyclerView.setAdapter(notificationsListAdapter);

        mPresenter.loadNotifications();
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }


    @Override
    public void onLoadNotifications(List<NoticeDto> noticeModels) {
        // An empty list shows the empty-state view, and any other list hides it; the adapter
        // copies the list.
        findViewById(R.id.notification_empty).setVisibility(noticeModels.size() == 0 ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.notifications_recyclerview);
        ((NotificationsListAdapter) recyclerView.getAdapter()).setNoticeList(noticeModels);
    }

    @Override
    public void onFollowUser() {
        SnackbarUtil.showSnackBar(findViewById(R.id.notifications_recyclerview), "フォローしました");
    }

    @Override
    public void onUnFollowUser() {
        SnackbarUtil.showSnackBar(findViewById(R.id.notifications_recyclerview), "フォロー解除しました");
    }

    @Override
    public void onOpenTalk(NGGTalk talk) {
        if (mCommentId != null) {
            BaseTimeLineActivity.launchActivityByCommentId(this, talk, mCommentId);
        } else {
            BaseTimeLineActivity.launchActivity(this, talk, "notifications");
        }
    }

    @Subscribe
    public void openTalk(NotificationOpenTalkEvent openTalkEvent) {
        // Stored before calling the presenter so it is already in place when onOpenTalk runs.
        mCommentId = openTalkEvent.commentId;
        mPresenter.openTalk(openTalkEvent.talkId);
    }

    @Subscribe
    public void itemClick(NotificationItemClickEvent itemClickEvent) {
        // Marks the notice read; the presenter then reloads the whole list, which replaces the
        // adapter contents.
        mPresenter.readNotification(itemClickEvent.noticeId);
    }

    @Subscribe
    public void followUser(UserFollowStatusEvent userFollowStatusEvent) {
        // Both follow handlers receive every UserFollowStatusEvent; each acts only on its own
        // direction and only while resumed, so a toggle made while paused shows on the button but
        // is not sent.
        if (!mIsResumed || !userFollowStatusEvent.follow) return;
        mPresenter.followUser(userFollowStatusEvent.userId);
    }

    @Subscribe
    public void unFollowUser(UserFollowStatusEvent userFollowStatusEvent) {
        if (!mIsResumed || userFollowStatusEvent.follow) return;
        mPresenter.unFollowUser(userFollowStatusEvent.userId);
    }
}
