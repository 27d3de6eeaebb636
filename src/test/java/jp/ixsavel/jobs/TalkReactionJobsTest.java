package jp.ixsavel.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.TestServer;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.net.api.TalkApiClient;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

@RunWith(RobolectricTestRunner.class)
public class TalkReactionJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private static int users;

    @Test
    public void probe() {
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signUp(app, "talkr" + System.nanoTime() + "_" + (users++) + "@mail.example");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = TestServer.follow(TestServer.start(launch), 1500);
        System.out.println("=== main " + main.getClass().getName() + " " + System.currentTimeMillis());
        TalkApiClient client = new TalkApiClient(app);
        TalkModelHandler handler = new TalkModelHandler(app, client);
        TestServer.await(handler.requestTalkGap());
        String talkId = TestServer.await(client.talkRegister("Room", "about", null, null)).talk.talkId;
        BodyDto.BodyType1 text = new BodyDto.BodyType1();
        text.text = "hello #tag";
        List<BodyDto.BaseBodyType> body = new ArrayList<>();
        body.add(text);
        TestServer.await(handler.requestTalkPost(talkId, "c1", 1, body));
        Intent intent = new Intent(app, BaseTimeLineActivity.class);
        intent.putExtra(BaseTimeLineActivity.TALK_ID, talkId);
        intent.putExtra(BaseTimeLineActivity.LAUNCH_TYPE, BaseTimeLineActivity.LAUNCH_BY.TALK_ID_AND_POST_ID);
        System.out.println("=== talk " + System.currentTimeMillis());
        Activity a = TestServer.start(intent);
        TestServer.idleFor(3000);
        print(a.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = view.getClass().getSimpleName() + " " + (view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(indent + line);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
