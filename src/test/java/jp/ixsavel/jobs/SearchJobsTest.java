package jp.ixsavel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.UUID;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.view.activity.talk.SearchActivity;
import jp.ixsavel.view.activity.talk.ShowMoreSearchResultActivity;
import jp.ixsavel.view.component.CustomSearchView;
import jp.ixsavel.view.hashtag.HashTagFeedActivity;

/** Search and hashtag jobs (issue 18), over posts made through the app's own handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SearchJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /** A fresh user with a talk named after the word, holding one post "hello #word". */
    private static NGGPost userWithPost(String word) {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signUp(app, "s" + UUID.randomUUID() + "@mail.example");
        TalkModelHandler talks = new TalkModelHandler(app);
        // The handlers' token step never completes, so each call is read up to its one answer.
        String talkId = TestServer.await(talks.requestTalkRegister("", word + " lovers", "", null).take(1)).getTalkId();
        BodyDto.BodyType1 body = new BodyDto.BodyType1();
        body.text = "hello #" + word;
        return TestServer.await(talks.requestTalkPost(talkId, UUID.randomUUID().toString(), 1,
                Collections.<BodyDto.BaseBodyType>singletonList(body)).take(1));
    }

    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    private static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The first visible view with this id whose text (or its row's text) contains the given text. */
    private static View find(View root, int id, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root.getId() == id && (text == null || texts(root).contains(text))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id, text);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static Activity search() {
        return TestServer.start(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
    }

    private static void submit(Activity a, String word) {
        ((CustomSearchView) a.findViewById(R.id.talk_search_view)).setQuery(word, true);
    }

    @Test
    public void searchEverything() {
        String word = "ramen" + System.nanoTime();
        userWithPost(word);
        Activity a = search();
        submit(a, word);
        TestServer.idleUntil(() -> screen(a).contains("hello #" + word), 20000);
        String shown = screen(a);
        assertTrue(shown, shown.contains(word + " lovers"));
        assertTrue(shown, shown.contains("#" + word + "|"));
    }

    @Test
    public void trendingWordsAndHistory() {
        String word = "soba" + System.nanoTime();
        userWithPost(word);
        Activity a = search();
        submit(a, word);
        TestServer.idleUntil(() -> screen(a).contains("hello #" + word), 20000);
        // Back on the empty screen: the trend word and the saved query are offered.
        Activity b = search();
        b.onWindowFocusChanged(true);
        TestServer.idleUntil(() -> find(b.getWindow().getDecorView(), R.id.history_word, word) != null
                && screen(b).contains("#" + word), 20000);
        find(b.getWindow().getDecorView(), R.id.remove_button, null).performClick();
        TestServer.idleFor(300);
        assertEquals(null, find(b.getWindow().getDecorView(), R.id.history_word, word));
        // A trend word tap runs the search.
        View trend = find(b.getWindow().getDecorView(), R.id.search_results, "#" + word);
        clickText(trend, "#" + word);
        TestServer.idleUntil(() -> screen(b).contains("hello #" + word), 20000);
    }

    private static void clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            View v = root;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    @Test
    public void seeMoreTalks() {
        String word = "udon" + System.nanoTime();
        userWithPost(word);
        Activity a = search();
        submit(a, word);
        TestServer.idleUntil(() -> screen(a).contains("hello #" + word), 20000);
        find(a.getWindow().getDecorView(), R.id.more_search_result_button, null).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowMoreSearchResultActivity.class.getName(), next.getComponent().getClassName());
        Activity more = TestServer.start(next);
        TestServer.idleUntil(() -> screen(more).contains(word), 20000);
    }

    @Test
    public void searchFromPush() {
        String word = "sushi" + System.nanoTime();
        userWithPost(word);
        Activity a = TestServer.start(new SearchActivity.IntentBuilder(RuntimeEnvironment.getApplication())
                .word(word).to("news").build());
        assertEquals(word, ((CustomSearchView) a.findViewById(R.id.talk_search_view)).getSearchedText());
        // The news tab opens at once; a text post is no news, so it says nothing was found.
        TestServer.idleUntil(() -> a.findViewById(R.id.empty_result_view).getVisibility() == View.VISIBLE, 20000);
        assertTrue(((android.widget.CheckBox) a.findViewById(R.id.search_refine_news_checkbox)).isChecked());
    }

    @Test
    public void emptyAndUnknownSearches() {
        Activity a = search();
        submit(a, "");
        TestServer.idleFor(300);
        assertEquals(View.GONE, a.findViewById(R.id.empty_result_view).getVisibility());
        submit(a, "nothing" + System.nanoTime());
        TestServer.idleUntil(() -> a.findViewById(R.id.empty_result_view).getVisibility() == View.VISIBLE, 20000);
        // An unknown hashtag has an empty feed.
        Activity feed = TestServer.start(new HashTagFeedActivity.IntentBuilder(RuntimeEnvironment.getApplication())
                .hashTag("none" + System.nanoTime()).build());
        TestServer.idleUntil(() -> feed.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE, 20000);
    }

    @Test
    public void hashTagFeed() {
        String word = "gyoza" + System.nanoTime();
        userWithPost(word);
        Activity feed = TestServer.start(new HashTagFeedActivity.IntentBuilder(RuntimeEnvironment.getApplication())
                .hashTag(word).build());
        TestServer.idleUntil(() -> screen(feed).contains("hello #" + word), 20000);
        assertTrue(screen(feed), screen(feed).contains(word + " lovers"));
    }
}
