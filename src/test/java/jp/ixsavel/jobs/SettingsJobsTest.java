package jp.ixsavel.jobs;

import static jp.ixsavel.TestServer.find;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.twitter.sdk.android.TwitterStandIn;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.AppSettingActivity;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.PasswordChangeActivity;
import jp.ixsavel.view.activity.WebViewActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.activity.talk.SharePostActivity;
import jp.ixsavel.view.activity.registration.ConfirmSendActivity;
import jp.ixsavel.view.activity.registration.RequestSmsCodeActivity;
import jp.ixsavel.view.activity.registration.ValidationActivity;
import jp.ixsavel.view.activity.SplashActivity;

/** Settings, account, sharing in and the browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp")
public class SettingsJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String register() {
        String mail = "s" + System.nanoTime() + "@mail.example";
        // the database the app keeps in a static field still holds earlier tests' talks
        BaseModelHandler.closeDatabase();
        TestServer.signUp(app(), mail);
        return mail;
    }

    /** Reads the token the app's handlers share. */
    private abstract static class Token extends CommonModelHandler {
        Token() { super(app()); }
        static String get() { return mToken; }
    }

    private static Activity settings() {
        Activity a = TestServer.start(new Intent(app(), AppSettingActivity.class));
        TestServer.idleUntil(() -> Token.get() != null, 10000);
        return a;
    }


    private static View shown(Activity a, String text) {
        return find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Taps the settings row whose title is the given text. */
    private static void tapRow(Activity a, String title) {
        View t = shown(a, title);
        assertNotNull("row " + title, t);
        View row = t;
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) row = (View) row.getParent();
        row.performClick();
        TestServer.idleFor(100);
    }

    private static void dialogButton(int which) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        TestServer.idleFor(100);
    }

    /** Whether the dialog in front shows the text. */
    private static boolean dialogShows(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null;
    }

    /** Taps a settings row and starts the screen it opens. */
    private static Activity open(Activity settings, String title) {
        tapRow(settings, title);
        Activity next = TestServer.start(shadowOf(settings).getNextStartedActivity());
        TestServer.idleFor(300);
        return next;
    }

    @Test
    public void logOutGoesToSplashWithTheLoginCleared() {
        register();
        Activity a = settings();
        tapRow(a, a.getString(R.string.logout));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(TextUtils.isEmpty(AppSettingUtil.loadApplicationUUID(app())));
    }

    @Test
    public void clearCacheReloadsMain() {
        register();
        Activity a = settings();
        tapRow(a, a.getString(R.string.label_app_setting_cache_clear));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void removingTheOnlyLoginIsRefused() {
        String mail = register();
        Activity a = settings();
        tapRow(a, mail);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestServer.idleFor(1000);
        assertNotNull(shown(a, mail));
        assertTrue(UserUtil.isLoginWithMail(app()));
    }

    /** Waits for the screen the app starts next, checks its class and starts it. */
    private static Activity next(Class<?> expected) {
        final Intent[] found = {null};
        TestServer.idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000);
        assertEquals(expected.getName(), found[0].getComponent().getClassName());
        Activity a = TestServer.start(found[0]);
        TestServer.idleFor(200);
        return a;
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        TestServer.idleUntil(v::isEnabled, 5000);
        v.performClick();
        TestServer.idleFor(100);
    }

    @Test
    public void addPhoneLoginThenRemoveMailLogin() {
        String mail = register();
        String phone = "080" + String.format("%08d", System.nanoTime() / 1000 % 100000000L);
        Activity s = settings();
        String set = s.getString(R.string.set);
        tapRow(s, set);
        Activity request = next(RequestSmsCodeActivity.class);
        ((TextView) request.findViewById(R.id.request_sms_phone_edit_text)).setText(phone);
        click(request, R.id.register_button);
        click(next(ConfirmSendActivity.class), R.id.register_button);
        Activity validation = next(ValidationActivity.class);
        ((TextView) validation.findViewById(R.id.validation_code_edittext)).setText(TestServer.get().codeFor(phone));
        click(validation, R.id.register_button);
        TestServer.idleUntil(() -> UserUtil.isLoginWithTelephone(app()), 10000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(s);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(s);
        TestServer.idleUntil(() -> shown(s, set) == null, 10000);

        tapRow(s, mail);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestServer.idleUntil(() -> shown(s, set) != null, 10000);
        assertFalse(UserUtil.isLoginWithMail(app()));
    }

    @Test
    public void linkAndUnlinkTwitter() {
        register();
        TwitterStandIn.setSignInAccount(new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), System.nanoTime()));
        try {
            Activity s = settings();
            tapRow(s, s.getString(R.string.twitter));
            TestServer.idleUntil(() -> UserUtil.isLoginWithTwitter(app()), 10000);
            tapRow(s, s.getString(R.string.twitter));
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            TestServer.idleUntil(() -> !UserUtil.isLoginWithTwitter(app()), 10000);
            assertFalse(AppSettingUtil.loadWriteToTwitterFlag(app()));
        } finally {
            TwitterStandIn.reset();
        }
    }

    @Test
    public void changePassword() {
        register();
        Activity s = settings();
        PasswordChangeActivity a = (PasswordChangeActivity) open(s, s.getString(R.string.password_change));
        ((EditText) a.findViewById(R.id.request_password_edit_text)).setText("wrongpass1");
        ((EditText) a.findViewById(R.id.new_password_first_edit_text)).setText("newpass22");
        ((EditText) a.findViewById(R.id.new_password_second_edit_text)).setText("newpass23");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_password_finish_finish));
        assertTrue(dialogShows(a.getString(R.string.wrong_secondary_password)));
        ((EditText) a.findViewById(R.id.new_password_second_edit_text)).setText("newpass22");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_password_finish_finish));
        TestServer.idleUntil(() -> dialogShows(a.getString(R.string.password_incorrect)), 10000);
        ((EditText) a.findViewById(R.id.request_password_edit_text)).setText("password1");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_password_finish_finish));
        TestServer.idleUntil(() -> dialogShows(a.getString(R.string.save_password_change)), 10000);
    }

    /** The first tap on a show button reveals that password. */
    @Test
    public void showPasswordOnFirstTap() {
        register();
        Activity s = settings();
        PasswordChangeActivity a = (PasswordChangeActivity) open(s, s.getString(R.string.password_change));
        click(a, R.id.request_show_password_button);
        assertEquals(a.getString(R.string.hide), ((TextView) a.findViewById(R.id.request_show_password_button)).getText().toString());
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) a.findViewById(R.id.request_password_edit_text)).getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void unblockAUserFromTheBlockList() {
        TestServer.signUp(app(), "b" + System.nanoTime() + "@mail.example");
        String blocked = UserUtil.loadLoginUserId(app());
        register();
        Activity s = settings();
        TestServer.await(new UserModelHandler(app()).requestRelationBlock(blocked));
        Activity a = open(s, s.getString(R.string.label_app_setting_friends_block_user_action));
        TestServer.idleUntil(() -> find(a.getWindow().getDecorView(), v -> v.getId() == R.id.block_remove_button) != null, 10000);
        find(a.getWindow().getDecorView(), v -> v.getId() == R.id.block_remove_button).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestServer.idleUntil(() -> find(a.getWindow().getDecorView(), v -> v.getId() == R.id.block_remove_button) == null, 10000);
        java.util.List<?> left = TestServer.await(new UserModelHandler(app()).requestRelationBlockList());
        assertTrue(left == null || left.isEmpty());
    }

    @Test
    public void deleteMyAccount() {
        register();
        Activity s = settings();
        Activity a = open(s, s.getString(R.string.account_delete));
        View remove = a.findViewById(R.id.account_remove_button);
        assertFalse(remove.isEnabled());
        RadioGroup reasons = a.findViewById(R.id.account_remove_reason_group);
        ((RadioButton) reasons.getChildAt(1)).setChecked(true);
        assertTrue(remove.isEnabled());
        remove.performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestServer.idleUntil(() -> {
            Intent i = shadowOf(a).peekNextStartedActivity();
            return i != null && SplashActivity.class.getName().equals(i.getComponent().getClassName());
        }, 10000);
        assertTrue(TextUtils.isEmpty(AppSettingUtil.loadApplicationUUID(app())));
    }

    @Test
    public void infoPagesAboutAndSupport() {
        register();
        Activity s = settings();
        tapRow(s, s.getString(R.string.help));
        Intent web = shadowOf(s).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        Activity about = open(s, s.getString(R.string.about_755));
        assertNotNull(shown(about, about.getString(R.string.about_version)));
        tapRow(s, s.getString(R.string.label_app_setting_friends_user_support_action));
        Intent mail = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(s.getString(R.string.support_mail_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void shareTextIntoATalk() {
        register();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")
                .setClass(app(), SharePostActivity.class);
        Activity a = TestServer.start(send);
        // the send button waits for the member talk list's first talk
        TestServer.idleUntil(() -> ((TextView) a.findViewById(R.id.share_talk_title)).length() > 0, 10000);
        assertEquals("shared words", ((EditText) a.findViewById(R.id.share_post_text)).getText().toString());
        a.findViewById(R.id.send_post_button).performClick();
        TestServer.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        assertEquals(BaseTimeLineActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** A share link whose text holds a percent sign and a plus ("50% off + more") shows that text on the share screen. */
    @Test
    public void shareLinkTextKeepsPercentAndPlus() {
        register();
        Uri link = Uri.parse("jpixsavel://ixsavel.example/postRequest?text=50%25%20off%20%2B%20more");
        Activity main = TestServer.start(new Intent(Intent.ACTION_VIEW, link).setClass(app(), MainActivity.class));
        Intent share = shadowOf(main).getNextStartedActivity();
        while (!SharePostActivity.class.getName().equals(share.getComponent().getClassName())) share = shadowOf(main).getNextStartedActivity();
        Activity a = TestServer.start(share);
        assertEquals("50% off + more", ((EditText) a.findViewById(R.id.share_post_text)).getText().toString());
    }

    /** A picture shared from another app, alone or with words, ends as a photo post holding that picture. */
    @Test
    public void shareImageIntoATalk() throws Exception {
        register();
        File photo = new File(app().getFilesDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        for (String words : new String[]{"", "with words"}) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
                    .setClass(app(), SharePostActivity.class);
            Activity a = TestServer.start(send);
            TestServer.idleUntil(() -> ((TextView) a.findViewById(R.id.share_talk_title)).length() > 0, 10000);
            ((EditText) a.findViewById(R.id.share_post_text)).setText(words);
            a.findViewById(R.id.send_post_button).performClick();
            TestServer.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
            Intent timeline = shadowOf(a).getNextStartedActivity();
            NGGPost post = TestServer.await(new TalkModelHandler(app()).requestTalkPostList(timeline.getStringExtra(BaseTimeLineActivity.TALK_ID),
                    String.valueOf(timeline.getIntExtra(BaseTimeLineActivity.POST_ID, 0)))).get(0);
            assertEquals(words.isEmpty() ? 3 : 7, post.getPostType());
            assertTrue(post.getBody().contains(words));
            try (InputStream in = new URL(post.getImage()).openStream()) {
                assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void browserSendsPuidAndSharesTheUrl() {
        register();
        String url = TestServer.get().base() + "/";
        Activity a = TestServer.start(new Intent(app(), WebViewActivity.class).putExtra("url", url).putExtra("title", "page"));
        WebView web = a.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getLastAdditionalHttpHeaders().get("X-7gogo-Puid"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertTrue(share.toString() + share.getExtras(), String.valueOf(share.getExtras()).contains(url));
    }

    @Test
    public void newsReaderFollowsTheSourceTalk() {
        TestServer.signUp(app(), "n" + System.nanoTime() + "@mail.example");
        String news = TestServer.await(new TalkModelHandler(app()).getMemberTalkList().first()).get(0).getTalkId();
        register();
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("url", TestServer.get().base() + "/")
                .putExtra("talkId", news).putExtra("sourceTalkId", news).putExtra("postId", 1).putExtra("sourcePostId", 1)
                .putExtra("talkThumbnail", TestServer.get().base() + "/t.png").putExtra("title", "news");
        Activity a = TestServer.start(intent);
        TestServer.idleUntil(() -> Token.get() != null, 10000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        // The follow button is in the menu until the user follows the talk.
        assertTrue(a.findViewById(R.id.talk_follow).getVisibility() != View.GONE);
        a.findViewById(R.id.talk_follow).performClick();
        TestServer.idleUntil(() -> a.findViewById(R.id.talk_follow).getVisibility() == View.GONE, 10000);
    }
}
