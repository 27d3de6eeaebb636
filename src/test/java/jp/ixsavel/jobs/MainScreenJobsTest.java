package jp.ixsavel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.twitter.sdk.android.TwitterStandIn;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;
import com.squareup.otto.Subscribe;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.ixsavel.GrowthBeatReceiver;
import jp.ixsavel.R;
import jp.ixsavel.TestServer;
import jp.ixsavel.data.model.response.TextContent;
import jp.ixsavel.data.modelhandler.ConversationModelHandler;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.reset.model.event.PostSuccessEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.talk.SharePostActivity;
import jp.ixsavel.view.activity.MainActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    private static int users;

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** The screens of a test stay alive after it; the app-wide bus forgets them for the next test. */
    @After
    public void closeAll() {
        TwitterStandIn.reset();
        clearBus();
    }

    private static void clearBus() {
        try {
            for (String name : new String[]{"handlersByType", "producersByType"}) {
                java.lang.reflect.Field f = com.squareup.otto.Bus.class.getDeclaredField(name);
                f.setAccessible(true);
                ((java.util.Map<?, ?>) f.get(BusProvider.getInstance())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) {
        try {
            ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
            opened.add(c);
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs up a fresh mail user; returns the mail. */
    private static String newUser() {
        return newUser("テスト");
    }

    private static String newUser(String name) {
        String mail = "main" + System.nanoTime() + "_" + (users++) + "@mail.example";
        // the database the app keeps in a static field still holds earlier tests' talks
        BaseModelHandler.closeDatabase();
        TestServer.signUp(app(), mail, name);
        return mail;
    }

    /** The launcher, followed to the main screen. */
    private MainActivity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = open(intent);
        TestServer.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = open(next);
        // As on a device, the screen is laid out before the first answers arrive.
        laidOut(main);
        TestServer.idleUntil(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter() != null, 10000);
        TestServer.idleFor(500);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // only what the main screen starts from here on counts
        }
        return main;
    }

    /** Lays the screen out tall enough to hold every row; returns its root. */
    private static View laidOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 4000);
        return decor;
    }

    private static void closePopups() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.findViewById(R.id.close_button).performClick();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static View page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(position, false);
        TestServer.idleFor(300);
        laidOut(main);
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done, java.util.function.Supplier<String> shown) {
        try {
            TestServer.idleUntil(done, 10000);
        } catch (AssertionError e) {
            throw new AssertionError(shown.get(), e);
        }
    }

    private static Intent nextStarted(Activity activity) {
        final Intent[] next = {null};
        TestServer.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    @Test
    public void homeListsMyTalks() {
        newUser();
        MainActivity main = launch();
        View home = page(main, 0);
        TestServer.idleUntil(() -> texts(home).contains("テスト"), 10000);
        assertTrue(texts(home).toString(), texts(home).contains("参加中"));
    }

    @Test
    public void homeRowOpensTheTalkList() {
        newUser();
        MainActivity main = launch();
        closePopups();
        View home = page(main, 0);
        TestServer.idleUntil(() -> home.findViewById(R.id.home_talk_title) != null, 10000);
        ((View) home.findViewById(R.id.home_talk_title).getParent().getParent().getParent()).performClick();
        Intent talk = nextStarted(main);
        assertEquals(BaseTimeLineActivity.LAUNCH_BY.TALK_LIST, talk.getSerializableExtra(BaseTimeLineActivity.LAUNCH_TYPE));
        Activity timeline = open(talk);
        assertFalse(timeline.isFinishing());
        timeline.onWindowFocusChanged(true);
        // the expand animation runs on the app's clock
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return texts(laidOut(timeline)).contains("テスト");
        }, () -> texts(laidOut(timeline)).toString());
    }

    @Test
    public void recentTalkOnHomeIsFollowedAndUnfollowed() {
        newUser("Owner");
        String talkId = TestServer.await(new TalkModelHandler(app()).requestTalkRegister("", "Visited room", "about", null).take(1)).getTalkId();
        newUser();
        MainActivity main = launch();
        closePopups();
        View home = page(main, 0);
        TestServer.idleUntil(() -> texts(home).contains("テスト"), 10000);
        assertFalse(texts(home).contains("最近見たトーク"));
        // the talk is opened (as from a search or a link) and left again
        ActivityController<? extends Activity> mainScreen = opened.get(opened.size() - 1);
        mainScreen.pause().stop();
        BaseTimeLineActivity.launchActivityByTalkId(main, talkId, "search");
        open(nextStarted(main));
        UserModelHandler user = new UserModelHandler(app());
        TestServer.idleUntil(() -> !TestServer.first(user.requestUserRecentTalkHistory()).isEmpty(), 10000);
        opened.get(opened.size() - 1).pause().stop().destroy();
        mainScreen.restart().start().resume();
        // the friend footer loads last and redraws every row, so the taps wait for it
        waitFor(() -> texts(home).contains("最近見たトーク") && home.findViewById(R.id.home_find_button) != null,
                () -> texts(home).toString());
        assertTrue(texts(home).contains("Visited room"));
        View follow = home.findViewById(R.id.talk_follow);
        assertFalse(follow.isSelected());
        follow.performClick();
        assertTrue(follow.isSelected());
        TalkModelHandler talks = new TalkModelHandler(app());
        TestServer.idleUntil(() -> TestServer.first(talks.requestOneTalkInfo(talkId)).isFollow(), 10000);
        follow.performClick();
        assertFalse(follow.isSelected());
        TestServer.idleUntil(() -> !TestServer.first(talks.requestOneTalkInfo(talkId)).isFollow(), 10000);
        ((View) follow.getParent()).performClick();
        Intent talk = nextStarted(main);
        assertEquals(talkId, talk.getStringExtra(BaseTimeLineActivity.TALK_ID));
    }

    @Test
    public void fabOpensMyOnlyTalkWithKeyboard() {
        newUser();
        MainActivity main = launch();
        closePopups();
        main.findViewById(R.id.fab).performClick();
        Intent talk = nextStarted(main);
        assertEquals(BaseTimeLineActivity.class.getName(), talk.getComponent().getClassName());
    }

    @Test
    public void trendTabAndItsMorePage() {
        newUser();
        MainActivity main = launch();
        closePopups();
        View trend = page(main, 1);
        TestServer.idleUntil(() -> texts(trend).contains("Ranking"), 10000);
        trend.findViewById(R.id.more_load_button).performClick();
        Intent more = nextStarted(main);
        Activity list = open(more);
        TestServer.idleUntil(() -> texts(list.getWindow().getDecorView()).contains("テスト"), 10000);
    }

    private void connectTwitter(MainActivity main, long twitterId) {
        TwitterStandIn.setSignInAccount(new TwitterSession(new TwitterAuthToken("token" + twitterId, "secret"), twitterId));
        ViewPager pager = main.findViewById(R.id.viewpager);
        page(main, pager.getAdapter().getCount() - 1);
        main.findViewById(R.id.twitter_connect_layout).performClick();
        TestServer.idleUntil(() -> UserUtil.loadTwitterTimelineFlag(main), 10000);
    }

    @Test
    public void connectTwitterRenamesTheTab() {
        newUser();
        MainActivity main = launch();
        closePopups();
        // a sign-in that fails (no account given) leaves the tab unlinked
        page(main, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount() - 1);
        main.findViewById(R.id.twitter_connect_layout).performClick();
        TestServer.idleFor(500);
        assertFalse(UserUtil.loadTwitterTimelineFlag(main));
        assertFalse(UserUtil.isLoginWithTwitter(main));
        connectTwitter(main, System.nanoTime());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        String title = tabs.getTabAt(tabs.getTabCount() - 1).getText().toString();
        assertTrue(title, title.startsWith("@"));
        assertTrue(UserUtil.isLoginWithTwitter(main));
    }

    // the screen left and taken up again while the link is being registered
    @Test
    public void twitterLinkMadeAcrossAPauseEndsItsProgress() throws Exception {
        newUser();
        MainActivity main = launch();
        closePopups();
        ActivityController<? extends Activity> controller = opened.get(opened.size() - 1);
        TwitterStandIn.setSignInAccount(new TwitterSession(new TwitterAuthToken("token", "secret"), System.nanoTime()));
        page(main, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount() - 1);
        main.findViewById(R.id.twitter_connect_layout).performClick();
        java.util.concurrent.Callable<Boolean> progress = () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof jp.ixsavel.view.fragment.common.ProgressDialogFragment);
        while (!progress.call()) shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().resume();
        TestServer.idleUntil(() -> UserUtil.loadTwitterTimelineFlag(main) && !progress.call(), 10000);
    }

    @Test
    public void twitterTabShowsMyHomeTimeline() {
        newUser();
        connectTwitter(launch(), System.nanoTime());
        clearBus();
        User author = new User(7L, "Writer", "writer");
        TwitterStandIn.addTweets(Arrays.asList(new Tweet(11L, "Fri Dec 18 10:00:00 +0000 2026", "first tweet", author),
                new Tweet(12L, "Fri Dec 18 11:00:00 +0000 2026", "second tweet", author)));
        MainActivity main = launch();
        closePopups();
        View twitter = page(main, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount() - 1);
        TestServer.idleUntil(() -> texts(twitter).toString().contains("second tweet"), 10000);
        assertTrue(texts(twitter).toString(), texts(twitter).toString().contains("first tweet"));
    }

    private NGGPost posted;

    @Subscribe
    public void onPosted(PostSuccessEvent event) {
        posted = event.post;
    }

    @Test
    public void tweetIsPostedIntoATalk() {
        newUser();
        connectTwitter(launch(), System.nanoTime());
        clearBus();
        TwitterStandIn.addTweets(Collections.singletonList(new Tweet(21L, "Fri Dec 18 10:00:00 +0000 2026", "share me", new User(8L, "Writer", "writer"))));
        MainActivity main = launch();
        closePopups();
        View twitter = page(main, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount() - 1);
        ListView tweets = twitter.findViewById(android.R.id.list);
        TestServer.idleUntil(() -> texts(laidOut(main)).toString().contains("share me"), 10000);
        tweets.getChildAt(1).performClick();
        Activity share = open(nextStarted(main));
        share.findViewById(R.id.share_talk_title).performClick();
        Intent selectIntent = nextStarted(share);
        Activity select = open(selectIntent);
        RecyclerView talks = select.findViewById(R.id.share_talk_list);
        TestServer.idleUntil(() -> talks.getChildCount() > 0, 10000);
        assertEquals("テスト", ((TextView) talks.getChildAt(0).findViewById(R.id.share_talk_title)).getText().toString());
        talks.getChildAt(0).performClick();
        shadowOf(share).receiveResult(selectIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        BusProvider.getInstance().register(this);
        try {
            share.findViewById(R.id.send_post_button).performClick();
            TestServer.idleUntil(() -> posted != null, 10000);
        } finally {
            BusProvider.getInstance().unregister(this);
        }
        assertTrue(posted.getBody(), posted.getBody().contains("/status/21"));
    }

    private static void login(String mail) {
        BaseModelHandler.closeDatabase();
        TestServer.login(app(), mail);
    }

    private static TextView badge(MainActivity main, int item) {
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        return toolbar.getMenu().findItem(item).getActionView().findViewById(R.id.unread_count_badge);
    }

    private static Object read(Object owner, String field) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void badgesCountNoticesAndMessagesUntilRead() {
        String mailTaro = newUser("Taro");
        String taro = UserUtil.loadLoginUserId(app());
        String mailHanako = newUser("Hanako");
        String hanako = UserUtil.loadLoginUserId(app());
        // Hanako follows Taro (a notice for him); once they follow each other she sends him a message
        TestServer.await(new UserModelHandler(app()).requestUserFollow(taro, null));
        login(mailTaro);
        TestServer.await(new UserModelHandler(app()).requestUserFollow(hanako, null));
        login(mailHanako);
        ConversationModelHandler dm = new ConversationModelHandler(app());
        String code = TestServer.await(dm.startConversation(taro)).code;
        TextContent text = new TextContent();
        text.text = "hello";
        TestServer.await(dm.sendTextMessage(code, text));
        login(mailTaro);
        MainActivity main = launch();
        closePopups();
        // the toolbar's menu is built on the first frame; back on the main screen the counts are loaded again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        opened.get(opened.size() - 1).pause().resume();
        TextView notices = badge(main, R.id.menu_notification), messages = badge(main, R.id.menu_dm);
        TestServer.idleUntil(() -> notices.getVisibility() == View.VISIBLE && messages.getVisibility() == View.VISIBLE, 10000);
        assertEquals("1", notices.getText().toString());
        assertEquals("1", messages.getText().toString());
        // the count grew: the notification sound plays once it is loaded
        ShadowSoundPool sound = shadowOf((SoundPool) read(read(main, "mSoundManager"), "mSoundPool"));
        sound.notifyResourceLoaded(R.raw.ganguru, true);
        assertTrue(sound.wasResourcePlayed(R.raw.ganguru));
        shadowOf(main).clickMenuItem(R.id.menu_notification);
        assertEquals(View.INVISIBLE, notices.getVisibility());
        shadowOf(main).clickMenuItem(R.id.menu_dm);
        assertEquals(View.INVISIBLE, messages.getVisibility());
    }

    @Test
    public void pushOnTheMainScreenShowsTheNewNotice() {
        String mailHanako = newUser("Hanako");
        String mailTaro = newUser("Taro");
        String taro = UserUtil.loadLoginUserId(app());
        MainActivity main = launch();
        closePopups();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView notices = badge(main, R.id.menu_notification);
        assertEquals(View.INVISIBLE, notices.getVisibility());
        // meanwhile Hanako, on her own phone, follows Taro, and the push telling him arrives
        TestServer.login(app(), mailHanako);
        TestServer.await(new UserModelHandler(app()).requestUserFollow(taro, null));
        TestServer.login(app(), mailTaro);
        Robolectric.buildService(GrowthBeatReceiver.class).create().get().notify(new Intent());
        TestServer.idleUntil(() -> notices.getVisibility() == View.VISIBLE, 10000);
        assertEquals("1", notices.getText().toString());
        // no message came: a count of 0 shows no badge
        assertEquals(View.INVISIBLE, badge(main, R.id.menu_dm).getVisibility());
    }

    @Test
    public void toolbarOpensSearchNoticesMessagesAndProfile() {
        newUser();
        MainActivity main = launch();
        closePopups();
        int[] items = {R.id.menu_search, R.id.menu_notification, R.id.menu_dm, R.id.menu_profile};
        String[] screens = {"SearchActivity", "NotificationsActivity", "ConversationListActivity", "TabProfileActivity"};
        // The notice and message buttons on the white bar carry their words.
        for (int i = 1; i <= 2; i++) {
            String word = main.<Toolbar>findViewById(R.id.toolbar_main).getMenu().findItem(items[i]).getTitle().toString();
            assertNotNull(word, TestServer.find((View) badge(main, items[i]).getParent(), v -> v instanceof TextView && word.equals(((TextView) v).getText().toString())));
        }
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            Intent next = nextStarted(main);
            assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith(screens[i]));
        }
    }

    // what's new, from the second launch on
    @Test
    public void whatsNewPopupShowsOnASecondLaunchAndGoesOnATap() {
        newUser();
        assertEquals(View.GONE, launch().findViewById(R.id.update_popup).getVisibility());
        // the first launch is over once its recent-talk tutorial is closed
        AppSettingUtil.saveLaunchStatus(app(), false);
        View popup = launch().findViewById(R.id.update_popup);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(1f, popup.getAlpha(), 0.01f);
        popup.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(View.GONE, launch().findViewById(R.id.update_popup).getVisibility());
    }

    @Test
    public void talkCustomPopupOpensMyMainTalk() {
        newUser();
        MainActivity main = launch();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotNull(popup);
        popup.findViewById(R.id.open_button).performClick();
        assertFalse(popup.isShowing());
        Intent talk = nextStarted(main);
        assertEquals(BaseTimeLineActivity.class.getName(), talk.getComponent().getClassName());
    }
}
