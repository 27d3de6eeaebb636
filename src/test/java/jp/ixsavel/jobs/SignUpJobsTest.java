package jp.ixsavel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.SplashActivity;
import jp.ixsavel.view.activity.registration.AccountInheritInfoActivity;
import jp.ixsavel.view.activity.registration.ConfirmSendActivity;
import jp.ixsavel.view.activity.registration.MailLoginActivity;
import jp.ixsavel.view.activity.registration.MailRegisterActivity;
import jp.ixsavel.view.activity.registration.PasswordInputActivity;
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

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Activity launcher() {
        Context app = app();
        return TestServer.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Waits for the screen the app starts next, checks its class and starts it. */
    private static Activity next(Class<?> expected) {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        TestServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return TestServer.start(intent);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        TestServer.idleFor(50);
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("enabled " + a.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
    }

    /** J001: a fresh install shows the sign-up buttons on the launcher. */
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

    /** J001: a registered user goes on to the main screen. */
    @Test
    public void openAppRegisteredGoesToMain() {
        TestServer.signUp(app(), mail());
        Activity splash = launcher();
        next(MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    /** J010, J008, J011, J018: mail sign-up through the screens ends on the main screen. */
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
        next(MainActivity.class);
        assertTrue(new AccountModelHandler(app()).isRegistered().toBlocking().first());

        // the server holds the account: its mail and password log in
        new AccountModelHandler(app()).clearRegistrationData();
        TestServer.await(new AccountModelHandler(app()).mailLogin(mail, "secret12"));
    }

    /** J012: mail + password login through the login screen. */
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
        next(MainActivity.class);
        assertTrue(new AccountModelHandler(app()).isRegistered().toBlocking().first());
    }
}
