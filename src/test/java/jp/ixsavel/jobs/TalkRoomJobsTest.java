package jp.ixsavel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.talk.SchemaTimeLineActivity;

/** The talk room: opening a talk, reading its timeline and posting to it (issue 15, J033–J043). */
@RunWith(RobolectricTestRunner.class)
public class TalkRoomJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static final List<ActivityController<SchemaTimeLineActivity>> started = new ArrayList<>();

    /** Screens left open would still answer the app's bus events in the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<SchemaTimeLineActivity> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        started.clear();
    }

    /** J033 + J036: the main talk from its link; a typed post shows, then the server holds it. */
    @Test
    public void postTextToMainTalk() {
        Context app = signUp();
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        send(a, "hello #tag");
        TestServer.idleUntil(() -> sentTexts(a).contains("hello #tag"), 10000);
        NGGTalk talk = TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(mainTalk(app).getTalkId()));
        List<NGGPost> last = TestServer.await(new TalkModelHandler(app).requestTalkPostList(talk.getTalkId(), String.valueOf(talk.getLastPostId())));
        assertTrue(last.get(0).getBody().contains("hello #tag"));
    }

    /** J033 + J034: a share link opens the talk at its post; a post made elsewhere arrives live. */
    @Test
    public void shareLinkOpensTimelineAndNewPostsArrive() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        for (int i = 1; i <= 3; i++) postElsewhere(app, talk, "post " + i);
        Activity a = open("jpixsavel://ixsavel.example/showTalk/" + talk.getTalkCode() + "/2");
        TestServer.idleUntil(() -> sentTexts(a).contains("post 2"), 10000);
        postElsewhere(app, talk, "post 4");
        // The new post shows where the list ends, or else the "new post" button, which jumps to it.
        View newPost = a.findViewById(R.id.timeline_scroll_to_new_post);
        TestServer.idleUntil(() -> sentTexts(a).contains("post 4") || newPost.getVisibility() == View.VISIBLE, 10000);
        if (!sentTexts(a).contains("post 4")) newPost.performClick();
        TestServer.idleUntil(() -> sentTexts(a).contains("post 4"), 10000);
    }

    /** J033 rules: an unknown share id closes the screen; a link without one goes to the main screen. */
    @Test
    public void badLinksLeaveTheTalkScreen() {
        signUp();
        Activity unknown = start("jpixsavel://ixsavel.example/showTalk/nosuchtalk");
        TestServer.idleUntil(unknown::isFinishing, 10000);
        Activity bare = start("jpixsavel://ixsavel.example/showTalk");
        assertTrue(bare.isFinishing());
        Intent next = shadowOf(bare).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** J043 + the empty-field rule: nothing is sent for an empty field; a refused post can be discarded or resent. */
    @Test
    public void failedPostIsDiscardedOrResent() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        TalkModelHandler handler = new TalkModelHandler(app);
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        send(a, "");
        assertTrue(texts(a).isEmpty());
        TestServer.await(handler.requestTalkClose(talk.getTalkId()));
        send(a, "refused");
        TestServer.idleUntil(() -> errorState(a, "refused") != null, 10000);
        pick(errorState(a, "refused"), 0);
        TestServer.idleUntil(() -> !texts(a).contains("refused"), 10000);

        send(a, "again");
        TestServer.idleUntil(() -> errorState(a, "again") != null, 10000);
        TestServer.await(handler.requestTalkOpen(talk.getTalkId()));
        pick(errorState(a, "again"), 1);
        TestServer.idleUntil(() -> sentTexts(a).contains("again"), 10000);
        NGGTalk now = TestServer.await(handler.requestOneTalkInfo(talk.getTalkId()));
        List<NGGPost> last = TestServer.await(handler.requestTalkPostList(talk.getTalkId(), String.valueOf(now.getLastPostId())));
        assertTrue(last.get(0).getBody().contains("again"));
    }

    /** J035: the talk menu's "read from first" jumps from the newest posts back to the first. */
    @Test
    public void readFromFirstPost() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        for (int i = 1; i <= 25; i++) postElsewhere(app, talk, "post " + i);
        Activity a = open("jpixsavel://ixsavel.example/showTalk/" + talk.getTalkCode() + "/26");
        TestServer.idleUntil(() -> sentTexts(a).contains("post 25"), 10000);
        assertFalse(texts(a).contains("post 1"));
        a.findViewById(R.id.talk_menu_button).performClick();
        animate(1000);
        TestServer.idleUntil(() -> a.findViewById(R.id.talk_menu_load_from_first) != null, 10000);
        a.findViewById(R.id.talk_menu_load_from_first).performClick();
        TestServer.idleUntil(() -> sentTexts(a).contains("post 1"), 10000);
    }

    /** J040: typing a # opens suggestions from the server; a picked tag completes the word. */
    @Test
    public void hashtagSuggestionsWhileTyping() {
        Context app = signUp();
        postElsewhere(app, mainTalk(app), "about #kyoto" + "trip");
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        EditText edit = a.findViewById(R.id.input_edit_text);
        RecyclerView tags = a.findViewById(R.id.hashtag_list);
        type(edit, "go #");
        TestServer.idleUntil(() -> tags.getVisibility() == View.VISIBLE, 10000);
        type(edit, "kyo");
        TestServer.idleUntil(() -> tags.getChildCount() > 0 && findText(tags.getChildAt(0)).getText().toString().contains("kyoto"), 10000);
        TextView first = findText(tags.getChildAt(0));
        assertTrue(first.getText().toString().contains("kyototrip"));
        first.performClick();
        TestServer.idleFor(100);
        assertEquals("go #kyototrip ", edit.getText().toString());
    }

    /** J037: a stamp from the keyboard's stamp tab goes out as a stamp post. */
    @Test
    public void sendStamp() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        long before = talk.getLastPostId();
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.input_view_stamp_button).performClick();
        TestServer.idleUntil(() -> a.findViewById(R.id.stamp) != null && a.findViewById(R.id.stamp).isShown(), 10000);
        a.findViewById(R.id.stamp).performClick();
        TestServer.idleUntil(() -> TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talk.getTalkId())).getLastPostId() > before, 10000);
        NGGTalk now = TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talk.getTalkId()));
        List<NGGPost> last = TestServer.await(new TalkModelHandler(app).requestTalkPostList(talk.getTalkId(), String.valueOf(now.getLastPostId())));
        assertTrue(last.get(0).isStamp());
    }

    /** J042: a watcher comment's reply button in the comment drawer quotes it in the next post. */
    @Test
    public void quoteCommentInPost() {
        Context app = signUp();
        NGGTalk talk = mainTalk(app);
        TestServer.await(new TalkModelHandler(app).requestTalkComment(talk.getTalkId(), "nice talk", false));
        long before = talk.getLastPostId();
        Activity a = open("jpixsavel://ixsavel.example/showMainTalk");
        a.findViewById(R.id.comment_button).performClick();
        animate(1000);
        TestServer.idleUntil(() -> a.findViewById(R.id.comment_reply_button) != null, 10000);
        a.findViewById(R.id.comment_reply_button).performClick();
        TestServer.idleFor(300);
        send(a, "thanks");
        TestServer.idleUntil(() -> TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talk.getTalkId())).getLastPostId() > before, 10000);
        NGGTalk now = TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talk.getTalkId()));
        List<NGGPost> last = TestServer.await(new TalkModelHandler(app).requestTalkPostList(talk.getTalkId(), String.valueOf(now.getLastPostId())));
        assertTrue(last.get(0).isCommentPost());
        assertTrue(last.get(0).getBody().contains("thanks"));
    }

    // ------------------------------------------------------------ helpers

    /** Lets the app's animations run (the looper's clock moves on). */
    private static void animate(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Types text a character at a time, letting the app answer each key. */
    private static void type(EditText edit, String text) {
        for (char c : text.toCharArray()) {
            edit.getText().insert(edit.getSelectionStart() < 0 ? edit.length() : edit.getSelectionStart(), String.valueOf(c));
            TestServer.idleFor(50);
        }
    }

    private static TextView findText(View v) {
        if (v instanceof TextView) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private static Context signUp() {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signUp(app, "talk" + UUID.randomUUID() + "@mail.example");
        // As the app does after a sign-up: a fresh token for the account now stored, and the websocket on it.
        BaseModelHandler.updateToken(null);
        ApiClient.getClient(app).setToken(null);
        BaseModelHandler.onReleaseWebSocket();
        CommonModelHandler handler = new CommonModelHandler(app);
        handler.establish(true).subscribe(ok -> { }, error -> { });
        TestServer.idleUntil(() -> handler.getExistToken() != null, 15000);
        return app;
    }

    private static NGGTalk mainTalk(Context app) {
        return TestServer.await(new UserModelHandler(app).requestMainTalk(UserUtil.loadLoginUserId(app)));
    }

    /** A post to the talk through the app's own post call, not through the open screen. */
    private static void postElsewhere(Context app, NGGTalk talk, String text) {
        BodyDto.BodyType1 body = new BodyDto.BodyType1();
        body.text = text;
        TestServer.await(new TalkModelHandler(app).requestTalkPost(talk.getTalkId(), UUID.randomUUID().toString(), 1,
                Collections.<BodyDto.BaseBodyType>singletonList(body)));
    }

    /** Starts the talk screen for a link as the system would, with window focus. */
    private static Activity start(String uri) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SchemaTimeLineActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        ActivityController<SchemaTimeLineActivity> c = Robolectric.buildActivity(SchemaTimeLineActivity.class, intent);
        started.add(c);
        return c.setup().windowFocusChanged(true).get();
    }

    private static Activity open(String uri) {
        Activity a = start(uri);
        TestServer.idleUntil(() -> a.findViewById(R.id.input_edit_text) != null && a.findViewById(R.id.post_list) != null, 10000);
        TestServer.idleFor(300);
        return a;
    }

    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.input_edit_text)).setText(text);
        a.findViewById(R.id.input_submit_button).performClick();
        TestServer.idleFor(100);
    }

    /** The texts of the posts on screen. */
    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.post_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.post_text);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /** The texts of the posts on screen that are neither sending nor failed (their time shows). */
    private static List<String> sentTexts(Activity a) {
        List<String> out = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.post_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.post_text);
            View time = row.findViewById(R.id.post_update_time);
            if (text != null && time != null && time.getVisibility() == View.VISIBLE) out.add(text.getText().toString());
        }
        return out;
    }

    /** The state mark of a failed post with this text, or null. */
    private static View errorState(Activity a, String text) {
        RecyclerView list = a.findViewById(R.id.post_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.post_text);
            View state = row.findViewById(R.id.post_sending_state);
            if (t != null && text.equals(t.getText().toString()) && state != null) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
                if (holder instanceof jp.ixsavel.view.timeline.PostViewHolder && ((jp.ixsavel.view.timeline.PostViewHolder) holder).isSendError()) return state;
            }
        }
        return null;
    }

    /** Taps the failed post's mark and picks an entry of its menu (0 delete, 1 resend). */
    private static void pick(View state, int entry) {
        state.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView menu = findList(dialog.getWindow().getDecorView());
        assertNotNull(menu);
        shadowOf(menu).performItemClick(entry);
        TestServer.idleFor(100);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
