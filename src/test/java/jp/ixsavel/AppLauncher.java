package jp.ixsavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

import jp.ixsavel.manager.IxsavelApplication;

/**
 * Starts the app the way its users do, with Robolectric as its host and the stubs server in this
 * process (the README's start command; Surefire's default patterns skip this class):
 *
 *   mvn -B test -Dtest=AppLauncher [-Dregistered=true] [-Dlog=true] [-Dactivity=CLASS] [-Ddata=URI] [-Dshot=FILE.png]
 *
 * log: prints the app's log. registered: first signs up a mail account through the app's own sign-up calls, so the launcher
 * goes on to the main screen. activity and data: the screen to start and its intent's data
 * (default: the manifest's launcher). It prints the texts on the screen in front at the end and
 * writes a screenshot (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = IxsavelApplication.class)
public class AppLauncher {

    @BeforeClass
    public static void server() {
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        TestServer.get();
    }

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("registered")) {
            TestServer.signUp(app, "user" + System.currentTimeMillis() + "@mail.example");
        }
        String activity = System.getProperty("activity", "");
        Intent intent = activity.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, activity.startsWith(".") ? app.getPackageName() + activity : activity);
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        }
        Activity front = TestServer.follow(TestServer.start(intent), 3000);

        View root = front.getWindow().getDecorView();
        System.out.println("=== " + front.getClass().getName());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + shot);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = view.getClass().getSimpleName();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
