package jp.ixsavel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.TwitterStandIn;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.utils.AddressBookUtil;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.view.activity.BaseReceiveBroadcastActivity;
import jp.ixsavel.utils.DeviceInfoUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.SplashActivity;
import jp.ixsavel.view.activity.WebViewActivity;
import jp.ixsavel.view.activity.registration.AccountInheritActivity;
import jp.ixsavel.view.activity.registration.AccountInheritInfoActivity;
import jp.ixsavel.view.activity.registration.AttentionCallActivity;
import jp.ixsavel.view.activity.registration.ConfirmSendActivity;
import jp.ixsavel.view.activity.registration.MailLoginActivity;
import jp.ixsavel.view.activity.registration.MailRegisterActivity;
import jp.ixsavel.view.activity.registration.PasswordInputActivity;
import jp.ixsavel.view.activity.registration.PhoneBookActivity;
import jp.ixsavel.view.activity.registration.RequestSmsCodeActivity;
import jp.ixsavel.view.activity.registration.SNSInfoFetchActivity;
import jp.ixsavel.view.activity.registration.UserRegistrationActivity;
import jp.ixsavel.view.activity.registration.ValidationActivity;

@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static int users;

    private static String mail() {
        return "signup" + System.nanoTime() + "_" + (users++) + "@mail.example";
    }

    private static String phone() {
        return "090" + String.format("%08d", (System.nanoTime() / 1000 + users++) % 100000000L);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Activity launcher() {
        Context app = app();
        return TestServer.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Waits for the screen the app starts next (the latest started), checks its class and starts it. */
    private static Activity next(Class<?> expected) {
        return TestServer.start(nextIntent(expected));
    }

    private static Intent nextIntent(Class<?> expected) {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = {null};
        // permission requests have no component: passed over
        TestServer.idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000);
        assertEquals(expected.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        TestServer.idleFor(50);
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        TestServer.idleUntil(v::isEnabled, 5000);
        v.performClick();
    }

    /** A fresh install shows the sign-up buttons on the launcher. */
    @Test
    public void openAppFreshShowsSignUpButtons() {
        Activity splash = launcher();
        TestServer.idleFor(300);
        assertTrue(splash instanceof SplashActivity);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.button_container_layout).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.mail_button).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.telephone_button).getVisibility());
        assertFalse(splash.isFinishing());
    }

    /** A registered user goes on to the main screen. */
    @Test
    public void openAppRegisteredGoesToMain() {
        TestServer.signUp(app(), mail());
        Activity splash = launcher();
        nextIntent(MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    /** On the main screen the app connects and registers its push token with the server. */
    @Test
    public void connectsAndRegistersDevice() {
        TestServer.signUp(app(), mail());
        launcher();
        next(MainActivity.class);
        TestServer.idleUntil(() -> {
            String token = AppSettingUtil.getDeviceToken(app());
            return token != null && !token.isEmpty() && TestServer.get().hasDevice(token);
        }, 10000);
    }

    /** Mail sign-up through the screens ends on the main screen. */
    @Test
    public void signUpWithMail() {
        String mail = mail();
        Activity splash = launcher();
        TestServer.idleFor(300);
        click(splash, R.id.mail_button);
        Activity login = next(MailLoginActivity.class);
        click(login, R.id.register_button);
        Activity register = next(MailRegisterActivity.class);
        type(register, R.id.request_mail_edit_text, mail);
        click(register, R.id.register_button);
        Activity confirm = next(ConfirmSendActivity.class);
        assertEquals(mail, ((TextView) confirm.findViewById(R.id.phone_textview)).getText().toString());
        click(confirm, R.id.register_button);
        Activity validation = next(ValidationActivity.class);
        type(validation, R.id.validation_code_edittext, TestServer.get().codeFor(mail));
        click(validation, R.id.register_button);
        next(AccountInheritInfoActivity.class);
        Activity password = next(PasswordInputActivity.class);
        type(password, R.id.request_password_edit_text, "secret12");
        click(password, R.id.register_button);
        Activity profile = next(UserRegistrationActivity.class);
        type(profile, R.id.user_name, "Mail User");
        click(profile, R.id.register_button);
        nextIntent(MainActivity.class);
        assertTrue(TestServer.await(new AccountModelHandler(app()).isRegistered()));

        // the server holds the account: its mail and password log in
        new AccountModelHandler(app()).clearRegistrationData();
        TestServer.await(new AccountModelHandler(app()).mailLogin(mail, "secret12"));
    }

    /** Mail + password login through the login screen. */
    @Test
    public void logInWithMail() {
        String mail = mail();
        TestServer.signUp(app(), mail);
        new AccountModelHandler(app()).clearRegistrationData();
        Activity splash = launcher();
        TestServer.idleFor(300);
        click(splash, R.id.mail_button);
        Activity login = next(MailLoginActivity.class);
        type(login, R.id.request_mail_edit_text, mail);
        type(login, R.id.request_password_edit_text, "password1");
        click(login, R.id.login_button);
        nextIntent(MainActivity.class);
        assertTrue(TestServer.await(new AccountModelHandler(app()).isRegistered()));
    }

    /** A press on the mail login button that is cancelled (as a scroll takes the touch) gives the button its colour back. */
    @Test
    public void cancelledPressOnALoginButtonRestoresItsColour() {
        Activity request = TestServer.start(intentOf(RequestSmsCodeActivity::launchActivityForLoginTelephone));
        View mail = request.findViewById(R.id.login_button_mail);
        int colour = ((android.graphics.drawable.ColorDrawable) mail.getBackground()).getColor();
        long now = android.os.SystemClock.uptimeMillis();
        mail.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotEquals(colour, ((android.graphics.drawable.ColorDrawable) mail.getBackground()).getColor());
        mail.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(colour, ((android.graphics.drawable.ColorDrawable) mail.getBackground()).getColor());
    }

    /** Phone sign-up, address-book matching turned off, ends on the main screen. */
    @Test
    public void signUpWithPhone() {
        String phone = phone();
        Activity splash = launcher();
        TestServer.idleFor(300);
        click(splash, R.id.telephone_button);
        Activity request = next(RequestSmsCodeActivity.class);
        type(request, R.id.request_sms_phone_edit_text, phone);
        click(request, R.id.register_button);
        Activity confirm = next(ConfirmSendActivity.class);
        click(confirm, R.id.register_button);
        Activity validation = next(ValidationActivity.class);
        type(validation, R.id.validation_code_edittext, TestServer.get().codeFor(phone));
        click(validation, R.id.register_button);
        next(AccountInheritInfoActivity.class);
        Activity book = next(PhoneBookActivity.class);
        assertTrue(AddressBookUtil.loadRegisterUpload(app()));
        book.findViewById(R.id.phone_book_switch).performClick();
        assertFalse(AddressBookUtil.loadRegisterUpload(app()));
        click(book, R.id.register_button);
        Activity profile = next(UserRegistrationActivity.class);
        type(profile, R.id.user_name, "Phone User");
        click(profile, R.id.register_button);
        nextIntent(MainActivity.class);
        assertTrue(TestServer.await(new AccountModelHandler(app()).isRegistered()));
    }

    /** The carrier picked in the spinner is the one the code request sends. */
    @Test
    public void phoneSignUpSendsPickedCarrier() {
        Activity request = TestServer.start(intentOf(RequestSmsCodeActivity::launchActivityForRegisterTelephone));
        ((TextView) request.findViewById(R.id.carrier_spinner)).setText("au");
        type(request, R.id.request_sms_phone_edit_text, phone());
        click(request, R.id.register_button);
        click(next(ConfirmSendActivity.class), R.id.register_button);
        next(ValidationActivity.class);
        assertEquals(String.valueOf(DeviceInfoUtil.CARRIER_ID_AU), AppSettingUtil.loadCarrier(app()));
    }

    /** The same phone on a new install takes over the existing account. */
    @Test
    public void takeOverExistingAccount() {
        String phone = phone();
        AccountModelHandler handler = new AccountModelHandler(app());
        TestServer.await(handler.requestAuthCode(DeviceInfoUtil.getCarrier(app()), phone));
        TestServer.await(handler.validateAuthCode(TestServer.get().codeFor(phone)));
        TestServer.await(handler.requestAccountRegister("Old Owner", "", null, null));
        handler.clearRegistrationData();

        Activity splash = launcher();
        TestServer.idleFor(300);
        click(splash, R.id.telephone_button);
        Activity request = next(RequestSmsCodeActivity.class);
        type(request, R.id.request_sms_phone_edit_text, phone);
        click(request, R.id.register_button);
        click(next(ConfirmSendActivity.class), R.id.register_button);
        Activity validation = next(ValidationActivity.class);
        type(validation, R.id.validation_code_edittext, TestServer.get().codeFor(phone));
        click(validation, R.id.register_button);
        next(AccountInheritInfoActivity.class);
        Activity inherit = next(AccountInheritActivity.class);
        assertEquals("Old Owner", ((TextView) inherit.findViewById(R.id.inherit_user_name_textview)).getText().toString());
        click(inherit, R.id.inherit_proceed_button);
        nextIntent(MainActivity.class);
        assertTrue(TestServer.await(new AccountModelHandler(app()).isRegistered()));
    }

    /** "start a new account" on the take-over screen moves the mail login, with its password, to the new account. */
    @Test
    public void newAccountTakesOverLogin() {
        String mail = mail();
        TestServer.signUp(app(), mail, "Old Owner");
        String old = UserUtil.loadLoginUserId(app());
        AccountModelHandler handler = new AccountModelHandler(app());
        handler.clearRegistrationData();
        TestServer.await(handler.requestMailAuthCode(mail));
        TestServer.await(handler.validateMailAuthCode(TestServer.get().codeFor(mail)));
        TestServer.start(new Intent(app(), AccountInheritInfoActivity.class));
        click(next(AccountInheritActivity.class), R.id.inherit_new_account_button);
        Activity profile = next(UserRegistrationActivity.class);
        type(profile, R.id.user_name, "New Owner");
        click(profile, R.id.register_button);
        nextIntent(MainActivity.class);
        String created = UserUtil.loadLoginUserId(app());
        assertNotEquals(old, created);
        // the login is the new account's alone: it logs in there, not to the old one
        handler.clearRegistrationData();
        TestServer.await(handler.mailLogin(mail, "password1"));
        assertEquals(created, UserUtil.loadLoginUserId(app()));
    }

    /** An app closed after the code was sent reopens on the code screen, and the code still works. */
    @Test
    public void resumeInterruptedSignUp() {
        String mail = mail();
        TestServer.await(new AccountModelHandler(app()).requestMailAuthCode(mail));
        launcher();
        Intent top = nextIntent(ValidationActivity.class);
        nextIntent(MailRegisterActivity.class); // beneath it, to go back to
        Activity validation = TestServer.start(top);
        type(validation, R.id.validation_code_edittext, TestServer.get().codeFor(mail));
        click(validation, R.id.register_button);
        next(AccountInheritInfoActivity.class);
        next(PasswordInputActivity.class);
    }

    /** The code is confirmed by a call from the phone instead of the SMS. */
    @Test
    public void verifyByPhoneCall() {
        String phone = phone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Activity request = TestServer.start(intentOf(RequestSmsCodeActivity::launchActivityForLoginTelephone));
        type(request, R.id.request_sms_phone_edit_text, phone);
        click(request, R.id.register_button);
        click(next(ConfirmSendActivity.class), R.id.register_button);
        Activity validation = next(ValidationActivity.class);
        click(validation, R.id.tell_button);
        Intent screen = nextIntent(AttentionCallActivity.class);
        ActivityController<AttentionCallActivity> call = TestServer.controller(screen);
        click(call.get(), R.id.validation_call);
        TestServer.idleFor(200);
        Intent dial;
        do dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (dial != null && !Intent.ACTION_CALL.equals(dial.getAction()));
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0120000000", dial.getData().toString());
        call.pause().resume(); // back from the call
        next(AccountInheritInfoActivity.class);
        next(PhoneBookActivity.class);
    }

    /** Twitter sign-up opens the profile screen; the next sign-in with it logs in. */
    @Test
    public void signUpAndLogInWithTwitter() {
        TwitterStandIn.setSignInAccount(new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), System.nanoTime()));
        try {
            Activity splash = launcher();
            TestServer.idleFor(300);
            click(splash, R.id.twitter_button);
            Activity profile = next(UserRegistrationActivity.class);
            type(profile, R.id.user_name, "Bird User");
            click(profile, R.id.register_button);
            nextIntent(MainActivity.class);

            new AccountModelHandler(app()).clearRegistrationData();
            splash = launcher();
            TestServer.idleFor(300);
            click(splash, R.id.twitter_button);
            nextIntent(MainActivity.class);
            assertTrue(TestServer.await(new AccountModelHandler(app()).isRegistered()));
        } finally {
            TwitterStandIn.reset();
        }
    }

    /** Forgot password, help and terms open the in-app browser. */
    @Test
    public void helpTermsAndPasswordResetOpenBrowser() {
        Activity login = TestServer.start(new Intent(app(), MailLoginActivity.class));
        login.findViewById(R.id.link_textView).performClick();
        assertTrue(next(WebViewActivity.class).getIntent().getStringExtra("url").endsWith("/password/reset"));

        assertTrue(shadowOf(login).clickMenuItem(R.id.menu_help));
        assertTrue(next(WebViewActivity.class).getIntent().getStringExtra("url").contains("help"));

        Activity register = TestServer.start(new Intent(app(), MailRegisterActivity.class));
        TextView terms = register.findViewById(R.id.textView);
        ClickableSpan[] spans = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        spans[0].onClick(terms);
        assertTrue(next(WebViewActivity.class).getIntent().getStringExtra("url").startsWith("https://"));
    }

    /** The page "forgot password" opens sends a code to the mail address; with it the page sets a password the login screen accepts. */
    @Test
    public void resetPasswordOnThePage() throws IOException {
        String mail = mail();
        TestServer.signUp(app(), mail);
        new AccountModelHandler(app()).clearRegistrationData();
        Activity login = TestServer.start(new Intent(app(), MailLoginActivity.class));
        login.findViewById(R.id.link_textView).performClick();
        String url = nextIntent(WebViewActivity.class).getStringExtra("url");
        assertTrue(page(url, null).contains("name=\"authCode\""));
        String to = "mail=" + java.net.URLEncoder.encode(mail, "UTF-8");
        page(url, to);
        assertNull(page(url, to + "&authCode=wrong&password=newpass1"));
        page(url, to + "&authCode=" + TestServer.get().codeFor(mail) + "&password=newpass1");
        type(login, R.id.request_mail_edit_text, mail);
        type(login, R.id.request_password_edit_text, "newpass1");
        click(login, R.id.login_button);
        nextIntent(MainActivity.class);
    }

    /** The page at a URL, fetched or (with a form) posted to as a browser does; null when it answers an error. */
    private static String page(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode() != 200 ? null : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Wrong or incomplete input is refused. */
    @Test
    public void wrongInputIsRefused() {
        // a wrong code keeps the code screen open and the server refuses it
        String mail = mail();
        AccountModelHandler handler = new AccountModelHandler(app());
        TestServer.await(handler.requestMailAuthCode(mail));
        Activity validation = TestServer.start(intentOf(c -> ValidationActivity.launchActivity(c, mail)));
        String wrong = TestServer.get().codeFor(mail).equals("0000") ? "1111" : "0000";
        type(validation, R.id.validation_code_edittext, "123");
        assertFalse(validation.findViewById(R.id.register_button).isEnabled());
        type(validation, R.id.validation_code_edittext, wrong);
        click(validation, R.id.register_button);
        TestServer.idleFor(1000);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertEquals(null, started.getComponent());
        }
        assertFalse(validation.isFinishing());

        // an empty or malformed mail address leaves "next" disabled
        Activity register = TestServer.start(new Intent(app(), MailRegisterActivity.class));
        assertFalse(register.findViewById(R.id.register_button).isEnabled());
        type(register, R.id.request_mail_edit_text, "not-a-mail");
        assertFalse(register.findViewById(R.id.register_button).isEnabled());

        // a password under 6 characters leaves "log in" disabled
        Activity login = TestServer.start(new Intent(app(), MailLoginActivity.class));
        type(login, R.id.request_mail_edit_text, mail);
        type(login, R.id.request_password_edit_text, "abc12");
        assertFalse(login.findViewById(R.id.login_button).isEnabled());
        type(login, R.id.request_password_edit_text, "abc123");
        assertTrue(login.findViewById(R.id.login_button).isEnabled());

        // a phone number that is not 11 digits from 090/080/070 leaves "next" disabled
        Activity request = TestServer.start(intentOf(RequestSmsCodeActivity::launchActivityForLoginTelephone));
        type(request, R.id.request_sms_phone_edit_text, "0901234567");
        assertFalse(request.findViewById(R.id.register_button).isEnabled());
        type(request, R.id.request_sms_phone_edit_text, "01012345678");
        assertFalse(request.findViewById(R.id.register_button).isEnabled());
    }

    /** When the server asks for an update, a dialog that cannot be dismissed leads to the store. */
    @Test
    public void forcedUpdate() {
        TestServer.signUp(app(), mail());
        TestServer.get().forceUpdate = 1;
        try {
            launcher();
            next(MainActivity.class);
            // The store address comes with the same app information, saved on another thread.
            TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && AppSettingUtil.loadStoreUrl(app()) != null && !AppSettingUtil.loadStoreUrl(app()).isEmpty(), 10000);
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] store = {null};
            TestServer.idleUntil(() -> {
                Intent started;
                while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (Intent.ACTION_VIEW.equals(started.getAction())) store[0] = started;
                }
                return store[0] != null;
            }, 10000);
            assertEquals("market://details?id=jp.ixsavel", store[0].getDataString());
        } finally {
            TestServer.get().forceUpdate = 0;
        }
    }

    /** An expired sign-up goes back to the launcher with a message. */
    @Test
    public void expiredSignUpReturnsToLauncher() {
        AppSettingUtil.saveRegistToken(app(), "expired-token");
        TestServer.start(new Intent(app(), AccountInheritInfoActivity.class));
        next(SplashActivity.class);
        assertEquals(app().getString(R.string.label_regist_token_expire), ShadowToast.getTextOfLatestToast());
        assertFalse(TestServer.await(new AccountModelHandler(app()).isRegistered()));
    }

    /** An error the server marks as an alert shows a dialog on the front screen; "inquire" composes a mail to support. */
    @Test
    public void errorAlertLeadsToSupportMail() {
        String mail = mail();
        TestServer.signUp(app(), mail);
        new AccountModelHandler(app()).clearRegistrationData();
        Activity login = TestServer.start(new Intent(app(), MailLoginActivity.class));
        inFront(login);
        TestServer.get().errorType = 1;
        try {
            type(login, R.id.request_mail_edit_text, mail);
            type(login, R.id.request_password_edit_text, "wrong12");
            click(login, R.id.login_button);
            TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
        } finally {
            TestServer.get().errorType = 0;
        }
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The mail address or password is not correct.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        android.widget.Button inquire = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.label_error_button), inquire.getText().toString());
        inquire.performClick();
        Intent send = nextWithAction(Intent.ACTION_SEND);
        assertEquals("message/rfc822", send.getType());
        assertEquals(app().getString(R.string.support_mail_address), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains(AppSettingUtil.loadPublicUUID(app())));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(android.os.Build.MODEL));
    }

    /** Of the open screens only the front one shows the alert; during maintenance (503) a toast says so. */
    @Test
    public void alertOnlyInFrontAndMaintenanceToast() {
        String mail = mail();
        TestServer.signUp(app(), mail);
        new AccountModelHandler(app()).clearRegistrationData();
        Activity login = TestServer.start(new Intent(app(), MailLoginActivity.class));
        Activity register = TestServer.start(new Intent(app(), MailRegisterActivity.class));
        inFront(register);
        final boolean[] broadcast = {false};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = true;
            }
        }, new IntentFilter(BaseReceiveBroadcastActivity.INTENT_ACTION_ALERT_DIALOG));
        TestServer.get().errorType = 1;
        try {
            type(login, R.id.request_mail_edit_text, mail);
            type(login, R.id.request_password_edit_text, "wrong12");
            click(login, R.id.login_button);
            TestServer.idleUntil(() -> broadcast[0], 10000);
        } finally {
            TestServer.get().errorType = 0;
        }
        // the alert shows once, on the front screen
        java.util.List<android.app.Dialog> alerts = new java.util.ArrayList<>();
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.findViewById(android.R.id.message) != null
                    && ((TextView) shown.findViewById(android.R.id.message)).getText().toString().contains("not correct")) alerts.add(shown);
        }
        assertEquals(1, alerts.size());
        Context owner = alerts.get(0).getContext();
        while (!(owner instanceof Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
        assertEquals(register, owner);

        TestServer.await(new AccountModelHandler(app()).mailLogin(mail, "password1"));
        TestServer.get().maintenance = true;
        try {
            TestServer.start(new Intent(app(), MainActivity.class));
            // the server's own maintenance message, from the body of its 503 answer
            String text = "The service is under maintenance.";
            TestServer.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        } finally {
            TestServer.get().maintenance = false;
        }
    }

    /** Facebook sign-up opens the profile filled from Facebook; the next sign-in with it logs in. */
    @Test
    public void signUpAndLogInWithFacebook() {
        String id = String.valueOf(System.nanoTime());
        TestServer.get().snsProfile("fb-" + id, "Face User", "from my page");
        Activity splash = launcher();
        TestServer.idleFor(300);
        click(splash, R.id.facebook_button);
        facebookSignIn(splash, "fb-" + id, id);
        Activity profile = next(UserRegistrationActivity.class);
        assertEquals("Face User", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
        assertEquals("from my page", ((TextView) profile.findViewById(R.id.mood_message)).getText().toString());
        click(profile, R.id.register_button);
        nextIntent(MainActivity.class);

        new AccountModelHandler(app()).clearRegistrationData();
        splash = launcher();
        TestServer.idleFor(300);
        click(splash, R.id.facebook_button);
        facebookSignIn(splash, "fb-" + id, id);
        nextIntent(MainActivity.class);
        assertTrue(TestServer.await(new AccountModelHandler(app()).isRegistered()));
    }

    /** A cancelled Facebook sign-in stays on the launcher. */
    @Test
    public void cancelledFacebookSignInStays() {
        Activity splash = launcher();
        TestServer.idleFor(300);
        click(splash, R.id.facebook_button);
        facebookSignIn(splash, null, null);
        TestServer.idleFor(300);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    /** On the profile screen of a mail sign-up, the SNS import fills in the Twitter (or Facebook) name, description and picture. */
    @Test
    public void importProfileFromTwitterOrFacebook() {
        String mail = mail();
        AccountModelHandler handler = new AccountModelHandler(app());
        TestServer.await(handler.requestMailAuthCode(mail));
        TestServer.await(handler.validateMailAuthCode(TestServer.get().codeFor(mail)));
        TestServer.get().snsProfile("tw-import", "Imported Bird", "tweets daily");
        TwitterStandIn.setSignInAccount(new TwitterSession(new TwitterAuthToken("tw-import", "tw-secret"), System.nanoTime()));
        try {
            Activity profile = TestServer.start(intentOf(c -> UserRegistrationActivity.launchActivity(c, "password1")));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            Intent fetch = nextIntent(SNSInfoFetchActivity.class);
            Activity sns = TestServer.start(fetch);
            click(sns, R.id.login_button_twitter);
            TestServer.idleUntil(sns::isFinishing, 10000);
            shadowOf(profile).receiveResult(fetch, shadowOf(sns).getResultCode(), shadowOf(sns).getResultIntent());
            assertEquals("Imported Bird", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
            assertEquals("tweets daily", ((TextView) profile.findViewById(R.id.mood_message)).getText().toString());
            // the Twitter picture is set on the thumbnail
            assertTrue(((com.facebook.drawee.view.SimpleDraweeView) profile.findViewById(R.id.attach_user_thumbnail)).getController() != null);

            // the same screen again, now from Facebook
            String id = String.valueOf(System.nanoTime());
            TestServer.get().snsProfile("fb-" + id, "Face Import", "my page");
            sns = TestServer.start(fetch);
            click(sns, R.id.login_button_facebook);
            facebookSignIn(sns, "fb-" + id, id);
            TestServer.idleUntil(sns::isFinishing, 10000);
            shadowOf(profile).receiveResult(fetch, shadowOf(sns).getResultCode(), shadowOf(sns).getResultIntent());
            assertEquals("Face Import", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
            assertEquals("my page", ((TextView) profile.findViewById(R.id.mood_message)).getText().toString());
        } finally {
            TwitterStandIn.reset();
        }
    }

    /** Makes the system report the activity as the front one of the app's task. */
    private static void inFront(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static Intent nextWithAction(String action) {
        final Intent[] found = {null};
        TestServer.idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    /**
     * Answers the Facebook login screen the app started as the SDK's own login screen does: with a
     * token for the user, or cancelled when the token is null.
     */
    private static void facebookSignIn(Activity activity, String token, String userId) {
        FacebookGraph.install();
        Intent login;
        do login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (login != null && (login.getComponent() == null || !login.getComponent().getClassName().equals(FacebookActivity.class.getName())));
        assertTrue(login != null);
        try {
            Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            Class<?> resultClass = Class.forName("com.facebook.login.LoginClient$Result");
            Object result;
            if (token == null) {
                java.lang.reflect.Method cancel = resultClass.getDeclaredMethod("createCancelResult", request.getClass(), String.class);
                cancel.setAccessible(true);
                result = cancel.invoke(null, request, "User canceled log in.");
            } else {
                java.lang.reflect.Method ok = resultClass.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
                ok.setAccessible(true);
                result = ok.invoke(null, request, new AccessToken(token, FacebookSdk.getApplicationId(), userId,
                        Arrays.asList("public_profile", "user_friends", "email"), null, null, null, null));
            }
            FacebookGraph.userId = userId;
            Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result);
            shadowOf(activity).receiveResult(login, token == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stand-in for the Facebook Graph API (https://graph.facebook.com), which the SDK calls
     * directly: "/me" answers the signed-in user; other calls fail. Other https hosts are offline.
     */
    private static final class FacebookGraph extends HttpURLConnection {
        static volatile String userId;
        private static boolean installed;
        private int code;
        private byte[] body;

        static synchronized void install() {
            if (installed) return;
            installed = true;
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().equals("graph.facebook.com")) throw new IOException("offline: " + url.getHost());
                    return new FacebookGraph(url);
                }
            });
        }

        private FacebookGraph(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            if (body != null) return;
            boolean me = getURL().getPath().endsWith("/me") && userId != null;
            code = me ? 200 : 400;
            String json = me ? "{\"id\":\"" + userId + "\",\"name\":\"Facebook User\"}"
                    : "{\"error\":{\"message\":\"Unsupported request\",\"type\":\"GraphMethodException\",\"code\":100}}";
            body = json.getBytes(StandardCharsets.UTF_8);
            connected = true;
        }

        @Override
        public int getResponseCode() {
            connect();
            return code;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (code >= 400) throw new IOException("HTTP " + code);
            return new ByteArrayInputStream(body);
        }

        @Override
        public InputStream getErrorStream() {
            connect();
            return code >= 400 ? new ByteArrayInputStream(body) : null;
        }

        @Override
        public OutputStream getOutputStream() {
            return new ByteArrayOutputStream();
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    /** The intent a screen's launch helper sends. */
    private static Intent intentOf(java.util.function.Consumer<Context> launch) {
        final Intent[] sent = {null};
        launch.accept(new android.content.ContextWrapper(app()) {
            @Override
            public void startActivity(Intent intent) {
                sent[0] = intent;
            }
        });
        return sent[0];
    }
}
