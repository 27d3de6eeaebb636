/*
 * One process-wide Scheduler on a fixed pool of 50 threads; beyond 50 concurrent tasks, work waits
 * in the pool's queue.
 */
package jp.ixsavel.rx.schedulers;

import java.util.concurrent.Executors;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class IOScheduler {
    private static Scheduler mIOScheduler = Schedulers.from(Executors.newFixedThreadPool(50));

    public static Scheduler getScheduler() {
        return mIOScheduler;
    }

}
