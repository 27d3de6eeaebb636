package jp.ixsavel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.api.GoodUsersDto;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.TimelineModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.WebViewActivity;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;
import jp.ixsavel.view.activity.talk.SearchActivity;
import jp.ixsavel.view.activity.talk.ShowMoreSearchResultActivity;
import jp.ixsavel.view.component.CustomSearchView;
import jp.ixsavel.view.hashtag.HashTagFeedActivity;

/** Search and hashtag jobs, over posts made through the app's own handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SearchJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /** A fresh user with a talk named after the word, holding one post "hello #word". */
    private static NGGPost userWithPost(String word) {
        return userWithPost(word, "テスト");
    }

    private static NGGPost userWithPost(String word, String name) {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signUp(app, "s" + UUID.randomUUID() + "@mail.example", name);
        TalkModelHandler talks = new TalkModelHandler(app);
        String talkId = TestServer.first(talks.requestTalkRegister("", word + " lovers", "", null)).getTalkId();
        BodyDto.BodyType1 body = new BodyDto.BodyType1();
        body.text = "hello #" + word;
        return TestServer.first(talks.requestTalkPost(talkId, UUID.randomUUID().toString(), 1,
                Collections.<BodyDto.BaseBodyType>singletonList(body)));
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

    private Activity search() {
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
        TestServer.signUp(RuntimeEnvironment.getApplication(), "s" + UUID.randomUUID() + "@mail.example");
        Activity a = search();
        // Without a searched word the refine sheet stays shut.
        a.findViewById(R.id.search_option_button).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.search_refine_bottomsheet).getVisibility());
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
    public void unknownSearchAfterFoundTalks() {
        String word = "natto" + System.nanoTime();
        userWithPost(word);
        Activity a = search();
        submit(a, word);
        TestServer.idleUntil(() -> screen(a).contains(word + " lovers"), 20000);
        // The talks of the search before do not count for the next one.
        submit(a, "nothing" + System.nanoTime());
        TestServer.idleUntil(() -> a.findViewById(R.id.empty_result_view).getVisibility() == View.VISIBLE, 20000);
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

    /** The claps the server holds for a post, read back through the app's good-users call. */
    private static int claps(NGGPost post) {
        int n = 0;
        for (GoodUsersDto g : TestServer.first(new TimelineModelHandler(RuntimeEnvironment.getApplication())
                .requestGoodUsers(post.getTalkId(), post.getPostId(), null, 20)).goodUsers) n += g.count;
        return n;
    }

    /** The row of a list whose text contains the given text. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    @Test
    public void refineByImagesAndNews() throws Exception {
        String word = "tempura" + System.nanoTime();
        NGGPost text = userWithPost(word);
        Context app = RuntimeEnvironment.getApplication();
        File png = new File(app.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TalkModelHandler talks = new TalkModelHandler(app);
        List<BodyDto.BaseBodyType> photo = new ArrayList<>();
        BodyDto.BodyType1 caption = new BodyDto.BodyType1();
        caption.text = "pic #" + word;
        photo.add(caption);
        photo.add(new BodyDto.BodyType3());
        TestServer.first(talks.requestTalkPost(text.getTalkId(), UUID.randomUUID().toString(), 7, photo, Uri.fromFile(png)));
        List<BodyDto.BaseBodyType> news = new ArrayList<>();
        BodyDto.BodyType1 comment = new BodyDto.BodyType1();
        comment.text = "read #" + word;
        news.add(comment);
        BodyDto.BodyType9 article = new BodyDto.BodyType9();
        article.title = "Headline " + word;
        article.url = TestServer.get().base() + "/article";
        news.add(article);
        TestServer.first(talks.requestTalkPost(text.getTalkId(), UUID.randomUUID().toString(), 9, news));

        Activity a = search();
        submit(a, word);
        TestServer.idleUntil(() -> screen(a).contains("hello #" + word), 20000);
        a.findViewById(R.id.search_option_button).performClick();
        a.findViewById(R.id.search_refine_image).performClick();
        // Images: the grid and the image-post list hold the photo post only.
        View images = a.findViewById(R.id.search_image_refine_container);
        TestServer.idleUntil(() -> texts(images).contains("pic #" + word), 20000);
        assertTrue(!texts(images).contains("hello #") && !texts(images).contains("read #"));
        find(images, R.id.image_1, null).performClick();
        assertEquals(ImageFlickActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // News: the article row alone; a tap opens it in the web view.
        a.findViewById(R.id.search_option_button).performClick();
        a.findViewById(R.id.search_refine_news).performClick();
        RecyclerView list = a.findViewById(R.id.search_results);
        TestServer.idleUntil(() -> row(list, "Headline " + word) != null && !texts(list).contains("hello #"), 20000);
        assertTrue(texts(list), !texts(list).contains("pic #"));
        row(list, "Headline " + word).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getExtras().toString(), web.getExtras().toString().contains(TestServer.get().base() + "/article"));
    }

    @Test
    public void clapAndFollowFromSearchResults() {
        String word = "tonkatsu" + System.nanoTime();
        NGGPost post = userWithPost(word, "cook " + word);
        Context app = RuntimeEnvironment.getApplication();
        TestServer.signUp(app, "s" + UUID.randomUUID() + "@mail.example");
        Activity a = search();
        submit(a, word);
        RecyclerView list = a.findViewById(R.id.search_results);
        TestServer.idleUntil(() -> row(list, "hello #" + word) != null && row(list, "cook " + word) != null, 20000);
        row(list, "cook " + word).findViewById(R.id.searched_user_follow_button).performClick();
        TestServer.idleUntil(() -> TestServer.first(new UserModelHandler(app).requestUserFollowCount(post.getSender())).followerCount == 1, 20000);
        TextView clap = row(list, "hello #" + word).findViewById(R.id.searched_post_clap_button);
        clap.performClick();
        clap.performClick();
        assertEquals("2", clap.getText().toString());
        // The two claps go out as one request after the pause (the looper's clock moved past it).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ApplicationConst.CLAP_INTERVAL));
        TestServer.idleUntil(() -> claps(post) == 2, 20000);
    }

    @Test
    public void clapTwoPostsFromSearchResults() {
        String word = "oden" + System.nanoTime();
        NGGPost first = userWithPost(word);
        BodyDto.BodyType1 body = new BodyDto.BodyType1();
        body.text = "bye #" + word;
        NGGPost second = TestServer.first(new TalkModelHandler(RuntimeEnvironment.getApplication()).requestTalkPost(first.getTalkId(),
                UUID.randomUUID().toString(), 1, Collections.<BodyDto.BaseBodyType>singletonList(body)));
        TestServer.signUp(RuntimeEnvironment.getApplication(), "s" + UUID.randomUUID() + "@mail.example");
        Activity a = search();
        submit(a, word);
        RecyclerView list = a.findViewById(R.id.search_results);
        TestServer.idleUntil(() -> row(list, "hello #" + word) != null && row(list, "bye #" + word) != null, 20000);
        // One clap each, the second before the pause after the first is over: each post gets its own.
        row(list, "hello #" + word).findViewById(R.id.searched_post_clap_button).performClick();
        row(list, "bye #" + word).findViewById(R.id.searched_post_clap_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ApplicationConst.CLAP_INTERVAL));
        TestServer.idleUntil(() -> claps(second) == 1, 20000);
        TestServer.idleUntil(() -> claps(first) == 1, 20000);
    }

    /** A like on a feed post with a thousand likes, shown grouped as "1,000", counts on. */
    @Test
    public void likeHashTagFeedPostWithAThousandLikes() {
        String word = "yakitori" + System.nanoTime();
        NGGPost post = userWithPost(word);
        TestServer.first(new TimelineModelHandler(RuntimeEnvironment.getApplication()).requestGood(post.getTalkId(), post.getPostId(), 1000));
        Activity feed = TestServer.start(new HashTagFeedActivity.IntentBuilder(RuntimeEnvironment.getApplication())
                .hashTag(word).build());
        RecyclerView list = feed.findViewById(R.id.talk_post_list);
        TestServer.idleUntil(() -> row(list, "hello #" + word) != null, 20000);
        TextView like = row(list, "hello #" + word).findViewById(R.id.hashtag_post_like_button);
        assertEquals("1,000", like.getText().toString());
        like.performClick();
        assertEquals("1,001", like.getText().toString());
    }

    @Test
    public void likeAndRetalkHashTagFeedPost() {
        String word = "karaage" + System.nanoTime();
        NGGPost post = userWithPost(word);
        Activity feed = TestServer.start(new HashTagFeedActivity.IntentBuilder(RuntimeEnvironment.getApplication())
                .hashTag(word).build());
        RecyclerView list = feed.findViewById(R.id.talk_post_list);
        TestServer.idleUntil(() -> row(list, "hello #" + word) != null, 20000);
        TextView like = row(list, "hello #" + word).findViewById(R.id.hashtag_post_like_button);
        like.performClick();
        assertEquals("1", like.getText().toString());
        TestServer.idleUntil(() -> claps(post) == 1, 20000);
        // Retalk: the dialog offers the user's own talk; the retalk lands on the server.
        row(list, "hello #" + word).findViewById(R.id.hashtag_post_retalk_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView targets = dialog.findViewById(R.id.member_talk_list);
        // The app's database keeps the earlier tests' users' talks: pick this user's own talk.
        TestServer.idleUntil(() -> row(targets, word + " lovers") != null, 20000);
        row(targets, word + " lovers").performClick();
        dialog.findViewById(R.id.retalk_button).performClick();
        TalkModelHandler talks = new TalkModelHandler(RuntimeEnvironment.getApplication());
        TestServer.idleUntil(() -> {
            List<NGGPost> retalks = TestServer.first(talks.requestTalkPostRetalkList(post.getTalkId(), (int) post.getPostId(), 0, 20)).first;
            return retalks != null && retalks.size() == 1;
        }, 20000);
    }

    @Test
    public void userNameOfASearchedPostOpensTheProfile() {
        String word = "yakitori" + System.nanoTime();
        NGGPost post = userWithPost(word);
        Activity a = search();
        submit(a, word);
        RecyclerView list = a.findViewById(R.id.search_results);
        TestServer.idleUntil(() -> row(list, "hello #" + word) != null, 20000);
        row(list, "hello #" + word).findViewById(R.id.searched_post_user_name).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TabProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(post.getSender(), next.getStringExtra(TabProfileActivity.EXTRA_USER_ID));
    }

    /** A finger dragged up the list by dy pixels, as a user scrolls towards older rows. */
    private static void drag(View list, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() - 1;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - dy, 0));
    }

    @Test
    public void hashTagFeedLoadsOlderPostsAtItsEnd() {
        String word = "nabe" + System.nanoTime();
        NGGPost oldest = userWithPost(word);
        TalkModelHandler talks = new TalkModelHandler(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= ApplicationConst.LIST_LIMIT; i++) {
            BodyDto.BodyType1 body = new BodyDto.BodyType1();
            body.text = "more" + i + " #" + word;
            TestServer.first(talks.requestTalkPost(oldest.getTalkId(), UUID.randomUUID().toString(), 1,
                    Collections.<BodyDto.BaseBodyType>singletonList(body)));
        }
        Activity feed = TestServer.start(new HashTagFeedActivity.IntentBuilder(RuntimeEnvironment.getApplication())
                .hashTag(word).build());
        RecyclerView list = feed.findViewById(R.id.talk_post_list);
        TestServer.idleUntil(() -> row(list, "more" + ApplicationConst.LIST_LIMIT + " #") != null, 20000);
        // The first page holds the newest posts; dragged to its end, the list fetches the oldest.
        TestServer.idleUntil(() -> {
            drag(list, list.getHeight() / 2);
            return row(list, "hello #" + word) != null;
        }, 20000);
    }
}
