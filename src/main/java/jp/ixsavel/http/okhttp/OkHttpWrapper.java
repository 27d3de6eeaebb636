/*
 * Static entry point for the app's HTTP calls. Each public method wraps one request class in an
 * RxJava Observable that, when subscribed, builds the headers, runs the blocking call and emits
 * either the response body or an error. All requests share one OkHttpClient held in a static
 * field. init should run first, since it fills the static user agent, debug authorization value
 * and public id that the header builders copy into each request. The GET and form POST methods
 * subscribe and observe on the IO scheduler, while the multipart method sets no scheduler and runs
 * on the subscribing thread.
 */
package jp.ixsavel.http.okhttp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.model.request.MultipartDto;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.UrlUtil;
import jp.ixsavel.utils.WebViewUtil;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;

/**
 * {@link OkHttpClient}を利用したラッパークラス
 */
public class OkHttpWrapper {
    /**
     * One client serves every request, so they share its connection pool and its 60-second write
     * timeout; the network interceptor is added only when IS_STETHO is set.
     */
    private static final OkHttpClient mClient = ApplicationConst.IS_STETHO
            ? new OkHttpClient.Builder().addNetworkInterceptor(new StethoInterceptor()).writeTimeout(60, TimeUnit.SECONDS).build()
            : new OkHttpClient.Builder().writeTimeout(60, TimeUnit.SECONDS).build();

    /**
     * Header names and the value format; with token abc the auth header value is Auth abc.
     */
    private static final String AUTH_HEADER = "X-7gogo-Auth";
    private static final String MOVIE_AUTH_HEADER = "X-7gogo-OnetimeAuth";
    private static final String AUTH_HEADER_FORMAT = "Auth %s";
    private static final String PUID_HEADER = "X-7gogo-Puid";

    /**
     * Set only by init, and only in debug builds; the header builders send it as Authorization
     * when it is non-empty.
     */
    @Nullable
    private static String sAuthorize = null;
    /**
     * Null until init runs; a null value here makes the request classes skip the PUID header
     * instead of sending it.
     */
    private static String sPuId = null;
    /**
     * Kept across init calls, so a later init with an empty agent leaves an earlier value in
     * place.
     */
    private static String sNativeUserAgent;

    /**
     * 初期化
     *
     * @param context         {@link Context}
     * @param nativeUserAgent アプリケーションのUser-Agent
     */
    public static void init(Context context, String nativeUserAgent) {
        // Precedence: a non-empty argument wins; otherwise an existing value is kept, and only
        // when none exists is the agent read through WebViewUtil.
        if (!TextUtils.isEmpty(nativeUserAgent)) {
            sNativeUserAgent = nativeUserAgent;
        } else if (TextUtils.isEmpty(sNativeUserAgent)) {
            sNativeUserAgent = WebViewUtil.getApplicationUserAgent(context);
        }

        // デバッグモードの時のみAuthorizationをヘッダに付与
        if (ApplicationConst.IS_DEBUG && (ApplicationConst.resourceBundleApi != null) && (ApplicationConst.resourceBundleApi.keySet().contains("AUTHORIZATION"))) {
            // Read only when the API resource bundle exists and has an AUTHORIZATION key;
            // otherwise sAuthorize keeps its previous value.
            sAuthorize = ApplicationConst.resourceBundleApi.getString("AUTHORIZATION");
        }
        // Reloaded on every init call.
        sPuId = AppSettingUtil.loadPublicUUID(context);
    }

    /**
     * 共通で利用するOkHttpClientを取得する
     *
     * @return 共通{@link OkHttpClient}
     */
    public static OkHttpClient getCommonOkHttpClient() {
        // Hands out the same instance this class uses, so callers that build their own requests
        // get the same timeout and interceptor.
        return mClient;
    }

