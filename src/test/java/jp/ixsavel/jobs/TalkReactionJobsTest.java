package jp.ixsavel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.WebViewActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.hashtag.HashTagFeedActivity;
import jp.ixsavel.view.timeline.PostViewHolder;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;
import jp.ixsavel.view.activity.talk.ImageListActivity;
import jp.ixsavel.view.activity.talk.PostCommentActivity;
import jp.ixsavel.view.activity.talk.ReportActivity;

/** The talk room's reactions, post menu and drawer (comments, menu, watchers). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class TalkReactionJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static int users;

    private Context app;
    private String talkId;
    private NGGPost post;

    /** A fresh user starts the app, makes a talk with one text post and opens its room. */
    private Activity openOwnRoom(String text) {
        app = RuntimeEnvironment.getApplication();
        TestServer.signUp(app, "talkr" + System.nanoTime() + "_" + (users++) + "@mail.example");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TestServer.follow(TestServer.start(launch), 1000);
        TalkModelHandler handler = new TalkModelHandler(app);
        talkId = TestServer.await(handler.requestTalkRegister("", "Room", "about", null)).getTalkId();
        BodyDto.BodyType1 body = new BodyDto.BodyType1();
        body.text = text;
        List<BodyDto.BaseBodyType> bodies = new ArrayList<>();
        bodies.add(body);
        post = TestServer.await(handler.requestTalkPost(talkId, "c" + System.nanoTime(), 1, bodies));
        return openRoom(text);
    }

    /** Another fresh user starts the app and opens the room of the talk made before. */
    private Activity visitRoom(String text) {
        visitor();
        return openRoom(text);
    }

    /** Another fresh user starts the app; returns the owner of the talk made before. */
    private String visitor() {
        String owner = UserUtil.loadLoginUserId(app);
        TestServer.signUp(app, "visit" + System.nanoTime() + "_" + (users++) + "@mail.example");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TestServer.follow(TestServer.start(launch), 1000);
        // the talk cached while the owner was signed in on this device, as the visitor sees it
        TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talkId));
        return owner;
    }

    private Activity openRoom(String text) {
        Intent intent = new Intent(app, BaseTimeLineActivity.class);
        intent.putExtra(BaseTimeLineActivity.TALK_ID, talkId);
        intent.putExtra(BaseTimeLineActivity.LAUNCH_TYPE, BaseTimeLineActivity.LAUNCH_BY.TALK_ID_AND_POST_ID);
        Activity room = TestServer.start(intent);
        TestServer.idleUntil(() -> postRow(room, text) != null, 15000);
        return room;
    }

    private NGGPost serverPost() {
        return TestServer.await(new TalkModelHandler(app).requestTalkPostList(talkId, String.valueOf(post.getPostId()))).get(0);
    }

    @Test
    public void clapIsBatchedAndCounted() {
        Activity room = openOwnRoom("clap me");
        TextView clap = (TextView) views(postRow(room, "clap me"), "post_clap_button").get(0);
        clap.performClick();
        clap.performClick();
        clap.performClick();
        assertEquals("3", clap.getText().toString());
        TestServer.idleUntil(() -> Long.valueOf(3).equals(serverPost().getGood()), 15000);
    }

    @Test
    public void clapTappedWhileTheLastBatchIsSentIsCounted() {
        Activity room = openOwnRoom("clap again");
        TextView clap = (TextView) views(postRow(room, "clap again"), "post_clap_button").get(0);
        clap.performClick();
        clap.performClick();
        java.time.Duration interval = java.time.Duration.ofMillis(jp.ixsavel.data.constant.ApplicationConst.CLAP_INTERVAL);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(interval);
        clap.performClick();
        TestServer.idleUntil(() -> Long.valueOf(2).equals(serverPost().getGood()), 15000);
        TestServer.idleFor(500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(interval);
        TestServer.idleUntil(() -> Long.valueOf(3).equals(serverPost().getGood()), 15000);
    }

    /** A clap on a retalk counts on the original post, so the row bound again still shows it. */
    @Test
    public void clapOnARetalkStaysWhenTheRowIsBoundAgain() {
        openOwnRoom("clap the original").finish();
        BodyDto.BodyType7 body = new BodyDto.BodyType7();
        body.talkId = talkId;
        body.postId = (int) post.getPostId();
        List<BodyDto.BaseBodyType> bodies = new ArrayList<>();
        bodies.add(body);
        TestServer.await(new TalkModelHandler(app).requestTalkPost(talkId, "r" + System.nanoTime(), 5, bodies));
        Activity room = openRoom("clap the original");
        RecyclerView list = (RecyclerView) postRow(room, "clap the original").getParent();
        TestServer.idleUntil(() -> retalkRow(list) != null, 15000);
        views(retalkRow(list), "post_clap_button").get(0).performClick();
        list.getAdapter().notifyDataSetChanged();
        TestServer.idleUntil(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested(), 10000);
        assertEquals("1", ((TextView) views(retalkRow(list), "post_clap_button").get(0)).getText().toString());
    }

    @Test
    public void retalkGoesIntoAMemberTalk() {
        Activity room = openOwnRoom("retalk me");
        views(postRow(room, "retalk me"), "post_retalk_button").get(0).performClick();
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Room"), 10000);
        ShadowDialog.getLatestDialog().findViewById(R.id.retalk_button).performClick();
        TestServer.idleUntil(() -> Long.valueOf(1).equals(serverPost().getRtCount()), 15000);
    }

    @Test
    public void hashtagAndLinkInAPostOpenTheirScreens() {
        Activity room = openOwnRoom("see #tag http://example.org/x");
        TextView text = (TextView) views(postRow(room, "see #tag http://example.org/x"), "post_text").get(0);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] tag = spanned.getSpans(4, 8, ClickableSpan.class);
        tag[0].onClick(text);
        Intent feed = shadowOf(room).getNextStartedActivity();
        assertEquals(HashTagFeedActivity.class.getName(), feed.getComponent().getClassName());
        ClickableSpan[] link = spanned.getSpans(10, 20, ClickableSpan.class);
        link[0].onClick(text);
        Intent web = shadowOf(room).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
    }

    @Test
    public void bracketTextWithoutAStampStaysText() {
        Activity room = openOwnRoom("due [2024/12]");
        TextView text = (TextView) views(postRow(room, "due [2024/12]"), "post_text").get(0);
        assertEquals(0, ((Spanned) text.getText()).getSpans(0, text.length(), android.text.style.ImageSpan.class).length);
    }

    @Test
    public void talkMenuAlbumOpensThePhotoViewer() throws Exception {
        Activity room = openOwnRoom("album");
        File png = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<BodyDto.BaseBodyType> bodies = new ArrayList<>();
        bodies.add(new BodyDto.BodyType3());
        NGGPost photo = TestServer.await(new TalkModelHandler(app).requestTalkPost(talkId, "p" + System.nanoTime(), 3, bodies, Uri.fromFile(png)));

        room.findViewById(R.id.talk_menu_button).performClick();
        clickText(room.getWindow().getDecorView(), room.getString(R.string.label_common_album));
        Intent next = shadowOf(room).getNextStartedActivity();
        assertEquals(ImageListActivity.class.getName(), next.getComponent().getClassName());
        Activity album = TestServer.start(next);
        ViewGroup grid = album.findViewById(R.id.image_list_recycler_view);
        TestServer.idleUntil(() -> grid.getChildCount() > 0, 15000);
        clickable(grid.getChildAt(0)).performClick();
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(ImageFlickActivity.class.getName(), viewer.getComponent().getClassName());
        assertNotNull(TestServer.start(viewer));
    }

    @Test
    public void talkMenuAddsHomeTurnsOnNotificationsAndShares() {
        openOwnRoom("menu visit").finish();
        Activity room = visitRoom("menu visit");
        View decor = room.getWindow().getDecorView();
        room.findViewById(R.id.talk_menu_button).performClick();
        TestServer.idleUntil(() -> !views(decor, "talk_menu_add_home_button").isEmpty()
                && views(decor, "talk_menu_add_home_button").get(0).hasOnClickListeners(), 15000);
        views(decor, "talk_menu_add_home_button").get(0).performClick();
        TestServer.idleUntil(() -> TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talkId)).isFollow(), 15000);

        TestServer.idleUntil(() -> !views(decor, "notification_switch").isEmpty(), 15000);
        ((android.widget.CompoundButton) views(decor, "notification_switch").get(0)).setChecked(true);
        TestServer.idleUntil(() -> TestServer.await(new TalkModelHandler(app).requestOneTalkInfo(talkId)).isReceiveGCM(), 15000);

        clickText(decor, room.getString(R.string.label_common_share));
        Intent share = shadowOf(room).getNextStartedActivity();
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, (send != null ? send : share).getAction());
    }

    /** Follow in the talk menu, tapped again before its row is bound anew, asks to confirm the unfollow. */
    @Test
    public void talkMenuFollowTappedAgainAsksToUnfollow() {
        openOwnRoom("follow twice").finish();
        Activity room = visitRoom("follow twice");
        View decor = room.getWindow().getDecorView();
        room.findViewById(R.id.talk_menu_button).performClick();
        TestServer.idleUntil(() -> views(decor, android.widget.ImageButton.class).stream()
                .anyMatch(v -> "talk_follow_button".equals(name(v))), 15000);
        View follow = views(decor, android.widget.ImageButton.class).stream()
                .filter(v -> "talk_follow_button".equals(name(v))).findFirst().get();
        Dialog before = ShadowDialog.getLatestDialog();
        follow.performClick();
        follow.performClick();
        AlertDialog confirm = awaitDialog(before);
        assertTrue(texts(confirm.getWindow().getDecorView()).contains(room.getString(R.string.label_un_follow_attention)));
    }

    @Test
    public void followPromptOnFirstVisitFollowsTheOwner() {
        Activity own = openOwnRoom("first visit");
        // the owner is not offered to follow themself
        assertFalse(own.findViewById(R.id.talk_follow_button).isShown());
        own.finish();
        Activity room = visitRoom("first visit");
        View header = room.findViewById(R.id.timeline_talk_owner_follow_menu);
        TestServer.idleUntil(() -> header.getVisibility() == View.VISIBLE, 15000);
        // the word in the talk colour on white; once followed, the pill is filled with that colour
        TextView button = header.findViewById(R.id.talk_follow_button);
        StateListDrawable face = (StateListDrawable) button.getBackground();
        assertEquals(Color.WHITE, ((GradientDrawable) face.getCurrent()).getColor().getDefaultColor());
        assertEquals(button.getCurrentTextColor(), ((GradientDrawable) face.getStateDrawable(1)).getColor().getDefaultColor());
        button.performClick();
        assertEquals(View.GONE, header.getVisibility());
        TestServer.idleUntil(() -> TestServer.await(new UserModelHandler(app).requestUserFollowCount(null)).followCount == 1, 15000);
    }

    @Test
    public void notificationPromptAfterAddingTheTalkTurnsItsNotificationsOn() {
        openOwnRoom("notify me").finish();
        // a fan of the owner is offered to add the talk to home; then notifications for it
        TestServer.await(new UserModelHandler(app).requestUserFollow(visitor(), null));
        Activity room = openRoom("notify me");
        View header = room.findViewById(R.id.timeline_talk_owner_follow_menu);
        TestServer.idleUntil(() -> header.getVisibility() == View.VISIBLE, 15000);
        header.findViewById(R.id.talk_follow_button).performClick();
        View prompt = room.findViewById(R.id.notification_setting);
        TestServer.idleUntil(() -> prompt.getVisibility() == View.VISIBLE, 15000);
        prompt.findViewById(R.id.notification_setting_button).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        TalkModelHandler handler = new TalkModelHandler(app);
        TestServer.idleUntil(() -> TestServer.await(handler.requestOneTalkInfo(talkId)).isReceiveGCM(), 15000);
        assertTrue(TestServer.await(handler.requestOneTalkInfo(talkId)).isFollow());
    }

    @Test
    public void postMenuCopiesAndDeletes() {
        Activity room = openOwnRoom("menu me");
        View row = postRow(room, "menu me");
        views(row, "post_content").get(0).performLongClick();
        AlertDialog menu = awaitMenu(null);
        List<String> items = items(menu);
        // an own post: no report
        assertFalse(items.contains(room.getString(R.string.report_title)));
        choose(menu, room.getString(R.string.label_common_copy));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("menu me", clip.getPrimaryClip().getItemAt(0).getText().toString());

        views(row, "post_content").get(0).performLongClick();
        menu = awaitMenu(menu);
        choose(menu, room.getString(R.string.delete));
        AlertDialog confirm = awaitDialog(menu);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil(() -> serverPost().isDeleted(), 15000);
    }

    @Test
    public void watcherCommentIsWrittenAndListed() {
        Activity room = openOwnRoom("comment me");
        TestServer.idleUntil(() -> !views(room.getWindow().getDecorView(), "comment_editor").isEmpty(), 15000);
        views(room.getWindow().getDecorView(), "comment_editor").get(0).performClick();
        Intent next = shadowOf(room).getNextStartedActivity();
        assertEquals(PostCommentActivity.class.getName(), next.getComponent().getClassName());
        Activity write = TestServer.start(next);
        ((EditText) write.findViewById(R.id.post_comment_edit_text)).setText("nice room");
        write.findViewById(R.id.post_comment_send_button).performClick();
        TestServer.idleUntil(write::isFinishing, 15000);

        List<CommentInfo> latest = TestServer.await(new TalkModelHandler(app).requestTalkCommentLatest(talkId, 20));
        assertEquals(1, latest.size());
        View list = views(room.getWindow().getDecorView(), "comment_list").get(0);
        TestServer.idleUntil(() -> texts(list).contains("nice room"), 15000);

        // a long-press on the comment offers copy and delete; delete reaches the server
        for (View v : views(list, TextView.class)) {
            if ("nice room".contentEquals(((TextView) v).getText())) v.performLongClick();
        }
        AlertDialog menu = awaitMenu(null);
        choose(menu, room.getString(R.string.delete));
        TestServer.idleUntil(() -> Boolean.TRUE.equals(TestServer.await(new TalkModelHandler(app).requestTalkCommentLatest(talkId, 20)).get(0).delete), 15000);
    }

    /** A poll for new comments that fails, as in a short outage, does not end the polling: a later comment is listed. */
    @Test
    public void commentAfterAFailedPollIsListed() {
        Activity room = openOwnRoom("poll me");
        TestServer.idleUntil(() -> !views(room.getWindow().getDecorView(), "comment_list").isEmpty(), 15000);
        TestServer.get().maintenance = true;
        try {
            TestServer.idleFor(jp.ixsavel.data.constant.ApplicationConst.COMMENT_POLLING_INTERVAL + 500);
        } finally {
            TestServer.get().maintenance = false;
        }
        TestServer.await(new TalkModelHandler(app).requestTalkComment(talkId, "after the outage", false));
        View list = views(room.getWindow().getDecorView(), "comment_list").get(0);
        TestServer.idleUntil(() -> texts(list).contains("after the outage"), 15000);
    }

    @Test
    public void watcherListShowsWhoWatchedAndOpensTheirTalk() {
        openOwnRoom("watch me").finish();
        // back in the room, the owner's drawer lists who watched it
        Activity room = openRoom("watch me");
        room.findViewById(R.id.watcher_button).performClick();
        TestServer.idleUntil(() -> !views(room.getWindow().getDecorView(), "watcher_name").isEmpty(), 15000);
        TextView name = (TextView) views(room.getWindow().getDecorView(), "watcher_name").get(0);
        assertEquals("テスト", name.getText().toString());
        name.performClick();
        TestServer.idleUntil(() -> {
            Intent next = shadowOf(room).peekNextStartedActivity();
            return next != null && next.getComponent() != null;
        }, 15000);
        Intent next = shadowOf(room).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith("BaseTimeLineActivity")
                || next.getComponent().getClassName().endsWith("TabProfileActivity"));
    }

    /** A lone watcher's row has the date label above it, as every first row of a day does. */
    @Test
    public void loneWatcherRowShowsItsDate() {
        openOwnRoom("dated").finish();
        Activity room = openRoom("dated");
        room.findViewById(R.id.watcher_button).performClick();
        TestServer.idleUntil(() -> !views(room.getWindow().getDecorView(), "watcher_name").isEmpty(), 15000);
        TextView date = (TextView) views(room.getWindow().getDecorView(), "watch_date").get(0);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertTrue(date.getText().length() > 0);
    }

    /** A watch of a day ago is listed under "yesterday" and without a time, which is kept for the last hour. */
    @Test
    public void watcherOfADayAgoIsListedUnderYesterday() throws ReflectiveOperationException {
        Activity room = openOwnRoom("watched yesterday");
        java.lang.reflect.Field field = TestServer.get().getClass().getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(TestServer.get());
        field = store.getClass().getDeclaredField("talks");
        field.setAccessible(true);
        Object talk = ((java.util.Map<?, ?>) field.get(store)).get(talkId);
        field = talk.getClass().getDeclaredField("watched");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Map<String, Long> watched = (java.util.Map<String, Long>) field.get(talk);
        TestServer.idleUntil(() -> !watched.isEmpty(), 15000);
        synchronized (store) {
            watched.replaceAll((user, date) -> date - 86400);
        }
        room.findViewById(R.id.watcher_button).performClick();
        TestServer.idleUntil(() -> !views(room.getWindow().getDecorView(), "watcher_name").isEmpty(), 15000);
        View row = (View) views(room.getWindow().getDecorView(), "watcher_name").get(0).getParent();
        while (views(row, "watch_date").isEmpty()) row = (View) row.getParent();
        assertEquals(room.getString(R.string.label_common_yesterday), ((TextView) views(row, "watch_date").get(0)).getText().toString());
        assertEquals(View.GONE, views(row, "watch_time").get(0).getVisibility());
    }

    @Test
    public void emptyCommentAndReportWithoutReasonCannotBeSent() {
        Activity room = openOwnRoom("rules");
        // an empty or blank comment keeps the send button off
        Intent intent = new Intent(app, PostCommentActivity.class);
        TestServer.idleUntil(() -> !views(room.getWindow().getDecorView(), "comment_editor").isEmpty(), 15000);
        views(room.getWindow().getDecorView(), "comment_editor").get(0).performClick();
        Activity write = TestServer.start(shadowOf(room).getNextStartedActivity());
        EditText field = write.findViewById(R.id.post_comment_edit_text);
        View send = write.findViewById(R.id.post_comment_send_button);
        field.setText("   ");
        assertFalse(send.isEnabled());
        field.setText("x");
        assertTrue(send.isEnabled());

        // a report needs a reason before it can be sent
        Activity report = TestServer.start(new ReportActivity.IntentBuilder(app).post(post).build());
        assertFalse(report.findViewById(R.id.report_send_button).isEnabled());
        ViewGroup reasons = report.findViewById(R.id.report_reason_group);
        ((android.widget.RadioButton) reasons.getChildAt(0)).setChecked(true);
        report.findViewById(R.id.report_send_button).performClick();
        TestServer.idleUntil(() -> report.getString(R.string.report_completed).equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    // ------------------------------------------------------------ helpers

    private static void clickText(View root, String text) {
        for (View v : views(root, TextView.class)) {
            if (text.contentEquals(((TextView) v).getText())) {
                clickable(v).performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** The view itself or its first descendant that reacts to a tap. */
    private static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        for (View c : views(v, View.class)) if (c.hasOnClickListeners()) return c;
        View p = v;
        while (!p.hasOnClickListeners()) p = (View) p.getParent();
        return p;
    }

    private static AlertDialog awaitDialog(Dialog previous) {
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog awaitMenu(Dialog previous) {
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && !views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).isEmpty(), 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        ListView list = (ListView) views(dialog.getWindow().getDecorView(), ListView.class).get(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    private static void choose(AlertDialog dialog, String label) {
        ListView list = (ListView) views(dialog.getWindow().getDecorView(), ListView.class).get(0);
        int i = items(dialog).indexOf(label);
        assertTrue(label, i >= 0);
        list.performItemClick(null, i, i);
        TestServer.idleFor(100);
    }

    /** The timeline row of a retalk. */
    private static View retalkRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof PostViewHolder && ((PostViewHolder) h).getPost() != null && ((PostViewHolder) h).getPost().isRTPost()) return h.itemView;
        }
        return null;
    }

    /** The timeline row whose post text is the given text. */
    private static View postRow(Activity room, String text) {
        for (View v : views(room.getWindow().getDecorView(), "post_text")) {
            if (text.equals(((TextView) v).getText().toString())) {
                View row = v;
                while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
                return row;
            }
        }
        return null;
    }

    private static List<View> views(View root, Object idNameOrClass) {
        List<View> out = new ArrayList<>();
        collect(root, idNameOrClass, out);
        return out;
    }

    private static void collect(View v, Object key, List<View> out) {
        boolean match = key instanceof Class ? ((Class<?>) key).isInstance(v)
                : v.getId() > 0 && key.equals(name(v));
        if (match) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), key, out);
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        for (View t : views(v, TextView.class)) sb.append(((TextView) t).getText()).append('\n');
        return sb.toString();
    }
}
