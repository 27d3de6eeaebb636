package jp.ixsavel.jobs;

import static jp.ixsavel.TestServer.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.SettingApi;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.request.AppSettingBody;
import jp.ixsavel.data.model.response.PhotoContent;
import jp.ixsavel.data.model.response.TextContent;
import jp.ixsavel.data.modelhandler.ConversationModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.ImagePreviewActivity;
import jp.ixsavel.view.conversation.ConversationActivity;
import jp.ixsavel.view.conversation.ConversationListActivity;

/** Direct messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DirectMessageJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String register(String mail, String name) {
        TestServer.signUp(app(), mail, name);
        return UserUtil.loadLoginUserId(app());
    }

    /**
     * Taro and Hanako follow each other (so they may message); when text is given Hanako first
     * sends it to Taro. The app ends logged in as Taro. Returns the conversation code or null.
     */
    private static String friends(String text) {
        return friends(text, null);
    }

    private static String friends(String text, Uri photo) {
        String mailHanako = "h" + System.nanoTime() + "@mail.example", mailTaro = "t" + System.nanoTime() + "@mail.example";
        String hanako = register(mailHanako, "Hanako");
        String taro = register(mailTaro, "Taro");
        TestServer.await(new UserModelHandler(app()).requestUserFollow(hanako, null));
        TestServer.login(app(), mailHanako);
        TestServer.await(new UserModelHandler(app()).requestUserFollow(taro, null));
        String code = null;
        if (text != null) {
            ConversationModelHandler dm = new ConversationModelHandler(app());
            code = TestServer.await(dm.startConversation(taro)).code;
            TextContent content = new TextContent();
            content.text = text;
            TestServer.await(dm.sendTextMessage(code, content));
            if (photo != null) TestServer.await(dm.sendPhotoMessage(app(), code, new PhotoContent(photo.toString())));
            hanakoToken = handlerToken();
        }
        TestServer.login(app(), mailTaro);
        return code;
    }

    private static String hanakoToken;

    private static String handlerToken() {
        return new CommonModelHandler(app()).getExistToken();
    }

    /** Hanako, on her own device, sends a text to the conversation (a plain HTTP call with her session). */
    private static void hanakoSends(String code, String text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.get().base() + "/v4/conversation/" + code + "/message/TEXT").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Other-Auth", "Auth " + hanakoToken);
        c.getOutputStream().write(("{\"text\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /** Waits for the condition, letting the looper's clock run too so that layout passes and animations take place. */
    private static void until(Callable<Boolean> c) {
        TestServer.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return c.call();
        }, 15000);
    }


    private static View shown(Activity a, int id, String text) {
        return find(a.getWindow().getDecorView(), v -> v.getId() == id && v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static Activity inbox() {
        return TestServer.start(ConversationListActivity.getIntent(app()));
    }

    private static boolean dmSetting() {
        return TestServer.await(ApiClient.getClient(app()).getRetrofit().create(SettingApi.class).getStatus()).data.enableConversation;
    }

    private static int conversations() {
        return TestServer.await(new ConversationModelHandler(app()).getConversationList(20, null)).list.size();
    }

    @Test
    public void openInbox() {
        friends("hello");
        Activity a = inbox();
        until(() -> shown(a, R.id.last_message, "hello") != null);
        assertNotNull(shown(a, R.id.friend_name, "Hanako"));
    }

    @Test
    public void turnDmsOn() {
        friends(null);
        AppSettingBody off = new AppSettingBody();
        off.enableConversation = false;
        TestServer.await(ApiClient.getClient(app()).getRetrofit().create(SettingApi.class).updateStatus(off));
        Activity a = inbox();
        until(() -> a.findViewById(R.id.dm_setting_view).getVisibility() == View.VISIBLE);
        ((SwitchCompat) a.findViewById(R.id.dm_setting_switch)).setChecked(true);
        until(() -> a.findViewById(R.id.dm_setting_view).getVisibility() == View.GONE);
        assertTrue(dmSetting());
    }

    @Test
    public void startDm() {
        friends(null);
        Activity a = inbox();
        until(() -> shown(a, R.id.horizontal_item_user_name, "Hanako") != null);
        View row = shown(a, R.id.horizontal_item_user_name, "Hanako");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ConversationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, conversations());
    }

    /** Search finds a friend by part of the name; a name nobody has shows the no-result row. */
    @Test
    public void searchFriends() {
        friends(null);
        Activity a = inbox();
        a.findViewById(R.id.conversation_search_mag).performClick();
        EditText field = (EditText) find(a.findViewById(R.id.conversation_search_view), v -> v instanceof EditText);
        field.setText("Hana");
        until(() -> shown(a, R.id.friend_name, "Hanako") != null);
        field.setText("nobody-by-this-name");
        until(() -> shown(a, R.id.friend_name, "Hanako") == null);
    }

    @Test
    public void hideConversation() {
        friends("hello");
        Activity a = inbox();
        until(() -> shown(a, R.id.last_message, "hello") != null);
        View row = shown(a, R.id.last_message, "hello");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView items = (ListView) find(d.getWindow().getDecorView(), v -> v instanceof ListView);
        items.performItemClick(items.getChildAt(0), 0, 0);
        until(() -> shown(a, R.id.last_message, "hello") == null);
        until(() -> conversations() == 0);
        // the partner is back in the friends row
        Activity again = inbox();
        until(() -> shown(again, R.id.horizontal_item_user_name, "Hanako") != null);
    }

    /** The thread shows what is there and what arrives over the websocket; my text goes out and shows. */
    @Test
    public void readAndSend() throws Exception {
        String code = friends("hello");
        Activity a = TestServer.start(new ConversationActivity.IntentBuilder(app()).code(code).build());
        until(() -> shown(a, R.id.text_message, "hello") != null);
        hanakoSends(code, "are you there");
        until(() -> shown(a, R.id.text_message, "are you there") != null);
        ((EditText) a.findViewById(R.id.message_edit_text)).setText("hi there");
        a.findViewById(R.id.stamp_and_send_button).performClick();
        until(() -> shown(a, R.id.text_message, "hi there") != null);
    }

    /** A frame whose command the app does not know is skipped: the messages after it still arrive. */
    @Test
    public void messageAfterAnUnknownCommandArrives() throws Exception {
        String code = friends("hello");
        Activity a = TestServer.start(new ConversationActivity.IntentBuilder(app()).code(code).build());
        until(() -> shown(a, R.id.text_message, "hello") != null);
        java.lang.reflect.Field field = TestServer.get().getClass().getDeclaredField("ws");
        field.setAccessible(true);
        byte[] json = "{\"commandId\":131327}".getBytes(StandardCharsets.UTF_8);
        for (org.java_websocket.WebSocket c : ((org.java_websocket.server.WebSocketServer) field.get(TestServer.get())).connections()) {
            c.send(java.nio.ByteBuffer.allocate(4 + json.length).putInt(131327).put(json).array());
        }
        hanakoSends(code, "still there");
        until(() -> shown(a, R.id.text_message, "still there") != null);
    }

    /** A thread opened with no conversation, code or user closes at once, without a crash. */
    @Test
    public void threadOpenedWithNothingCloses() {
        org.robolectric.android.controller.ActivityController<ConversationActivity> thread = Robolectric.buildActivity(
                ConversationActivity.class, new ConversationActivity.IntentBuilder(app()).build()).create();
        assertTrue(thread.get().isFinishing());
        thread.destroy();
    }

    /** The error icon of my unsent row that shows the text, or null. */
    private static View unsent(Activity a, String text) {
        View v = shown(a, R.id.text_message, text);
        while (v != null && v.findViewById(R.id.error_icon) == null) v = (View) v.getParent();
        return v == null ? null : find(v, icon -> icon.getId() == R.id.error_icon);
    }

    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.message_edit_text)).setText(text);
        a.findViewById(R.id.stamp_and_send_button).performClick();
    }

    /** Two blank messages the server refuses stay unsent; the one deleted stays gone after another send and on reopening, the other comes back. */
    @Test
    public void deletedUnsentMessageStaysGone() {
        String code = friends("hello");
        Intent open = new ConversationActivity.IntentBuilder(app()).code(code).build();
        org.robolectric.android.controller.ActivityController<Activity> first = TestServer.controller(open);
        Activity a = first.get();
        until(() -> shown(a, R.id.text_message, "hello") != null);
        send(a, " ");
        until(() -> unsent(a, " ") != null);
        send(a, "  ");
        until(() -> unsent(a, "  ") != null);
        unsent(a, " ").performClick();
        ListView items = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        items.performItemClick(items.getChildAt(1), 1, 1);
        until(() -> unsent(a, " ") == null);

        send(a, "after");
        until(() -> shown(a, R.id.text_message, "after") != null);
        assertNull(unsent(a, " "));
        first.pause().stop().destroy();
        Activity again = TestServer.start(open);
        until(() -> unsent(again, "  ") != null);
        assertNull(unsent(again, " "));
    }

    /** Deletes my unsent row that shows the text, through its error icon's menu. */
    private static void deleteUnsent(Activity a, String text) {
        unsent(a, text).performClick();
        ListView items = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        items.performItemClick(items.getChildAt(1), 1, 1);
        until(() -> unsent(a, text) == null);
    }

    /** After one unsent message is deleted, deleting the next one that fails leaves the other unsent one. */
    @Test
    public void deletingALaterUnsentMessageKeepsTheOther() {
        String code = friends("hello");
        Activity a = TestServer.start(new ConversationActivity.IntentBuilder(app()).code(code).build());
        until(() -> shown(a, R.id.text_message, "hello") != null);
        send(a, " ");
        until(() -> unsent(a, " ") != null);
        send(a, "  ");
        until(() -> unsent(a, "  ") != null);
        deleteUnsent(a, " ");
        send(a, "   ");
        until(() -> unsent(a, "   ") != null);
        deleteUnsent(a, "   ");
        assertNotNull(unsent(a, "  "));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewPhotoFullScreen() throws Exception {
        File file = new File(app().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String code = friends("look", Uri.fromFile(file));
        Activity a = TestServer.start(new ConversationActivity.IntentBuilder(app()).code(code).build());
        until(() -> find(a.getWindow().getDecorView(), v -> v.getId() == R.id.photo_message) != null);
        find(a.getWindow().getDecorView(), v -> v.getId() == R.id.photo_message).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), next.getComponent().getClassName());
        TestServer.start(next);
    }

    /** A one-way follower is offered with a follow button, and following back makes them a friend. */
    @Test
    public void followerBecomesFriend() {
        String mailTaro = "t" + System.nanoTime() + "@mail.example";
        String taro = register(mailTaro, "Taro");
        register("h" + System.nanoTime() + "@mail.example", "Hanako");
        TestServer.await(new UserModelHandler(app()).requestUserFollow(taro, null));
        TestServer.login(app(), mailTaro);
        Activity a = inbox();
        until(() -> shown(a, R.id.friend_name, "Hanako") != null);
        assertNull(shown(a, R.id.horizontal_item_user_name, "Hanako"));
        View row = shown(a, R.id.friend_name, "Hanako");
        while (row.findViewById(R.id.user_follow_button) == null) row = (View) row.getParent();
        row.findViewById(R.id.user_follow_button).performClick();
        until(() -> shown(a, R.id.horizontal_item_user_name, "Hanako") != null);
    }
}
