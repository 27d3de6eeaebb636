package jp.ixsavel.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.UUID;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.view.activity.talk.SearchActivity;
import jp.ixsavel.view.component.CustomSearchView;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @BeforeClass
    public static void server() {
        System.setProperty("stubserver.verbose", "true");
        TestServer.get();
        ShadowLog.stream = System.out;
    }

    /** A fresh user with a talk holding one text post. */
    private static NGGTalk userWithPost(String talkName, String text) {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signUp(app, "s" + UUID.randomUUID() + "@mail.example");
        TalkModelHandler talks = new TalkModelHandler(app);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace(System.out));
        NGGTalk talk = TestServer.await(talks.requestTalkRegister("", talkName, "", null).doOnEach(n -> System.out.println("DBG " + n)));
        BodyDto.BodyType1 body = new BodyDto.BodyType1();
        body.text = text;
        TestServer.await(talks.requestTalkPost(talk.getTalkId(), UUID.randomUUID().toString(), 1,
                Collections.<BodyDto.BaseBodyType>singletonList(body)));
        return talk;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    private static String screen(Activity a) {
        return texts(a.findViewById(R.id.search_results));
    }

    @Test
    public void searchEverything() {
        String word = "ramen" + System.nanoTime();
        userWithPost(word + " lovers", "hello #" + word);
        Activity a = TestServer.start(new android.content.Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        ((CustomSearchView) a.findViewById(R.id.talk_search_view)).setQuery(word, true);
        TestServer.idleUntil(() -> screen(a).contains("hello #" + word), 10000);
        String shown = screen(a);
        System.out.println(shown);
        assertTrue(shown, shown.contains(word + " lovers"));
        assertTrue(shown, shown.contains("#" + word));
    }
}