    /**
     * 文字列にRxJavaのObservableを返す
     *
     * @param requestObject 送信データのクラス
     * @param url           URL
     * @param token         認証用トークン(ログイン時は不要)
     * @return サーバから帰ってきた文字列のJSON文字列をRxJavaのObservableで返す
     */
    public static Observable<String> getRequestAsObservable(@Nullable final Object requestObject, @NonNull final String url, @Nullable final String token) {
        // Nothing is sent until subscription, and each subscription builds and sends a new
        // request.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> s) {
                // GETパラメータ連結
                final String getUrl = url + (requestObject == null ? "" : UrlUtil.toGetParams(requestObject));
                try {
                    // The query text from UrlUtil.toGetParams is appended to url as is, and only
                    // when requestObject is not null; with null the url is used unchanged.
                    OkHttpGetRequest request = new OkHttpGetRequest(mClient, getUrl, createCustomHeader(token));
                    Response response = request.execute();
                    // A non-2xx status goes to onError as a ConnectionError holding the code and
                    // body, and an IOException from the call goes to onError directly.
                    if (response.isSuccessful()) {
                        s.onNext(response.body().string());
                    } else {
                        s.onError(OkHttpUtil.convertToConnectionError(response));
                    }
                } catch (IOException e) {
                    // 通信例外
                    e.printStackTrace();
                    s.onError(e);
                } finally {
                    s.onCompleted();
                    s.unsubscribe();
                }
            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler());
    }

    /**
     * 画像にRxJavaのObservableを返す
     *
     * @param requestObject 送信データのクラス
     * @param url           URL
     * @param token         認証用トークン(ログイン時は不要)
     * @return サーバから帰ってきた画像をRxJavaのObservableで返す
     */
    public static Observable<Bitmap> getImageRequestAsObservable(@Nullable final Object requestObject, @NonNull final String url, @Nullable final String token) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> s) {
                // GETパラメータ連結
                final String getUrl = url + UrlUtil.toGetParams(requestObject);
                try {
                    // Unlike the string GET, the query from UrlUtil.toGetParams is appended even
                    // when requestObject is null.
                    OkHttpGetRequest request = new OkHttpGetRequest(mClient, getUrl, createCustomHeader(token));
                    Response response = request.execute();
                    if (response.isSuccessful()) {
                        // decodeStream returns null when the bytes are not a decodable image, and
                        // that null is what onNext then emits.
                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        // Only the byte stream was read here, so the body is closed explicitly;
                        // string(), used by the other methods, closes it itself.
                        response.body().close();
                        s.onNext(bitmap);
                    } else {
                        s.onError(OkHttpUtil.convertToConnectionError(response));
                    }
                } catch (IOException e) {
                    // 通信例外
                    e.printStackTrace();
                    s.onError(e);
                } finally {
                    s.onCompleted();
                    s.unsubscribe();
                }
            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler());
    }

    /**
     * POSTリクエストのラッパー
     * マルチパートの場合は{@link OkHttpWrapper#postMultipartRequestAsObservable(Object, String, String, boolean)}
     * を利用してください
     *
     * @param requestObject 送信データのクラス
     * @param url           URL
     * @param token         認証用トークン(ログイン時は不要)
     * @return サーバから帰ってきた文字列のJSON文字列をRxJavaのObservableで返す
     */
    public static Observable<String> postRequestAsObservable(@Nullable final Object requestObject, final String url, final String token) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> s) {
                try {
                    // The object is flattened into a String map by UrlUtil.toPostParam and sent as
                    // a URL-encoded form.
                    Map<String, String> params = UrlUtil.toPostParam(requestObject);
                    Response response = new OkHttpPostRequest(mClient, url, params, OkHttpWrapper.createCustomHeader(token)).execute();
                    if (response.isSuccessful()) {
                        // The body is read first; the Set-Cookie value goes to
                        // WebViewUtil.setWebCookie only for a successful response that carries a
                        // non-empty Set-Cookie header.
                        String body = response.body().string();
                        if ((response.headers() != null) && (!TextUtils.isEmpty(response.header("Set-Cookie")))) {
                            WebViewUtil.setWebCookie(response.header("Set-Cookie"));
                        }

                        s.onNext(body);
                    } else {
                        s.onError(OkHttpUtil.convertToConnectionError(response));
                    }
                } catch (IOException e) {
                    // 通信例外
                    e.printStackTrace();
                    s.onError(e);
                } finally {
                    s.onCompleted();
                    s.unsubscribe();
                }
            }
        })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler());
    }

    /**
     * マルチパートPOSTリクエストのラッパー
     *
     * @param requestObject 送信データのクラス
     * @param url           URL
     * @param token         認証用トークン(ログイン時は不要)
     * @param isMovie       動画アップロードの場合はtrue、それ以外はfalse
     * @return サーバから帰ってきた文字列のJSON文字列をRxJavaのObservableで返す
     */
    public static Observable<String> postMultipartRequestAsObservable(@Nullable final Object requestObject, final String url, final String token, final boolean isMovie) {

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> s) {
                Map<String, Object> map = null;
                // マルチパートの場合は送信データとしてMultipartDtoが来る
                if (!(requestObject instanceof MultipartDto)) {
                    // Any requestObject that is not a MultipartDto, null included, is rejected
                    // with IllegalStateException before anything is sent.
                    throw new IllegalStateException("request object type is not MultipartDto.");
                }
                MultipartDto dto = (MultipartDto) requestObject;

                try {
                    // nullのフィールドを除外したJSON経由でMapに変換
                    ObjectMapper mapper = ObjectMapperProxy.getPropertyIgnoreInstance();
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    // The DTO goes to JSON and back into a HashMap, so each non-null property
                    // becomes one form field; with NON_NULL, null properties are absent from the
                    // map and never reach the request.
                    map = mapper.readValue(mapper.writeValueAsString(requestObject)
                            , new TypeReference<HashMap<String, Object>>() {
                            });
                } catch (JsonMappingException e) {
                    // A mapping failure goes to onError and returns before the request is sent;
                    // any other IOException from this step is rethrown as IllegalStateException.
                    e.printStackTrace();
                    s.onError(e);
                    return;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }

                try {
                    // The files come from the DTO's multipart map, and isMovie only changes which
                    // header carries the token.
                    OkHttpMultiPartRequest request = new OkHttpMultiPartRequest(mClient, url, dto.multipart, map
                            , isMovie ? OkHttpWrapper.createCustomHeaderForMovie(token) : OkHttpWrapper.createCustomHeader(token));
                    Response response = request.execute();

                    if (response.isSuccessful()) {
                        s.onNext(response.body().string());
                    } else {
                        s.onError(OkHttpUtil.convertToConnectionError(response));
                    }
                } catch (IOException e) {
                    // 通信例外
                    e.printStackTrace();
                    s.onError(e);
                } finally {
                    s.onCompleted();
                    s.unsubscribe();
                }
            }
        });
    }

    /**
     * ヘッダ生成
     * @return ヘッダのkey value 値
     */
    private static Map<String, String> createCustomHeader(String token) {
        // Builds the headers for a normal request: a debug Authorization when set, User-Agent, a
        // token header and the PUID. A User-Agent or PUID that is still null is dropped later by
        // the request classes' createHeader.
        Map<String, String> map = new HashMap<>();
        if (map.isEmpty()) {
            map = new HashMap<>();
        }

        // デバッグモード限定でAuthorizationヘッダを差し込む
        if (ApplicationConst.IS_DEBUG && !TextUtils.isEmpty(sAuthorize)) {
            map.put("Authorization", sAuthorize);
        }

        map.put("User-Agent", sNativeUserAgent);
        // Example: token abc adds AUTH_HEADER with value Auth abc, while a null or empty token
        // adds no auth header.
        if (!TextUtils.isEmpty(token)) {
            map.put(AUTH_HEADER, String.format(AUTH_HEADER_FORMAT, token));
        }

        map.put(PUID_HEADER, sPuId);
        return map;
    }

    /**
     * 動画アップロード用のヘッダ生成
     * @param token 認証用トークン
     * @return ヘッダのkey value 値
     */
    private static Map<String, String> createCustomHeaderForMovie(String token) {
        // Same as createCustomHeader, except the token goes under MOVIE_AUTH_HEADER, so a movie
        // upload never carries AUTH_HEADER.
        Map<String, String> map = new HashMap<>();
        if (map.isEmpty()) {
            map = new HashMap<>();
        }

        // デバッグモード限定でAuthorizationヘッダを差し込む
        if (ApplicationConst.IS_DEBUG && !TextUtils.isEmpty(sAuthorize)) {
            map.put("Authorization", sAuthorize);
        }

        map.put("User-Agent", sNativeUserAgent);
        if (!TextUtils.isEmpty(token)) {
            map.put(MOVIE_AUTH_HEADER, String.format(AUTH_HEADER_FORMAT, token));
        }

        map.put(PUID_HEADER, sPuId);
        return map;
    }
}
