/*
 * Shared base for model handlers that combines an API client, one database manager and one
 * WebSocket handler, the last two held in static fields with the token, so every subclass instance
 * sees the same database, socket and token. The constructor stores the application context and
 * client, optionally opens the database and creates the socket handler, and takes Retrofit from
 * the shared ApiClient. establish clears the token, disconnects the socket, publishes a new token
 * through getToken and reconnects with it, while isTokenFetching keeps overlapping attempts out.
 * Device-token registration, the app-info fetch and thin DB helpers build on this state, and
 * onRelease tears it down.
 */
package jp.ixsavel.reset.model.net.api;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.growthpush.GrowthPush;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.ixsavel.dao.DaoSession;
import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.model.response.AppinfoResponse;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.TokenPublishResponse;
import jp.ixsavel.reset.model.entities.cache.NGGPostHandle;
import jp.ixsavel.reset.model.net.websocket.WebSocketModelHandler;
import jp.ixsavel.reset.provider.database.DatabaseManager;
import jp.ixsavel.rx.functions.ApiErrorCheckFunction;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.TrackingUtil;
import jp.ixsavel.utils.WebViewUtil;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * API通信・DB・WebSocketを扱うハンドラーの基底クラス
 */

public abstract class BaseModelHandler {

    protected Context mContext;
    private BaseApiClient mApiClient;
    /**
     * Retrofit instance taken from the shared ApiClient in the constructor, for use by subclasses.
     */
    protected final Retrofit mRetrofit;

    protected BaseApiClient getApiClient() {
        return mApiClient;
    }

    /**
     * Current session token shared by all handlers; null means a new one must be published.
     * getToken and updateToken set it, while establish, closeSocket and a manual socket status
     * change outside an establish-triggered connect clear it.
     */
    protected static String mToken;
    /**
     * True while establish is publishing a token; establish and getUnAuthorizedRetryFunc start no
     * new attempt while it is set. It is cleared on success, on error, by closeSocket, and by the
     * delayed runnable one second after getToken sends its request.
     */
    private static boolean isTokenFetching = false;

    /**
     * One database manager shared by all handler instances; openDatabase creates it and
     * closeDatabase nulls it.
     */
    protected static DatabaseManager mDatabaseManager;

    @Nullable
    public synchronized static DaoSession getWritableDaoSession() {
        // Returns null when no handler has opened the database yet, or after closeDatabase.
        return mDatabaseManager != null ? mDatabaseManager.openWritableDb() : null;
    }

    private synchronized DatabaseManager openDatabase() {
        // Reuses an open manager and builds a new one when there is none or the existing one
        // reports closed, so a manager closed elsewhere is replaced rather than used.
        if (mDatabaseManager == null) {
            mDatabaseManager = new DatabaseManager(mContext);
        } else if (!mDatabaseManager.isOpen()) {
            mDatabaseManager = null;
            mDatabaseManager = new DatabaseManager(mContext);
        }
        return mDatabaseManager;
    }

    public synchronized static void closeDatabase() {
        if (mDatabaseManager != null) {
            // Connections are closed before the reference is dropped, so the next openDatabase
            // starts with a fresh manager.
            mDatabaseManager.closeDbConnections();
            mDatabaseManager = null;
        }
    }

    /**
     * 保持したデータベースをすべて削除する
     * {@link #deleteDatabase(boolean)} 再オープンを引数にしたメソッドも参照して下さい
     */
    public synchronized void deleteDatabase() {
        deleteDatabase(false);
    }

    /**
     * 保持したデータベースをすべて削除する
     *
     * @param reOpen trueの場合は、削除後に再生成
     */
    public synchronized void deleteDatabase(boolean reOpen) {
        // With reOpen false the manager object is kept after deleting, so its isOpen state decides
        // whether a later openDatabase reuses or replaces it.
        if (mDatabaseManager != null) {
            mDatabaseManager.deleteDatabase();
        }
        if (reOpen) {
            // Nulled first so that openDatabase builds a new manager instead of reusing the one
            // that just deleted its data.
            mDatabaseManager = null;
            openDatabase();
        }
    }

    /**
     * Single WebSocket handler shared across instances; initializeSocket creates it and
     * closeSocket releases it.
     */
    private static WebSocketModelHandler mWebSocketModelHandler;

