package jp.ixsavel.rx.assertions;

import android.os.Looper;

public class Assertions {

    /**
     * Asserts that the current thread is not the application's main thread.
     */
    public static void AssertNoUiThread() {
        // The main looper is the same object on every call, so this compares it with the calling
        // thread's looper, which is null on threads that have no looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException(
                    "must execute from non UI thread, but was " + Thread.currentThread()
            );
        }
    }
}
