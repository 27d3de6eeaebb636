package jp.ixsavel.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import jp.ixsavel.TestServer;
import jp.ixsavel.view.activity.talk.SchemaTimeLineActivity;

@RunWith(RobolectricTestRunner.class)
public class TalkRoomJobsTest {

    @BeforeClass
    public static void server() {
        ShadowLog.stream = System.out;
        TestServer.get();
    }

    @Test
    public void explore() {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signUp(app, "talk" + System.nanoTime() + "@mail.example");
        Intent intent = new Intent(app, SchemaTimeLineActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("jpixsavel://ixsavel.example/showMainTalk"));
        Activity a = org.robolectric.Robolectric.buildActivity(SchemaTimeLineActivity.class, intent).setup().windowFocusChanged(true).get();
        TestServer.idleFor(4000);
        print(a.getWindow().getDecorView(), "");
        android.widget.EditText edit = a.findViewById(jp.ixsavel.R.id.input_edit_text);
        System.out.println("EDIT " + edit);
        if (edit == null) return;
        edit.setText("hello #tag");
        a.findViewById(jp.ixsavel.R.id.input_submit_button).performClick();
        TestServer.idleFor(4000);
        print(a.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = view.getClass().getSimpleName() + " " + (view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "");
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