    public WebSocketModelHandler getWebSocketModelHandler() {
        // On first access the WebView user agent is set up before the handler is created.
        if (mWebSocketModelHandler == null) {
            WebViewUtil.initUserAgent(mContext);
            initializeSocket();
        }
        return mWebSocketModelHandler;
    }

    /**
     * Set true when establish hands a fresh token to the socket, and cleared by the next status
     * change the listener sees.
     */
    private static Boolean mInitWebSocket = false;

    private void initializeSocket() {
        if (mWebSocketModelHandler == null) {
            WebSocketModelHandler.WebSocketModelHandlerListener listener = new WebSocketModelHandler.WebSocketModelHandlerListener() {
                @Override
                public void onWebSocketStatusChanged(int newStatus, int oldStatus, boolean isManual) {
                    // A manual status change that does not follow an establish connect discards
                    // the token, so the next setToken publishes a fresh one. The first change
                    // after establish only clears the flag and keeps the token.
                    if (!mInitWebSocket && isManual) {
                        mToken = null;
                    }
                    if (mInitWebSocket) {
                        mInitWebSocket = false;
                    }
                }
            };
            // Passes the token when one is already known; otherwise the handler starts without
            // one, and establish supplies it later through setToken.
            if (mToken != null) {
                mWebSocketModelHandler = new WebSocketModelHandler(mContext, mDatabaseManager, mToken, listener);
            } else {
                mWebSocketModelHandler = new WebSocketModelHandler(mContext, mDatabaseManager, listener);
            }
        }
    }

    private static void closeSocket() {
        // Disconnects and releases the handler, then resets the token and the fetch flag so the
        // next establish begins with no cached state.
        if (mWebSocketModelHandler != null) {
            mWebSocketModelHandler.disconnectWebSocket();
            mWebSocketModelHandler.onRelease();
            mWebSocketModelHandler = null;
        }
        mToken = null;
        isTokenFetching = false;
    }

    public static boolean shouldInitConnect() {
        // True when no handler exists, or when it is unconnected and no token fetch is running;
        // any other status returns false.
        return mWebSocketModelHandler == null
                || (!isTokenFetching && mWebSocketModelHandler.getmWebSocketStatus() == WebSocketModelHandler.WebSocketStatus.WEBSOCKET_UNCONNECTED);
    }

    public Observable<Boolean> establish() {
        return establish(false);
    }

