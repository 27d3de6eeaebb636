package jp.ixsavel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.view.activity.PostDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class PostDetailJobsTest {

    @BeforeClass
    public static void server() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestServer.get();
    }

    /**
     * The first value of a request. The app's requests that go through a fresh websocket
     * establish only complete when the socket closes, so waiting for completion would hang.
     */
    private static <T> T first(rx.Observable<T> observable) {
        final Object[] got = new Object[2];
        final boolean[] done = {false};
        observable.subscribe(t -> { if (!done[0]) { got[0] = t; done[0] = true; } },
                e -> { got[1] = e; done[0] = true; });
        TestServer.idleUntil(() -> done[0], 20000);
        if (got[1] != null) throw new AssertionError((Throwable) got[1]);
        @SuppressWarnings("unchecked") T t = (T) got[0];
        return t;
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

    @Test
    public void viewPostDetail() {
        Application app = RuntimeEnvironment.getApplication();
        NGGPost post = newPost(app, "hello detail");
        PostDetailActivity activity = openDetail(app, post);
        TestServer.idleFor(1500);
        System.out.println("SCREEN " + screen(activity));
        assertTrue(screen(activity), screen(activity).contains("hello detail"));
    }
}
