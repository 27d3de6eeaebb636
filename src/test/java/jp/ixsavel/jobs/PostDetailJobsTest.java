package jp.ixsavel.jobs;

import static jp.ixsavel.TestServer.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.api.GoodUsersDto;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.net.api.TimelineModelHandler;
import jp.ixsavel.view.activity.RetalkListActivity;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.view.activity.PostDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class PostDetailJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /** Signs up a fresh user, who opens a talk and posts a text in it. */
    private static NGGPost newPost(Application app, String text) {
        TestServer.signUp(app, "pd" + UUID.randomUUID() + "@mail.example");
        TalkModelHandler talks = new TalkModelHandler(app);
        NGGTalk talk = first(talks.requestTalkRegister("", "Detail talk", "about", null));
        BodyDto.BodyType1 body = new BodyDto.BodyType1();
        body.text = text;
        return first(talks.requestTalkPost(talk.getTalkId(), UUID.randomUUID().toString(), 1,
                Collections.<BodyDto.BaseBodyType>singletonList(body)));
    }

    /** The screen the app starts from PostDetailActivity.launchActivity(talkId, postId…). */
    private static PostDetailActivity openDetail(Application app, NGGPost post) {
        Activity from = org.robolectric.Robolectric.buildActivity(Activity.class).create().get();
        PostDetailActivity.launchActivity(from, post.getTalkId(), post.getPostId(), -1, true);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return (PostDetailActivity) TestServer.start(intent);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && !(view instanceof EditText)) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }

    private static String screen(Activity activity) {
        return String.join("|", texts(activity.getWindow().getDecorView()));
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The comments the server holds for the post, read through the app's own handler. */
    private static List<CommentInfo> serverComments(Application app, NGGPost post) {
        List<CommentInfo> out = new ArrayList<>();
        for (CommentInfo info : first(new TalkModelHandler(app).requestLatestTalkPostCommentList(post.getTalkId(), post.getPostId(), 10)).commentInfoList) {
            if (!info.isDelete()) out.add(info);
        }
        return out;
    }

    /** Types a comment into the detail screen's input and sends it. */
    private static void comment(PostDetailActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.input_edit_text)).setText(text);
        activity.findViewById(R.id.send_comment_button).performClick();
        TestServer.idleUntil(() -> screen(activity).contains(text), 10000);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = listIn(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row of a list dialog (the app's menus) whose label is the given text. */
    private static void chooseInDialog(String label) {
        ListView list = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no " + label + " in the menu");
    }

    @Test
    public void viewPostDetail() {
        Application app = RuntimeEnvironment.getApplication();
        NGGPost post = newPost(app, "hello detail");
        PostDetailActivity activity = openDetail(app, post);
        TestServer.idleFor(500);
        assertTrue(screen(activity), screen(activity).contains("hello detail"));
        assertTrue(screen(activity), screen(activity).contains("Detail talk"));

        // A comment push (its share id names the talk) opens the same post.
        Intent push = new Intent();
        PostDetailActivity.setIntentForPushNotification(app, push, post.getTalkId(), post.getPostId(), 0);
        Activity fromPush = TestServer.start(push);
        TestServer.idleUntil(() -> screen(fromPush).contains("hello detail"), 10000);
    }

    @Test
    public void openMissingPost() {
        Application app = RuntimeEnvironment.getApplication();
        NGGPost post = newPost(app, "only post");
        // A link to a post the talk does not hold closes the screen.
        Activity from = org.robolectric.Robolectric.buildActivity(Activity.class).create().get();
        PostDetailActivity.launchActivity(from, post.getTalkId(), post.getPostId() + 100, -1, true);
        Activity missing = TestServer.start(shadowOf(from).getNextStartedActivity());
        TestServer.idleUntil(missing::isFinishing, 10000);
    }

    @Test
    public void writeComment() {
        Application app = RuntimeEnvironment.getApplication();
        NGGPost post = newPost(app, "comment on me");
        PostDetailActivity activity = openDetail(app, post);
        TestServer.idleFor(300);
        comment(activity, "first comment");
        TestServer.idleUntil(() -> serverComments(app, post).size() == 1, 10000);
        assertEquals("first comment", serverComments(app, post).get(0).commentText);
    }

    @Test
    public void copyAndDeleteComment() {
        Application app = RuntimeEnvironment.getApplication();
        NGGPost post = newPost(app, "comment on me");
        PostDetailActivity activity = openDetail(app, post);
        TestServer.idleFor(300);
        comment(activity, "short lived");
        TestServer.idleFor(300);
        View row = findText(activity.getWindow().getDecorView(), "short lived");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();

        row.performLongClick();
        chooseInDialog(activity.getString(R.string.label_common_copy));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("short lived", clip.getPrimaryClip().getItemAt(0).getText().toString());

        row.performLongClick();
        chooseInDialog(activity.getString(R.string.delete));
        TestServer.idleUntil(() -> serverComments(app, post).isEmpty(), 10000);
    }

    /** The users who clapped the post, as the server lists them. */
    private static List<GoodUsersDto> clappers(Application app, NGGPost post) {
        return first(new TimelineModelHandler(app).requestGoodUsers(post.getTalkId(), post.getPostId(), null, 100)).goodUsers;
    }

    @Test
    public void clapThenDeletePost() {
        Application app = RuntimeEnvironment.getApplication();
        NGGPost post = newPost(app, "clap me");
        PostDetailActivity activity = openDetail(app, post);
        TestServer.idleFor(300);
        activity.findViewById(R.id.post_clap_button).performClick();
        activity.findViewById(R.id.post_clap_button).performClick();
        // Taps are sent together once the 1.5 s pause after the last one is over.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        TestServer.idleUntil(() -> {
            List<GoodUsersDto> users = clappers(app, post);
            return users != null && users.size() == 1 && users.get(0).count == 2;
        }, 10000);

        // Own post: the menu offers delete, which after confirming closes the screen for the caller.
        activity.findViewById(R.id.post_others_button).performClick();
        chooseInDialog(activity.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idleFor(100);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void clapAgainWhileClapIsSent() {
        Application app = RuntimeEnvironment.getApplication();
        NGGPost post = newPost(app, "clap twice");
        PostDetailActivity activity = openDetail(app, post);
        TestServer.idleFor(300);
        java.util.concurrent.Callable<Integer> claps = () -> {
            List<GoodUsersDto> users = clappers(app, post);
            return users == null || users.isEmpty() ? 0 : users.get(0).count;
        };
        activity.findViewById(R.id.post_clap_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        // A tap while the first clap is on its way is sent after the next pause.
        activity.findViewById(R.id.post_clap_button).performClick();
        TestServer.idleUntil(() -> claps.call() == 1, 10000);
        TestServer.idleFor(300);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        TestServer.idleUntil(() -> claps.call() == 2, 10000);
    }

    @Test
    public void reportSomeoneElsesPost() {
        Application app = RuntimeEnvironment.getApplication();
        NGGPost post = newPost(app, "report me");
        // Another user opens the post: the menu offers report instead of delete.
        TestServer.signUp(app, "pd" + UUID.randomUUID() + "@mail.example");
        PostDetailActivity activity = openDetail(app, post);
        TestServer.idleFor(300);
        activity.findViewById(R.id.post_others_button).performClick();
        chooseInDialog(activity.getString(R.string.report_title));
        Activity report = TestServer.start(shadowOf(activity).getNextStartedActivity());

        // No reason chosen: nothing can be sent.
        View send = report.findViewById(R.id.report_send_button);
        assertTrue(!send.isEnabled());
        android.widget.RadioGroup reasons = report.findViewById(R.id.report_reason_group);
        ((android.widget.RadioButton) reasons.getChildAt(0)).setChecked(true);
        send.performClick();
        TestServer.idleUntil(report::isFinishing, 10000);
        assertEquals(report.getString(R.string.report_completed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retalkAndSeeWhoRetalked() {
        Application app = RuntimeEnvironment.getApplication();
        NGGPost post = newPost(app, "retalk me");
        NGGTalk talk = post.getPostTalkSafety();
        PostDetailActivity activity = openDetail(app, post);
        TestServer.idleFor(300);
        // The retalk button opens ReTalkDialog, which selects the user's first talk; "retalk" posts it there.
        activity.findViewById(R.id.post_retalk_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.support.v7.widget.RecyclerView targets = dialog.findViewById(R.id.member_talk_list);
        TestServer.idleUntil(() -> targets.getChildCount() > 0, 10000);
        dialog.findViewById(R.id.retalk_button).performClick();
        // Three more through the call the dialog makes.
        for (int i = 0; i < 4; i++) {
            if (i > 0) activity.tapReTalk(talk, post);
            int n = i + 1;
            TestServer.idleUntil(() -> {
                List<NGGPost> retalks = first(new TalkModelHandler(app).requestTalkPostRetalkList(post.getTalkId(), (int) post.getPostId(), 0, 20)).first;
                return retalks != null && retalks.size() == n;
            }, 10000);
        }

        // Opened again, the detail shows three retalks and "see more", which opens the full list.
        PostDetailActivity again = openDetail(app, post);
        android.support.v7.widget.RecyclerView detail = again.findViewById(R.id.post_detail_list);
        TestServer.idleUntil(() -> {
            detail.scrollToPosition(detail.getAdapter().getItemCount() - 1);
            return findText(again.getWindow().getDecorView(), again.getString(R.string.layout_read_more)) != null;
        }, 10000);
        // Its retalk rows name the retalker, as do the full list's.
        assertEquals("テスト", ((TextView) TestServer.find(detail, v -> v.getId() == R.id.retalk_user_name)).getText().toString());
        findText(again.getWindow().getDecorView(), again.getString(R.string.layout_read_more)).performClick();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(RetalkListActivity.class.getName(), next.getComponent().getClassName());
        Activity list = TestServer.start(next);
        android.support.v7.widget.RecyclerView rv = list.findViewById(R.id.retalk_list);
        TestServer.idleUntil(() -> rv.getAdapter().getItemCount() == 4 && rv.getChildCount() > 0, 10000);
        assertEquals("テスト", ((TextView) rv.getChildAt(0).findViewById(R.id.retalk_user_name)).getText().toString());
    }

    @Test
    public void detailRules() {
        Application app = RuntimeEnvironment.getApplication();
        // Without a post or ids the screen closes at once.
        Activity empty = TestServer.start(new Intent(app, PostDetailActivity.class).putExtra("x", 1));
        assertTrue(empty.isFinishing());

        NGGPost post = newPost(app, "rules");
        PostDetailActivity activity = openDetail(app, post);
        TestServer.idleFor(300);
        // An empty comment cannot be sent.
        EditText input = activity.findViewById(R.id.input_edit_text);
        input.setText("  ");
        input.setText("");
        assertTrue(!activity.findViewById(R.id.send_comment_button).isEnabled());
        assertTrue(serverComments(app, post).isEmpty());
    }
}