    /**
     * TOKENの発行→WebSocket接続を実行
     *
     * @param isLazy trueの場合、WebSocketが未初期化なら初期化してから接続する
     */
    public Observable<Boolean> establish(boolean isLazy) {
        // With isLazy true a missing handler is created here; with isLazy false the call just
        // emits false.
        if (isLazy && mWebSocketModelHandler == null) {
            initializeSocket();
        } else if (mWebSocketModelHandler == null) {
            return Observable.just(false);
        }
        // Emits false without doing anything while a token is being fetched or the socket is
        // mid-connect, so concurrent callers don't start a second handshake.
        if (isTokenFetching || mWebSocketModelHandler.getmWebSocketStatus() == WebSocketModelHandler.WebSocketStatus.WEBSOCKET_CONNECTING) {
            return Observable.just(false);
        }
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // The flag is raised and the old token dropped when the chain is subscribed, not
                // when it is built, so getToken below publishes a new token instead of returning
                // the cached one.
                isTokenFetching = true;
                mToken = null;
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .flatMap(new Func1<Void, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Void v) {
                        // The handler is checked again because closeSocket can null the static
                        // field between building the chain and running it.
                        if (mWebSocketModelHandler != null) {
                            return mWebSocketModelHandler.disconnectWebSocketObservable();
                        } else {
                            return Observable.error(new IllegalStateException("Web socket not initialized"));
                        }
                    }
                })
                .flatMap(new Func1<Void, Observable<String>>() {
                    @Override
                    public Observable<String> call(Void aVoid) {
                        return getToken();
                    }
                })
                .flatMap(new Func1<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String token) {
                        // Setting mInitWebSocket here stops the listener from clearing the new
                        // token on the status change that this connect causes.
                        isTokenFetching = false;
                        mInitWebSocket = true;
                        if (mWebSocketModelHandler != null) {
                            mWebSocketModelHandler.setToken(token);
                            return mWebSocketModelHandler.connectWebSocket();
                        } else {
                            return Observable.error(new IllegalStateException("Web socket not initialized"));
                        }
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Clears the flag on any failure in the chain so that later establish
                        // calls are not blocked.
                        isTokenFetching = false;
                    }
                })
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        isTokenFetching = false;
                        aBoolean.booleanValue();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    public String getExistToken() {
        return mToken;
    }

    /**
     * 外側からmTokenを使用するための静的メソッド
     */
    public static void updateToken(String token) {
        // Replaces only the shared field; neither API client receives this token until
        // createTokenSettingObservable or getToken runs.
        mToken = token;
    }

    /**
     * Main-looper handler that runs the delayed reset of isTokenFetching.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mForceResetTokenFetching = new Runnable() {
        @Override
        public void run() {
            isTokenFetching = false;
        }
    };

    public Observable<String> getToken() {
        // Returns the cached token without a request when one exists, so callers that need a new
        // token must clear mToken first, as establish does.
        String deviceId = AppSettingUtil.loadApplicationUUID(mContext);
        String password = AppSettingUtil.loadAuthId(mContext);
        if (mToken != null) {
            return Observable.just(mToken);
        }
        // Arms the one-second fallback reset of isTokenFetching before the request; both the
        // success path and the error path cancel it.
        forceResetTokenFetching();
        TrackingUtil.trackHttpEvent("/token/publish_send", "", 0L);
        return
                mApiClient.tokenPublish(password, deviceId)
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(IOScheduler.getScheduler())
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                isTokenFetching = false;
                                mHandler.removeCallbacks(mForceResetTokenFetching);
                            }
                        })
                        .doOnError(new ApiErrorCheckFunction(mContext))
                        .map(new Func1<TokenPublishResponse, String>() {
                            @Override
                            public String call(TokenPublishResponse tokenPublishResponse) {
                                // Stores the new token in the shared field, in the shared
                                // ApiClient and in this handler's client, so later authenticated
                                // requests carry it.
                                mToken = tokenPublishResponse.token;
                                ApiClient.getClient(mContext).setToken(mToken);
                                if (mApiClient != null) {
                                    mApiClient.setToken(mToken);
                                }
                                isTokenFetching = false;
                                mHandler.removeCallbacks(mForceResetTokenFetching);
                                return tokenPublishResponse.token;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread());
    }

    // 一定時間後にTOKEN取得中フラグを強制的に解除する
    private void forceResetTokenFetching() {
        mHandler.removeCallbacks(mForceResetTokenFetching);
        mHandler.postDelayed(mForceResetTokenFetching, 1000L);
    }

    public Observable<String> getDeviceToken() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The previously saved device token, compared with the freshly obtained one to
                // decide whether to save it.
                String deviceToken = AppSettingUtil.getDeviceToken(mContext);

                try {
                    FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                    // Blocking Firebase instance-ID call, which is why this observable subscribes
                    // on the IO scheduler.
                    String newDeviceToken = instanceID.getToken(ApplicationConst.SENDER_ID, "FCM");
                    Log.d("Fabric", "####newDeviceToken obtained");
                    GrowthPush.getInstance().registerClient(newDeviceToken);
                    // Saves and emits the new token when none was saved or it differs; otherwise
                    // emits the saved value, which equals the new one.
                    if (TextUtils.isEmpty(deviceToken)) {
                        AppSettingUtil.saveDeviceToken(mContext, newDeviceToken);
                        subscriber.onNext(newDeviceToken);
                    } else if (!deviceToken.equals(newDeviceToken)) {
                        AppSettingUtil.saveDeviceToken(mContext, newDeviceToken);
                        subscriber.onNext(newDeviceToken);
                    } else {
                        subscriber.onNext(deviceToken);
                    }
                    subscriber.onCompleted();
                } catch (IOException e) {
                    // On IOException this emits an empty string and completes;
                    // sendDeviceToken skips empty tokens.
                    subscriber.onNext("");
                    subscriber.onCompleted();
                }

            }
        })
                .subscribeOn(IOScheduler.getScheduler());
    }

    public Observable<Void> requestUserDeviceRegister(final String deviceToken) {
        // Makes sure a token exists and is set on the client before the registration request, the
        // only request in BaseApiClient that sends the token.
        return setToken()
                .flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
                    @Override
                    public Observable<HttpResponseDto> call(Void aVoid) {
                        return mApiClient.userDeviceRegister(deviceToken);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .map(new Func1<HttpResponseDto, Void>() {
                    @Override
                    public Void call(HttpResponseDto httpResponseDto) {
                        // The response body is discarded, so subscribers see one null item and
                        // completion, or an error.
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Void> sendDeviceToken() {
        return getDeviceToken().flatMap(new Func1<String, Observable<Void>>() {
            @Override
            public Observable<Void> call(String deviceToken) {
                // For an empty token, Observable.empty completes without emitting an item.
                if (!TextUtils.isEmpty(deviceToken)) {
                    return requestUserDeviceRegister(deviceToken);
                }
                return Observable.empty();
            }
        });
    }

    protected Observable<Void> setToken() {
        // Without a token, establish runs first and the client then receives mToken as it stands
        // at that point; the Boolean establish emits is not inspected.
        if (mToken == null) {
            return establish()
                    .flatMap(new Func1<Boolean, Observable<? extends Void>>() {

                        @Override
                        public Observable<? extends Void> call(Boolean aBoolean) {
                            return createTokenSettingObservable();
                        }
                    });
        } else {
            return createTokenSettingObservable();
        }
    }

    /**
     * 現在のTOKENをAPIクライアントに設定する
     *
     * @return Observable
     */
    protected Observable<Void> createTokenSettingObservable() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // mToken is read at subscription time, so a token published by an earlier step in
                // the same chain is the one applied.
                try {
                    mApiClient.setToken(mToken);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    public static void onRelease() {
        // Static teardown for the whole app: the database first, then the socket, the token and
        // the fetch flag.
        closeDatabase();
        closeSocket();
    }

    public static void onReleaseWebSocket() {
        closeSocket();
    }

    protected BaseModelHandler(@Nonnull Context context, @Nonnull BaseApiClient apiClient, boolean isNeedDb, boolean isNeedWebSocketEstablishing) {
        // Keeps the application context, since it feeds the static database and socket managers
        // that outlive any single caller.
        mContext = context.getApplicationContext();
        mApiClient = apiClient;
        if (isNeedDb) {
            openDatabase();
        }
        if (isNeedWebSocketEstablishing) {
            initializeSocket();
        }
        mRetrofit = ApiClient.getClient(context).getRetrofit();
    }

    /**
     * 通常利用向け Handler
     *
     * @param context nullであってはいけない
     */
    protected BaseModelHandler(@Nonnull Context context, @Nonnull BaseApiClient apiClient) {
        this(context, apiClient, true, true);
    }

    protected Func1<Observable<? extends Throwable>, Observable<?>> getUnAuthorizedRetryFunc() {
        // Builds the retry on a new establish only when no token fetch or socket connect is
        // running; otherwise it uses RetryWithDelay with fixed arguments rather than starting
        // another establish.
        if (!isTokenFetching && (mWebSocketModelHandler == null || mWebSocketModelHandler.getmWebSocketStatus() != WebSocketModelHandler.WebSocketStatus.WEBSOCKET_CONNECTING)) {
            return new RetryWithDelay(establish());
        } else {
            return new RetryWithDelay(3, 100);
        }
    }

    public Observable<Void> requestApplicationInfo() {
        return mApiClient.applicationInfo()
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                // 通信エラー処理対応
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Even when the app-info request fails, a stored update flag above zero
                        // still raises the force-update broadcast.
                        if (AppSettingUtil.loadUpdateFlag(mContext) > 0) {
                            showForceUpdateDialog();
                        }
                    }
                })
                .map(new Func1<AppinfoResponse, Void>() {
                    @Override
                    public Void call(AppinfoResponse appinfoResponse) {
                        // Saves the response, then overwrites runtime settings in
                        // ApplicationConst. The WebSocket URL and the three polling intervals are
                        // always replaced, while the port, OG URL, tweet regex, JASRAC flag and
                        // maximum comment size change only when the server sends a usable value.
                        AppSettingUtil.saveApplicationInfo(appinfoResponse);

                        if (appinfoResponse.appinfo.force > 0) {
                            showForceUpdateDialog();
                        }
                        ApplicationConst.WEBSOCKET_URL = appinfoResponse.appinfo.webSocketDomain;
                        if (appinfoResponse.appinfo.webSocketPort > 0) {
                            // Stored as a string, so a port of 8443 becomes "8443"; zero or a
                            // negative value keeps the previous setting.
                            ApplicationConst.WEBSOCKET_HANDSHAKE_PORT = appinfoResponse.appinfo.webSocketPort + "";
                        }
                        ApplicationConst.COMMENT_POLLING_INTERVAL = appinfoResponse.appinfo.commentPollingInterval;
                        ApplicationConst.POSTNUMINFO_REQUEST_INTERVAL = appinfoResponse.appinfo.postNumInfoRequestInterval;
                        ApplicationConst.POSTNUMINFO_POLLING_INTERVAL = appinfoResponse.appinfo.postNumInfoPollingInterval;

                        if (appinfoResponse.appinfo.ogSsl != null && !TextUtils.isEmpty(appinfoResponse.appinfo.ogDomain)) {
                            // ogSsl chooses the scheme prefix in front of ogDomain, https for true
                            // and http for false; a null ogSsl or empty domain leaves the old URL.
                            ApplicationConst.OG_API_URL = (appinfoResponse.appinfo.ogSsl ? "https://" : "http://") + appinfoResponse.appinfo.ogDomain;
                        }
                        if (!TextUtils.isEmpty(appinfoResponse.appinfo.twitterUrlRegex)) {
                            ApplicationConst.TWITTER_URL_REGEX = appinfoResponse.appinfo.twitterUrlRegex;
                        }
                        ApplicationConst.SHOW_JASRAC = appinfoResponse.appinfo.showedJasrac != null ? appinfoResponse.appinfo.showedJasrac : ApplicationConst.SHOW_JASRAC;
                        if (appinfoResponse.appinfo.maxPostCommentCount != null && appinfoResponse.appinfo.maxPostCommentCount > 0) {
                            ApplicationConst.MAX_POST_COMMENT_SIZE = appinfoResponse.appinfo.maxPostCommentCount;
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    protected void showForceUpdateDialog() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        // Sent only within the app; showing the dialog is left to whatever receiver is registered
        // for this action on the local broadcast manager.
        manager.sendBroadcast(new Intent("action_update_dialog"));
    }

    //region DB
    @Nullable
    public NGGUser getUser(@NonNull final String userId) {
        // These DB helpers use the shared manager directly and assume it is open, for example
        // after a constructor call with isNeedDb true.
        return mDatabaseManager.getUserByUserId(userId);
    }

    @Nullable
    public NGGTalk getTalk(@NonNull String talkId){
        return mDatabaseManager.getTalkByTalkId(talkId);
    }

    @Nullable
    public NGGPost getPost(@NonNull String talkIdAndPostId) {
        return mDatabaseManager.getPostByTalkIdAndPostId(talkIdAndPostId);
    }

    @Nullable
    public NGGPost getPost(@NonNull String talkId, long number) {
        // Builds the key by plain concatenation to match the single-string overload; talk "t1" and
        // number 5 give "t15".
        return mDatabaseManager.getPostByTalkIdAndPostId(talkId + number);
    }

    @Nonnull
    public NGGPost insertOrUpdatePost(@Nonnull NGGPost post) {
        try {
            // SQLite and state errors are logged and the input post is returned, so callers always
            // get a non-null post even when nothing was written.
            NGGPostHandle postHandle = new NGGPostHandle(mDatabaseManager);
            return postHandle.forceInsertOrUpdate(post);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return post;
    }

    @Nonnull
    public NGGComment insertOrUpdateComment(@Nonnull NGGComment comment) {
        try {
            DaoSession session = mDatabaseManager.getDaoSessionWritable();
            // insertOrReplace overwrites any existing row with the same key, so a repeated comment
            // updates rather than duplicates.
            session.insertOrReplace(comment);
            return comment;
        } catch (SQLiteException e) {
            e.printStackTrace();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return comment;
    }

    @Nullable
    public NGGComment getPostComment(@Nonnull String id) {
        return mDatabaseManager.getPostComment(id);
    }

    public boolean deletePostComment(@Nonnull String id) {
        // Returns true only when a comment was found and delete was called on it; an unknown id
        // returns false.
        NGGComment comment = mDatabaseManager.getPostComment(id);
        if (comment != null) {
            comment.delete();
            return true;
        }
        return false;
    }

    public boolean deletePostComment(@Nonnull String talkId, int postNum, long commentNum) {
        // Same as the id overload, but looks the comment up by talk id, post number and comment
        // number.
        NGGComment comment = mDatabaseManager.getPostComment(talkId, postNum, commentNum);
        if (comment != null) {
            comment.delete();
            return true;
        }
        return false;
    }
    //endregion
}
