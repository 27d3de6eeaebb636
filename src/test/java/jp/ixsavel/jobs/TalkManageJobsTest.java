package jp.ixsavel.jobs;

import static jp.ixsavel.TestServer.first;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.view.activity.talk.custom.TalkCustomSettingActivity;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.ImageProxyActivity;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.TalkMemberListActivity;
import jp.ixsavel.view.activity.talk.AddMemberActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.activity.talk.TalkEditActivity;

@RunWith(RobolectricTestRunner.class)
public class TalkManageJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /** The database the app keeps in a static field still holds earlier tests' friends. */
    @Before
    public void freshDatabase() {
        BaseModelHandler.closeDatabase();
    }

    /** Signs up a fresh user; returns the mail. */
    private static String newUser(Application app) {
        String mail = "tm" + UUID.randomUUID() + "@mail.example";
        TestServer.signUp(app, mail);
        return mail;
    }

    /** Signs up someone who follows me and whom I follow back; I am logged in again after. */
    private static void friendOf(Application app, String myMail) {
        String me = UserUtil.loadLoginUserId(app);
        newUser(app);
        String friend = UserUtil.loadLoginUserId(app);
        first(new UserModelHandler(app).requestUserFollow(me, null));
        TestServer.login(app, myMail);
        first(new UserModelHandler(app).requestUserFollow(friend, null));
        first(new UserModelHandler(app).requestUser(friend));
    }

    /** The add-member screen opened from the edit screen, once it lists the given number of friends. */
    private static AddMemberActivity openAddMember(TalkEditActivity edit, int friendCount) {
        edit.findViewById(R.id.add_member_view).performClick();
        AddMemberActivity add = (AddMemberActivity) TestServer.start(shadowOf(edit).getNextStartedActivityForResult().intent);
        ListView friends = add.findViewById(R.id.follower_list);
        TestServer.idleUntil(() -> friends.getChildCount() == friendCount, 10000);
        return add;
    }

    /** Hands the add-member screen's result back to the edit screen that opened it. */
    private static void returnTo(TalkEditActivity edit, AddMemberActivity add) {
        shadowOf(edit).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    private static NGGTalk newTalk(Application app, String name) {
        return first(new TalkModelHandler(app).requestTalkRegister("", name, "about", null));
    }

    private static NGGTalk serverTalk(Application app, String talkId) {
        return first(new TalkModelHandler(app).requestOneTalkInfo(talkId));
    }

    /** TalkEditActivity as the profile's "create talk" row or the talk menu's "edit" starts it. */
    private static TalkEditActivity openEdit(NGGTalk talk, boolean create) {
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        TalkEditActivity.launchActivity(from, talk, create);
        TalkEditActivity edit = (TalkEditActivity) TestServer.start(shadowOf(from).getNextStartedActivity());
        TestServer.idleUntil(() -> ((ViewGroup) edit.findViewById(R.id.talk_member_list)).getChildCount() > 0, 10000);
        return edit;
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

    private static String dialogText() {
        return String.join("|", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void submit(TalkEditActivity edit) {
        edit.findViewById(R.id.edit_talk_toolbar).findViewById(R.id.submit_button).performClick();
        TestServer.idleUntil(edit::isFinishing, 10000);
    }

    @Test
    public void createTalk() {
        Application app = RuntimeEnvironment.getApplication();
        newUser(app);
        TalkEditActivity edit = openEdit(null, true);
        ((EditText) edit.findViewById(R.id.talk_title)).setText("Brand new talk");
        ((EditText) edit.findViewById(R.id.talk_detail)).setText("what it is about");
        submit(edit);

        // The new talk's timeline opens.
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(BaseTimeLineActivity.class.getName(), next.getComponent().getClassName());
        NGGTalk talk = serverTalk(app, next.getStringExtra(BaseTimeLineActivity.TALK_ID));
        assertEquals("Brand new talk", talk.getName());
        assertEquals("what it is about", talk.getDetail());
        assertTrue(talk.isOwnerTalk(app));
    }

    @Test
    public void editTalk() {
        Application app = RuntimeEnvironment.getApplication();
        newUser(app);
        NGGTalk talk = newTalk(app, "Old name");
        TalkEditActivity edit = openEdit(talk, false);
        EditText title = edit.findViewById(R.id.talk_title);
        assertEquals("Old name", title.getText().toString());
        title.setText("New name");
        // The app keeps its cached talk unless the server's update time (in seconds) is newer,
        // so the edit is made in a later second than the creation, as a user would.
        TestServer.idleFor(1100);
        submit(edit);
        assertEquals("New name", serverTalk(app, talk.getTalkId()).getName());
    }

    /** Choosing "delete picture" and then picking a picture saves that picture as the talk's thumbnail. */
    @Test
    public void editTalkPictureAfterDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newUser(app);
        NGGTalk talk = newTalk(app, "Pictured");
        TalkEditActivity edit = openEdit(talk, false);
        File photo = new File(app.getFilesDir(), "talk.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        byte[] picked = Files.readAllBytes(photo.toPath());
        Intent[] replies = {new Intent().putExtra(ImageProxyActivity.SELECT_DELETE, true), new Intent().setData(Uri.fromFile(photo))};
        for (Intent reply : replies) {
            edit.findViewById(R.id.talk_thumbnail).performClick();
            shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, reply);
        }
        TestServer.idleFor(1100);
        submit(edit);
        try (InputStream in = new URL(serverTalk(app, talk.getTalkId()).getThumbnail()).openStream()) {
            assertArrayEquals(picked, in.readAllBytes());
        }
    }

    @Test
    public void addMemberThenMemberLeaves() {
        Application app = RuntimeEnvironment.getApplication();
        // Two users who follow each other are friends.
        String mailB = newUser(app);
        String userB = UserUtil.loadLoginUserId(app);
        String mailA = newUser(app);
        String userA = UserUtil.loadLoginUserId(app);
        first(new UserModelHandler(app).requestUserFollow(userB, null));
        TestServer.login(app, mailB);
        first(new UserModelHandler(app).requestUserFollow(userA, null));
        TestServer.login(app, mailA);
        first(new UserModelHandler(app).requestUser(userB));

        NGGTalk talk = newTalk(app, "Friends");
        TalkEditActivity edit = openEdit(talk, false);
        AddMemberActivity add = openAddMember(edit, 1);
        ((ListView) add.findViewById(R.id.follower_list)).getChildAt(0).performClick();
        add.findViewById(R.id.add_member_toolbar).findViewById(R.id.submit_button).performClick();
        returnTo(edit, add);
        submit(edit);
        assertTrue(serverTalk(app, talk.getTalkId()).getMembers().contains(userB));

        // B, now a member, leaves the talk from its edit screen; B cannot close it.
        TestServer.login(app, mailB);
        NGGTalk asB = serverTalk(app, talk.getTalkId());
        TalkEditActivity leave = openEdit(asB, false);
        leave.findViewById(R.id.talk_close_button).performClick();
        assertTrue(dialogText().contains(leave.getString(R.string.label_cannot_talk_close_non_owner)));
        leave.findViewById(R.id.talk_exit_button).performClick();
        confirm();
        TestServer.idleUntil(leave::isFinishing, 10000);
        assertFalse(serverTalk(app, talk.getTalkId()).getMembers().contains(userB));
    }

    /** Picking from the list (as ListView picks a row) counts exactly the people picked, and they are the ones added. */
    @Test
    public void addMemberCountsThePicks() {
        Application app = RuntimeEnvironment.getApplication();
        String mailA = newUser(app);
        friendOf(app, mailA);
        friendOf(app, mailA);
        NGGTalk talk = newTalk(app, "Picked");
        TalkEditActivity edit = openEdit(talk, false);
        AddMemberActivity add = openAddMember(edit, 2);
        ListView friends = add.findViewById(R.id.follower_list);
        TextView button = add.findViewById(R.id.add_member_toolbar).findViewById(R.id.submit_button);
        String dropped = ((NGGUser) friends.getItemAtPosition(0)).getUserId(), kept = ((NGGUser) friends.getItemAtPosition(1)).getUserId();
        // pick one, pick the other, unpick the first
        int[] rows = {0, 1, 0}, counts = {1, 2, 1};
        for (int i = 0; i < rows.length; i++) {
            friends.performItemClick(friends.getChildAt(rows[i]), rows[i], 0);
            assertEquals(add.getString(R.string.label_add_member, counts[i]), button.getText().toString());
        }
        button.performClick();
        returnTo(edit, add);
        submit(edit);
        String members = serverTalk(app, talk.getTalkId()).getMembers();
        assertTrue(members.contains(kept));
        assertFalse(members.contains(dropped));
    }

    @Test
    public void closeTalkAndViewMembers() {
        Application app = RuntimeEnvironment.getApplication();
        newUser(app);
        NGGTalk talk = newTalk(app, "Closing soon");

        // The talk menu's "members" shows the owner.
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        TalkMemberListActivity.launchActivity(from, talk);
        Activity members = TestServer.start(shadowOf(from).getNextStartedActivity());
        TestServer.idleFor(200);
        assertTrue(texts(members.getWindow().getDecorView()).contains("テスト"));

        // Closed in a later second than the creation, as a user would: the app keeps its cached
        // talk unless the server's update time (in seconds) is newer.
        TestServer.idleFor(1100);
        TalkEditActivity edit = openEdit(talk, false);
        edit.findViewById(R.id.talk_close_button).performClick();
        confirm();
        TestServer.idleUntil(edit::isFinishing, 10000);
        assertTrue(serverTalk(app, talk.getTalkId()).isClosed());
    }

    @Test
    public void customiseTalkLook() {
        Application app = RuntimeEnvironment.getApplication();
        newUser(app);
        // A fresh install holds no talk-look setting until the main screen has come up once.
        ApplicationConst.talkCustomGlobalSetting = null;
        TestServer.start(new Intent(app, MainActivity.class));
        TestServer.idleUntil(() -> !TextUtils.isEmpty(AppSettingUtil.loadTalkCustomGlobalSetting(app)), 10000);
        NGGTalk talk = newTalk(app, "Colourful");
        TalkUiSetting ui = first(new TalkModelHandler(app).getTalkCustomUiSetting(talk.getTalkCode(), true));
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        from.startActivity(new TalkCustomSettingActivity.IntentBuilder(from).talkUiSetting(ui).talkName(talk.getName()).build());
        Activity custom = TestServer.start(shadowOf(from).getNextStartedActivity());

        RecyclerView colors = custom.findViewById(R.id.color_selection_list);
        TestServer.idleUntil(() -> colors.getChildCount() > 1, 10000);
        assertTrue(((RecyclerView) custom.findViewById(R.id.background_list)).getAdapter().getItemCount() > 1);
        colors.getChildAt(1).findViewById(R.id.color_selection).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        custom.findViewById(R.id.save).performClick();
        TestServer.idleUntil(custom::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(custom).getResultCode());
        Integer chosen = ApplicationConst.talkCustomGlobalSetting.enableTalkColors.get(1).id;
        assertEquals(chosen, first(new TalkModelHandler(app).getTalkCustomUiSetting(talk.getTalkCode(), true)).color.id);
    }

    @Test
    public void talkEditRules() {
        Application app = RuntimeEnvironment.getApplication();
        newUser(app);
        // The main talk can neither be left nor closed.
        NGGTalk main = first(new UserModelHandler(app).requestMainTalk(null));
        TalkEditActivity edit = openEdit(main, false);
        edit.findViewById(R.id.talk_exit_button).performClick();
        assertTrue(dialogText().contains(edit.getString(R.string.label_cannot_talk_close)));
        edit.findViewById(R.id.talk_close_button).performClick();
        assertTrue(dialogText().contains(edit.getString(R.string.label_cannot_talk_close)));
        assertFalse(serverTalk(app, main.getTalkId()).isClosed());

        // A talk without a title cannot be created.
        TalkEditActivity create = openEdit(null, true);
        ((EditText) create.findViewById(R.id.talk_title)).setText("");
        assertFalse(create.findViewById(R.id.edit_talk_toolbar).findViewById(R.id.submit_button).isEnabled());
    }
}
