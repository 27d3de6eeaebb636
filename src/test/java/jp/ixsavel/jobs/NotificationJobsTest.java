package jp.ixsavel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.UUID;

import jp.ixsavel.GrowthBeatReceiver;
import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.model.api.UserSettingDto;
import jp.ixsavel.push.GrowthPushReceiveHandler;
import jp.ixsavel.view.activity.talk.SearchActivity;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.NotificationSettingActivity;
import jp.ixsavel.view.notification.NotificationsActivity;

/** Notification and push jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class NotificationJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    private static View find(View root, int id) {
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** I sign up; someone else follows me; I log in again. Returns my user id. */
    private static String followedByOther() {
        Context app = RuntimeEnvironment.getApplication();
        String mine = "n" + UUID.randomUUID() + "@mail.example";
        TestServer.signUp(app, mine);
        String me = UserUtil.loadLoginUserId(app);
        TestServer.signUp(app, "n" + UUID.randomUUID() + "@mail.example");
        // The handlers' token step never completes, so each call is read up to its one answer.
        TestServer.await(new UserModelHandler(app).requestUserFollow(me, null).take(1));
        TestServer.login(app, mine);
        return me;
    }

    private static int unread() {
        return TestServer.await(new CommonModelHandler(RuntimeEnvironment.getApplication()).requestNoticeBadge().take(1));
    }

    @Test
    public void readNotifications() {
        followedByOther();
        assertEquals(1, unread());
        Activity a = TestServer.start(new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class));
        TestServer.idleUntil(() -> find(a.getWindow().getDecorView(), R.id.container_view) != null, 20000);
        assertTrue(texts(a.getWindow().getDecorView()), texts(a.getWindow().getDecorView()).contains("followed you"));
        find(a.getWindow().getDecorView(), R.id.super_container_view).performClick();
        TestServer.idleUntil(() -> unread() == 0, 20000);
        // The list reloaded after the tap shows the notice read.
        TestServer.idleFor(1000);
        View row = find(a.getWindow().getDecorView(), R.id.container_view);
        assertEquals(android.graphics.Color.WHITE, ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("jp.ixsavel.view.activity.TabProfileActivity", next.getComponent().getClassName());
        // The re-login's socket and token are static: drop them so later tests start afresh.
        BaseModelHandler.onReleaseWebSocket();
    }

    @Test
    public void notificationSettings() {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signUp(app, "n" + UUID.randomUUID() + "@mail.example");
        Activity a = TestServer.start(new Intent(app, NotificationSettingActivity.class));
        // From Android 8 on only the push switch is offered (the system owns the sound).
        List<View> switches = new java.util.ArrayList<>();
        collect(a.getWindow().getDecorView(), R.id.app_setting_action_switch, switches);
        assertEquals(1, switches.size());
        CompoundButton push = (CompoundButton) switches.get(0);
        assertTrue(push.isChecked());
        push.toggle();
        UserModelHandler users = new UserModelHandler(app);
        TestServer.idleUntil(() -> TestServer.await(users.requestUserSettingEdit(null, null, null, null, null, null, null)
                .take(1)).notification == 0, 20000);
    }

    private static void collect(View root, int id, List<View> out) {
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), id, out);
        }
    }

    @Test
    public void typedPushNotifications() {
        Context app = RuntimeEnvironment.getApplication();
        GrowthBeatReceiver receiver = Robolectric.buildService(GrowthBeatReceiver.class).create().get();
        // While one of the app's screens is in front, a follow push shows nothing; then the user leaves.
        org.robolectric.android.controller.ActivityController<NotificationSettingActivity> front =
                Robolectric.buildActivity(NotificationSettingActivity.class).setup();
        Bundle follow = new Bundle();
        follow.putString("dto", "{\"title\":\"Follow\",\"message\":\"someone followed you\","
                + "\"extendInfo\":\"{\\\"t\\\":18,\\\"userId\\\":\\\"u123\\\"}\"}");
        receiver.onMessageReceived(new RemoteMessage(follow));
        front.pause();
        receiver.onMessageReceived(new RemoteMessage(follow));
        // A push without a type, and one that is not JSON, show nothing.
        Bundle untyped = new Bundle();
        untyped.putString("dto", "{\"title\":\"x\",\"message\":\"y\",\"extendInfo\":\"{\\\"t\\\":0}\"}");
        receiver.onMessageReceived(new RemoteMessage(untyped));
        Bundle broken = new Bundle();
        broken.putString("dto", "not json");
        receiver.onMessageReceived(new RemoteMessage(broken));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("someone followed you", shadowOf(shown.get(0)).getContentText().toString());
        // on the channel the app made when it started
        assertNotNull(nm.getNotificationChannel(shown.get(0).getChannelId()));
        Intent target = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("jp.ixsavel.view.activity.TabProfileActivity", target.getComponent().getClassName());
        assertEquals("u123", target.getStringExtra("TabProfileActivity.user_id"));
    }

    @Test
    public void pushWithSoundPlaysTheAppsSound() {
        Context app = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        push.putString("message", "news");
        push.putString("sound", "default");
        Robolectric.buildService(GrowthBeatReceiver.class).create().get().onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.net.Uri sound = shadowOf(nm).getAllNotifications().get(0).sound;
        assertEquals("android.resource", sound.getScheme());
        assertEquals(app.getPackageName(), sound.getAuthority());
        assertEquals("jp.ixsavel:raw/ganguru", app.getResources().getResourceName(Integer.parseInt(sound.getLastPathSegment())));
    }

    @Test
    public void marketingInviteAndReviewPushes() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        GrowthPushReceiveHandler handler = new GrowthPushReceiveHandler();
        String tag = "GrowthPush" + app.getPackageName();

        handler.onReceive(app, new Intent().putExtra("message", "see the news")
                .putExtra("scheme", "app://host/showSearchResult?to=news&word=ramen"));
        Notification search = shadowOf(nm).getNotification(tag, 1);
        assertEquals("see the news", shadowOf(search).getContentText().toString());
        Intent[] opens = shadowOf(search.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ramen", open.getStringExtra(SearchActivity.WORD));
        assertEquals("news", open.getStringExtra(SearchActivity.TO));

        handler.onReceive(app, new Intent().putExtra("message", "join my talk").putExtra("shareId", "t123"));
        Intent invite = shadowOf(shadowOf(nm).getNotification(tag, 1).contentIntent).getSavedIntent();
        assertTrue(String.valueOf(invite.getData()), invite.getData().getPath().endsWith("/growthpush/t123"));

        handler.onReceive(app, new Intent().putExtra("reviewTitle", "Enjoying?").putExtra("reviewMessage", "Rate us")
                .putExtra("reviewId", "r1"));
        Notification review = shadowOf(nm).getNotification(tag, 1);
        assertEquals("Enjoying?", shadowOf(review).getContentTitle().toString());
        Intent rate = shadowOf(review.contentIntent).getSavedIntent();
        assertEquals("review", rate.getData().getScheme());
        // Only one notification from these pushes stays; a push with neither scheme nor share id adds none.
        handler.onReceive(app, new Intent().putExtra("message", "nothing to open"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Enjoying?", shadowOf(shadowOf(nm).getNotification(tag, 1)).getContentTitle().toString());
    }
}
