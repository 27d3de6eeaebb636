/*
 * Acts as a filter predicate on responses. It returns true for an HttpResponseDto whose result is
 * null or has code 0. A non-zero code is thrown as an ApiError with that code, type and message,
 * and any other response type raises IllegalStateException, so it never returns false.
 */
package jp.ixsavel.rx.functions;

import jp.ixsavel.exception.ApiError;
import jp.ixsavel.model.response.HttpResponseDto;

import rx.functions.Func1;

public class ResponseStatusCheckFunc1<T> implements Func1<T, Boolean> {
    private final String mPath;

    public ResponseStatusCheckFunc1(final String propertyPath) {
        mPath = propertyPath;
    }

    @Override
    public Boolean call(final T response) {
        if (response instanceof HttpResponseDto) {
            // For example, code 0 passes, while code 1001 becomes an ApiError that
            // ApiErrorCheckFunction handles as an alert error.
            if (((HttpResponseDto) response).result != null && ((HttpResponseDto) response).result.code != 0) {
                String message =((HttpResponseDto) response).result.message;
                throw new ApiError(((HttpResponseDto) response).result.code, ((HttpResponseDto) response).result.type, message);
            }
            return true;
        } else {
            throw new IllegalStateException("Response model not extend HttpResponseDto.");
        }
    }
}
