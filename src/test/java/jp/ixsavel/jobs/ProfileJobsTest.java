package jp.ixsavel.jobs;

import static jp.ixsavel.TestServer.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import jp.ixsavel.dao.NGGUser;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.AccountActivity;
import jp.ixsavel.view.activity.FindFriendActivity;
import jp.ixsavel.view.activity.QrCodeReaderActivity;
import jp.ixsavel.view.activity.QrCodeViewerActivity;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.talk.ReportActivity;
import jp.ixsavel.view.conversation.ConversationActivity;

/** Profiles and the social graph. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ProfileJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs up a mail user with the given name (mail is name@...); the app is then logged in as that user. Returns the user id. */
    private static String register(String mail, String name) {
        TestServer.signUp(app(), mail, name);
        return UserUtil.loadLoginUserId(app());
    }

    private static String register(String name) {
        return register(mail(), name);
    }

    /** Signs up Hanako, then Taro, who follows her and stays signed in; returns Hanako's id. */
    private static String hanakoFollowedByTaro() {
        String other = register("Hanako");
        register("Taro");
        TestServer.await(new UserModelHandler(app()).requestUserFollow(other, null));
        return other;
    }

    private static String mail() {
        return "p" + System.nanoTime() + "@mail.example";
    }

    private static Activity profile(String userId) {
        return TestServer.start(new Intent(app(), TabProfileActivity.class).putExtra(TabProfileActivity.EXTRA_USER_ID, userId));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }


    private static View shownText(Activity a, int id, String text) {
        return find(a.getWindow().getDecorView(), v -> v.getId() == id && v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static void until(Callable<Boolean> c) {
        TestServer.idleUntil(c, 15000);
    }

    private static int followers(String userId) {
        return TestServer.await(new UserModelHandler(app()).requestUserFollowCount(userId)).followerCount;
    }

    private static void clickDialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(which).performClick();
    }

    private static Activity next(Activity a, Class<?> expected) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return TestServer.start(next);
    }

    @Test
    public void viewProfile() {
        String other = register("Hanako");
        register("Taro");
        Activity a = profile(other);
        until(() -> "Hanako".equals(text(a, R.id.profile_nickname_text_view)));
        ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
        until(() -> "フォロワー\n0".equals(pager.getAdapter().getPageTitle(1).toString()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_follow_button).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.profile_edit_button).getVisibility());
    }

    /** At rest and on scroll: the toolbar whole below a clear status strip, the cover holding a follower's two-line profile. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileHeaderAtRestAndOnScroll() {
        String mailTaro = mail();
        String taro = register(mailTaro, "Taro");
        String other = register("Hanako");
        TestServer.await(new UserModelHandler(app()).requestUserEdit("Hanako", "一行目の自己紹介です。長めに書いたので折り返して二行になります。", null, null, null, false, null, false));
        TestServer.await(new UserModelHandler(app()).requestUserFollow(taro, null));
        TestServer.login(app(), mailTaro);
        TestServer.await(new UserModelHandler(app()).requestUser(other));
        Activity a = profile(other);
        until(() -> a.findViewById(R.id.profile_follow_status_text_view).isShown());
        ViewGroup toolbar = a.findViewById(R.id.toolbar_common);
        View strip = a.findViewById(R.id.profile_status_bar_view);
        assertEquals(0, Color.alpha(ViewUtil.getBackgroundColor(strip)));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            int[] at = new int[2];
            toolbar.getChildAt(i).getLocationInWindow(at);
            assertTrue(at[1] >= strip.getHeight());
        }
        ViewGroup cover = (ViewGroup) a.findViewById(R.id.profile_header_container_view);
        for (int i = 0; i < cover.getChildCount(); i++) {
            View child = cover.getChildAt(i);
            assertTrue(child.getVisibility() == View.GONE
                    || child.getTop() >= cover.getPaddingTop() && child.getBottom() <= cover.getHeight() - cover.getPaddingBottom());
        }
        RecyclerView list = (RecyclerView) find(a.findViewById(R.id.view_pager), v -> v instanceof RecyclerView && v.isShown());
        int[] tab = new int[2];
        list.scrollBy(0, 2000);
        TestServer.idleFor(300);
        a.findViewById(R.id.navig_tab).getLocationInWindow(tab);
        assertEquals(strip.getHeight(), tab[1]);
        assertEquals(-toolbar.getHeight(), toolbar.getY(), 0f);
        assertEquals(0xff, Color.alpha(ViewUtil.getBackgroundColor(strip)));
        list.scrollBy(0, -2000);
        TestServer.idleFor(300);
        assertEquals(0f, toolbar.getY(), 0f);
        assertEquals(0, Color.alpha(ViewUtil.getBackgroundColor(strip)));
    }

    @Test
    public void browseTalks() {
        String other = register("Hanako");
        register("Taro");
        Activity a = profile(other);
        ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
        until(() -> "トーク\n1".equals(pager.getAdapter().getPageTitle(0).toString()));
        until(() -> find(a.getWindow().getDecorView(), v -> v.getId() == R.id.talk_container_view) != null);
        find(a.getWindow().getDecorView(), v -> v.getId() == R.id.talk_container_view).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
    }

    @Test
    public void browseFollowLists() {
        String other = hanakoFollowedByTaro();
        Activity a = profile(other);
        until(() -> shownText(a, R.id.user_nick_name, "Taro") != null);
    }

    /** A follow from a follow list that the server refuses leaves the row's button as not following. */
    @Test
    public void refusedFollowFromAFollowListIsUndone() {
        String other = register("Hanako");
        String taro = register("Taro");
        TestServer.await(new UserModelHandler(app()).requestUserFollow(other, null));
        register("Jiro");
        Activity a = profile(other);
        until(() -> shownText(a, R.id.user_nick_name, "Taro") != null);
        View row = shownText(a, R.id.user_nick_name, "Taro");
        while (row.findViewById(R.id.user_follow_button) == null) row = (View) row.getParent();
        View button = row.findViewById(R.id.user_follow_button);
        TestServer.get().maintenance = true;
        try {
            button.performClick();
            assertTrue(button.isSelected());
            until(() -> !button.isSelected());
        } finally {
            TestServer.get().maintenance = false;
        }
        assertEquals(0, followers(taro));
    }

    @Test
    public void followAndUnfollow() {
        String other = register("Hanako");
        register("Taro");
        Activity a = profile(other);
        until(() -> "Hanako".equals(text(a, R.id.profile_nickname_text_view)));
        View button = a.findViewById(R.id.profile_follow_button);
        button.performClick();
        assertTrue(button.isSelected());
        until(() -> followers(other) == 1);
        button.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(() -> !button.isSelected());
        until(() -> followers(other) == 0);
    }

    /** An unfollow from the profile that the server refuses turns the button back to following. */
    @Test
    public void refusedUnfollowIsUndone() {
        String other = hanakoFollowedByTaro();
        Activity a = profile(other);
        View button = a.findViewById(R.id.profile_follow_button);
        until(() -> button.isSelected());
        TestServer.get().maintenance = true;
        try {
            button.performClick();
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            until(() -> "The service is under maintenance.".equals(ShadowToast.getTextOfLatestToast()));
            until(() -> button.isSelected());
        } finally {
            TestServer.get().maintenance = false;
        }
        assertEquals(1, followers(other));
    }

    @Test
    public void blockUser() {
        String other = hanakoFollowedByTaro();
        Activity a = profile(other);
        View button = a.findViewById(R.id.profile_follow_button);
        until(() -> button.isSelected());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_block));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(() -> !button.isSelected());
        List<NGGUser> blocked = TestServer.await(new UserModelHandler(app()).requestRelationBlockList());
        assertEquals(other, blocked.get(0).getUserId());
    }

    @Test
    public void reportUser() {
        String other = register("Hanako");
        register("Taro");
        Activity a = profile(other);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_report));
        Activity report = next(a, ReportActivity.class);
        RadioGroup reasons = (RadioGroup) report.findViewById(R.id.report_reason_group);
        reasons.check(reasons.getChildAt(0).getId());
        report.findViewById(R.id.report_send_button).performClick();
        until(() -> report.getString(R.string.report_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(report.isFinishing());
    }

    @Test
    public void sendDmFromProfile() {
        String mailTaro = mail();
        String me = register(mailTaro, "Taro");
        String other = register("Hanako");
        TestServer.await(new UserModelHandler(app()).requestUserFollow(me, null));
        TestServer.login(app(), mailTaro);
        TestServer.await(new UserModelHandler(app()).requestUserFollow(other, null));
        Activity a = profile(other);
        Menu menu = shadowOf(a).getOptionsMenu();
        until(() -> menu.findItem(3) != null);
        menu.performIdentifierAction(3, 0);
        next(a, ConversationActivity.class);
    }

    @Test
    public void editMyProfile() {
        String me = register("Taro");
        Activity a = profile(me);
        until(() -> "Taro".equals(text(a, R.id.profile_nickname_text_view)));
        // The QR code and settings items on the dark cover are drawn white.
        for (String title : new String[] {"QRコード", "設定"}) {
            View item = find(a.findViewById(R.id.toolbar_common), v -> v instanceof TextView && title.equals(((TextView) v).getText().toString()));
            assertEquals(title, Color.WHITE, ((TextView) item).getCurrentTextColor());
        }
        a.findViewById(R.id.profile_edit_button).performClick();
        Activity edit = next(a, AccountActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.account_name_edit_text);
        until(() -> "Taro".equals(name.getText().toString()));
        name.setText("Jiro");
        edit.findViewById(R.id.account_save_button).performClick();
        until(() -> edit.getString(R.string.account_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Jiro", TestServer.await(new UserModelHandler(app()).requestUser(me)).getName());
    }

    /** Hanako shows her QR code, Taro reads it from a picked image and lands on her profile. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showAndScanQrCode() throws Exception {
        String other = register("Hanako");
        Activity a = profile(other);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_qr_code));
        Activity viewer = next(a, QrCodeViewerActivity.class);
        assertEquals("Hanako", text(viewer, R.id.user_name));
        ImageView image = (ImageView) viewer.findViewById(R.id.qr_code_image);
        until(() -> image.getDrawable() instanceof BitmapDrawable);
        File file = new File(app().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((BitmapDrawable) image.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        register("Taro");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity reader = TestServer.start(new Intent(app(), QrCodeReaderActivity.class));
        reader.findViewById(R.id.qr_code_album_button).performClick();
        Intent pick = shadowOf(reader).getNextStartedActivityForResult().intent;
        shadowOf(reader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        until(() -> reader.isFinishing());
        Intent next;
        while ((next = shadowOf(reader).getNextStartedActivity()).getComponent() == null) ;
        assertEquals(TabProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(other, next.getStringExtra(TabProfileActivity.EXTRA_USER_ID));
    }

    /** The album asks for storage access first, and the picker opens once it is granted. */
    @Test
    public void albumOpensOnceStorageIsGranted() {
        register("Taro");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity reader = TestServer.start(new Intent(app(), QrCodeReaderActivity.class));
        reader.findViewById(R.id.qr_code_album_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(reader).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        reader.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(reader).getNextStartedActivityForResult().intent.getAction());
    }

    /** Reading a QR code rests on the scanner library's R numbers, kept in the app's sources: each must be the app's resource of that name. */
    @Test
    public void scannerLibraryReadsTheAppsResources() throws Exception {
        for (Class<?> lib : new Class<?>[]{me.dm7.barcodescanner.core.R.class, me.dm7.barcodescanner.zbar.R.class, me.dm7.barcodescanner.zxing.R.class}) {
            for (Class<?> type : lib.getDeclaredClasses()) {
                for (java.lang.reflect.Field f : type.getFields()) {
                    int app = Class.forName("jp.ixsavel.R$" + type.getSimpleName()).getField(f.getName()).getInt(null);
                    assertEquals(lib.getName() + "." + type.getSimpleName() + "." + f.getName(), app, f.getInt(null));
                }
            }
        }
    }

    @Test
    public void findFriends() {
        String other = register("Hanako");
        register("Taro");
        Activity a = TestServer.start(new Intent(app(), FindFriendActivity.class));
        until(() -> find(a.getWindow().getDecorView(), v -> v instanceof TextView && "Hanako".equals(((TextView) v).getText().toString())) != null);
    }

    /** The checks these jobs rest on: an empty name can't be saved, no report without a reason, a foreign QR code is refused. */
    @Test
    public void mistakesAreRefused() throws Exception {
        register("Taro");
        Activity edit = TestServer.start(new Intent(app(), AccountActivity.class));
        EditText name = (EditText) edit.findViewById(R.id.account_name_edit_text);
        until(() -> "Taro".equals(name.getText().toString()));
        name.setText("  ");
        assertFalse(edit.findViewById(R.id.account_save_button).isEnabled());

        Activity report = TestServer.start(new ReportActivity.IntentBuilder(app()).fromProfile(true).userId("x").build());
        assertFalse(report.findViewById(R.id.report_send_button).isEnabled());

        QrCodeReaderActivity reader = (QrCodeReaderActivity) TestServer.start(new Intent(app(), QrCodeReaderActivity.class));
        me.dm7.barcodescanner.zbar.Result result = new me.dm7.barcodescanner.zbar.Result();
        result.setContents("https://example.com/elsewhere");
        reader.handleResult(result);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reader.isFinishing());
    }
}
