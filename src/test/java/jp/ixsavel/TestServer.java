package jp.ixsavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.ixsavel.reset.model.net.api.AccountModelHandler;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.stubserver.StubServer;
import rx.Observable;
import rx.Subscriber;

/**
 * The stubs server, started once for the test JVM on a free port, and the app pointed at it
 * (ApplicationConst reads "ixsavel.server" and "ixsavel.websocket.port"). Call {@link #get()} from @BeforeClass, before the
 * app's classes read the setting.
 */
public final class TestServer {
    private static StubServer server;
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("ixsavel.server", server.base());
            System.setProperty("ixsavel.websocket.port", String.valueOf(server.wsPort()));
        }
        return server;
    }

    /** Lets the main looper run until the condition holds (network answers arrive on it). */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    /** Lets the main looper run for a while. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** Subscribes and runs the main looper until the observable ends; returns its last value. */
    public static <T> T await(Observable<T> observable) {
        final AtomicReference<Object> result = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final boolean[] done = {false};
        observable.subscribe(new Subscriber<T>() {
            @Override public void onCompleted() { done[0] = true; }
            @Override public void onError(Throwable e) { error.set(e); done[0] = true; }
            @Override public void onNext(T t) { result.set(t); }
        });
        idleUntil(() -> done[0], 20000);
        if (error.get() != null) throw new AssertionError(error.get());
        @SuppressWarnings("unchecked") T t = (T) result.get();
        return t;
    }

    /** Starts the activity an intent names, as the system would. */
    public static Activity start(Intent intent) {
        return controller(intent).get();
    }

    /** Starts the activity an intent names and returns its controller, for a test that pauses or resumes it. */
    public static <T extends Activity> ActivityController<T> controller(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
            STARTED.add(controller);
            return controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * At the end of a test: the activities it started are destroyed (their requests unsubscribed)
     * and the socket closed, so that nothing of one test's user reaches the static token of the next.
     */
    public static void stopAll() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            try {
                STARTED.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or never resumed: nothing left to stop
            }
        }
        STARTED.clear();
        BaseModelHandler.onReleaseWebSocket();
    }

    /** The first visible view under root that the test accepts, or null. */
    public static android.view.View find(android.view.View root, java.util.function.Predicate<android.view.View> test) {
        if (root.getVisibility() != android.view.View.VISIBLE) return null;
        if (test.test(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View v = find(((android.view.ViewGroup) root).getChildAt(i), test);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Follows the activities each started one starts in turn, letting the app run between. */
    public static Activity follow(Activity activity, long settleMs) {
        idleFor(settleMs);
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            activity = start(next);
            idleFor(settleMs);
        }
        return activity;
    }

    /**
     * The first value of a request. Requests that go through a fresh websocket establish only
     * complete when the socket closes, so waiting for completion would hang.
     */
    public static <T> T first(Observable<T> observable) {
        return await(observable.take(1));
    }

    /** Mail sign-up through the app's own model handler, the code read from the server. */
    public static void signUp(Context context, String mail) {
        signUp(context, mail, "テスト");
    }

    /**
     * Mail sign-up under the given name; then the token kept (static) from an earlier user goes and
     * one for this account is issued, with its websocket.
     */
    public static void signUp(Context context, String mail, String name) {
        AccountModelHandler handler = new AccountModelHandler(context);
        await(handler.requestMailAuthCode(mail));
        await(handler.validateMailAuthCode(get().codeFor(mail)));
        await(handler.passwordCheck("password1"));
        await(handler.requestAccountRegister(name, "", null, "password1"));
        connect(context);
    }

    /** Mail login (the password the sign-ups use), then a token and websocket for that account. */
    public static void login(Context context, String mail) {
        first(new AccountModelHandler(context).mailLogin(mail, "password1"));
        connect(context);
    }

    /** As the app does after a sign-up or login: a fresh token for the account now stored, and the websocket on it. */
    public static void connect(Context context) {
        BaseModelHandler.onReleaseWebSocket();
        CommonModelHandler common = new CommonModelHandler(context);
        common.establish(true).subscribe(ok -> { }, error -> { });
        idleUntil(() -> common.getExistToken() != null, 15000);
    }
}
