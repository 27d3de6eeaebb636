package jp.ixsavel.reset.provider.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * アプリ共通のイベントバス
 * Subscribers always run on the main thread: an event posted from another thread is handed to the
 * main looper first.
 */
public final class BusProvider {

    private static final Bus BUS = new MainThreadBus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    private static class MainThreadBus extends Bus {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
