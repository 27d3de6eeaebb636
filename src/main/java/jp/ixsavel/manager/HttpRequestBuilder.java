package jp.ixsavel.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.http.okhttp.OkHttpWrapper;

import rx.Observable;

/**
 * Builds one API request and sends it through {@link OkHttpWrapper}.
 * The URL is API_SSL_URL (isSsl(true)) or API_URL plus requestPath, e.g. "/appinfo".
 */
public class HttpRequestBuilder {

    /**
     * The path given to the constructor; the status check names the request by it.
     */
    public final String requestPath;
    private final RequestType mRequestType;
    @Nullable
    private Object mRequestObject = null;
    private boolean mIsSsl = false;
    @Nullable
    private String mToken = null;

    public HttpRequestBuilder(@NonNull RequestType requestType, @NonNull String requestPath) {
        mRequestType = requestType;
        this.requestPath = requestPath;
    }

    /**
     * 送信データ: for POST_MULTIPART it must be a MultipartDto
     */
    public HttpRequestBuilder setRequestObject(@Nullable Object requestObject) {
        mRequestObject = requestObject;
        return this;
    }

    public HttpRequestBuilder isSsl(boolean isSsl) {
        mIsSsl = isSsl;
        return this;
    }

    /**
     * 認証用トークン: null or empty sends no auth header
     */
    public HttpRequestBuilder authToken(@Nullable String token) {
        mToken = token;
        return this;
    }

    /**
     * Sends the request to the API server.
     *
     * @return Observable of the response body as a String, or of a Bitmap for GET_IMAGE
     */
    public Observable execute() {
        return execute((mIsSsl ? ApplicationConst.API_SSL_URL : ApplicationConst.API_URL) + requestPath);
    }

    /**
     * Sends the request to the given absolute URL instead of the API server.
     *
     * @return Observable of the response body as a String, or of a Bitmap for GET_IMAGE
     */
    public Observable execute(@NonNull String url) {
        switch (mRequestType) {
            case GET_IMAGE:
                return OkHttpWrapper.getImageRequestAsObservable(mRequestObject, url, mToken);
            case POST:
                return OkHttpWrapper.postRequestAsObservable(mRequestObject, url, mToken);
            case POST_MULTIPART:
                return OkHttpWrapper.postMultipartRequestAsObservable(mRequestObject, url, mToken, false);
            case GET:
            default:
                return OkHttpWrapper.getRequestAsObservable(mRequestObject, url, mToken);
        }
    }
}
