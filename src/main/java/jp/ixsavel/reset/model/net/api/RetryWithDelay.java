package jp.ixsavel.reset.model.net.api;

import java.util.concurrent.TimeUnit;

import jp.ixsavel.exception.ApiError;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import rx.Observable;
import rx.functions.Func1;

/**
 * A retry-when function. It retries only on HTTP 401 ApiErrors or when the websocket is not
 * connected. Every other error is passed straight through.
 */
public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {
    private static final int DEFAULT_RETRY_COUNT = 3;
    private final int mMaxRetries;
    private final int mRetryDelayMillis;
    /**
     * This counter is never reset, so one instance allows at most mMaxRetries retries in its whole
     * lifetime. An instance should not be shared between streams.
     */
    private int mRetryCount;
    private Observable<?> mRetryObserver;

    private RetryWithDelay(int maxRetries, int retryDelayMillis, Observable<?> retryObserver) {
        mMaxRetries = maxRetries;
        mRetryDelayMillis = retryDelayMillis;
        mRetryCount = 0;
        mRetryObserver = retryObserver;
    }

    /**
     * Construct retry with max retries and delay for operation.
     *
     * @param maxRetries the max retries
     * @param retryDelayMillis the retry delay millis
     */
    public RetryWithDelay(int maxRetries, int retryDelayMillis) {
        this(maxRetries, retryDelayMillis, null);
    }

    /**
     * Construct retry class with default retry count and delay for operation .
     * @param retryDelayMillis the retry delay millis
     */
    public RetryWithDelay(int retryDelayMillis) {
        this(DEFAULT_RETRY_COUNT, retryDelayMillis, null);
    }

    /**
     * Contruct retry operation.
     * The method will execute retryObservable to retry when error occurred.
     * @param retryObserver the retry observer the specified observable to handle retry process
     */
    public RetryWithDelay(Observable<?> retryObserver) {
        // The delay is 0 here, so retries go through retryObserver instead of a timer.
        this(DEFAULT_RETRY_COUNT, 0, retryObserver);
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> observable) {
        return observable
                .flatMap(new Func1<Throwable, Observable<?>>() {
                    @Override
                    public Observable<?> call(Throwable throwable) {
                        boolean needRetry = false;
                        if (throwable instanceof ApiError
                                && ((ApiError) throwable).code == 401) {
                            needRetry = true;
                        } else if (throwable instanceof WebsocketNotConnectedException) {
                            needRetry = true;
                        }
                        // The counter is incremented only for retryable errors. With the default
                        // of 3, the fourth retryable error is passed on.
                        if (!needRetry || ++mRetryCount > mMaxRetries) {
                            // Not retryable or max retries hit. Just pass the error along.
                            return Observable.error(throwable);
                        } else {
                            // The backoff is linear. With a delay of 500 ms, retries wait 500,
                            // 1000 and 1500 ms. mRetryCount is always at least 1 here, so the
                            // ternary always takes the multiplied branch.
                            if (mRetryDelayMillis > 0) {
                                // When this Observable calls onNext, the original
                                // Observable will be retried (i.e. re-subscribed).
                                return Observable.timer(mRetryCount > 0 ? mRetryCount *
                                                mRetryDelayMillis : mRetryDelayMillis,
                                        TimeUnit.MILLISECONDS);
                            } else if (mRetryObserver != null) {
                                // A retry happens when this observable emits. If it completes
                                // without emitting, the source completes instead of retrying.
                                return mRetryObserver;
                            } else {
                                // With no delay and no retry observer, even a retryable error ends
                                // the stream, though it has already used up a retry count.
                                return Observable.error(throwable);
                            }
                        }
                    }
                });
    }
}
