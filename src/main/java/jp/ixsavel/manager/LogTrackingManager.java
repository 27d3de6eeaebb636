package jp.ixsavel.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.ixsavel.model.request.LogTrackingClickRequest;
import jp.ixsavel.model.request.LogTrackingLaunchAppRquest;
import jp.ixsavel.model.request.LogTrackingPushReceiveRequest;
import jp.ixsavel.model.request.LogTrackingStopAppRequest;
import jp.ixsavel.model.request.LogTrackingTalkShareRequest;
import jp.ixsavel.model.request.LogTrackingUserFollowRequest;
import jp.ixsavel.model.request.LogTrackingViewRequest;
import jp.ixsavel.model.request.LogVideoTrackingRequest;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.model.net.api.CommonApiClient;
import jp.ixsavel.rx.functions.ConvertStringFunc1;
import jp.ixsavel.rx.functions.ResponseStatusCheckFunc1;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.UserUtil;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * 行動ログをサーバへ送信するマネージャー
 * Each log is one POST to {API_SSL_URL}/log/...; it carries the session token when one is held,
 * the login user id and the advertising id (uuid). Sending happens in the background and a failure
 * is only logged.
 */
public class LogTrackingManager extends BaseModelHandler {

    private static final String PATH_VIEW = "/log/tracking/view";
    private static final String PATH_CLICK = "/log/tracking/click";
    private static final String PATH_LAUNCH = "/log/tracking/launch";
    private static final String PATH_STOP = "/log/tracking/stop";
    private static final String PATH_PUSH_RECEIVE = "/log/tracking/push/receive";
    private static final String PATH_TALK_SHARE = "/log/tracking/talk/share";
    private static final String PATH_USER_FOLLOW = "/log/tracking/user/follow";
    private static final String PATH_VIDEO = "/log/video";

    private static LogTrackingManager sManager;

    /**
     * The advertising id, read once; null when it cannot be read or the user limits ad tracking.
     */
    @Nullable
    private String mAdvertisingId = null;
    private boolean mAdvertisingIdLoaded = false;

    public static synchronized LogTrackingManager getManager(@NonNull Context context) {
        if (sManager == null) {
            sManager = new LogTrackingManager(context);
        }
        return sManager;
    }

    private LogTrackingManager(@NonNull Context context) {
        // No database and no socket: the handler is only used for the shared session token.
        super(context, new CommonApiClient(context), false, false);
    }

    /**
     * 画面表示
     */
    public void logTrackingView(Context context, String category, String pageId) {
        logTrackingModule(context, category, pageId, null);
    }

    /**
     * 画面内モジュールの表示
     */
    public void logTrackingModule(Context context, final String category, final String pageId, @Nullable final String pageModuleId) {
        final String userId = UserUtil.loadLoginUserId(context);
        send(PATH_VIEW, new Func1<String, Object>() {
            @Override
            public Object call(String uuid) {
                return new LogTrackingViewRequest(category, pageId, userId, uuid, pageModuleId);
            }
        });
    }

    /**
     * トークのクリック: the login user is sent as userId
     */
    public void logTrackingClickWithTalkId(Context context, String talkId, String fromPageCategory, String fromPageId) {
        logTrackingClickWithTalkId(context, talkId, fromPageCategory, fromPageId, null);
    }

    public void logTrackingClickWithTalkId(Context context, String talkId, String fromPageCategory, String fromPageId, @Nullable String fromPageModuleId) {
        sendClick(talkId, fromPageCategory, fromPageId, UserUtil.loadLoginUserId(context), fromPageModuleId);
    }

    /**
     * ユーザのクリック: the given user is sent as userId, without a talk
     */
    public void logTrackingClickWithUserId(Context context, String userId, String fromPageCategory, String fromPageId) {
        logTrackingClickWithUserId(context, userId, fromPageCategory, fromPageId, null);
    }

    public void logTrackingClickWithUserId(Context context, String userId, String fromPageCategory, String fromPageId, @Nullable String fromPageModuleId) {
        sendClick(null, fromPageCategory, fromPageId, userId, fromPageModuleId);
    }

    /**
     * ユーザのフォロー
     */
    public void logTrackingUserFollow(Context context, final String toUserId, final String fromPageCategory, final String fromPageId) {
        final String userId = UserUtil.loadLoginUserId(context);
        send(PATH_USER_FOLLOW, new Func1<String, Object>() {
            @Override
            public Object call(String uuid) {
                return new LogTrackingUserFollowRequest(toUserId, fromPageCategory, fromPageId, userId, uuid, null);
            }
        });
    }

    /**
     * アプリ起動
     *
     * @param from     "normal", "push" or "schema"
     * @param pushType null unless launched from a push
     */
    public void logTrackingLaunchApp(Context context, final String from, @Nullable final String text, @Nullable final String talkId, @Nullable final Integer pushType) {
        final String userId = UserUtil.loadLoginUserId(context);
        send(PATH_LAUNCH, new Func1<String, Object>() {
            @Override
            public Object call(String uuid) {
                return new LogTrackingLaunchAppRquest(from, text, talkId, pushType, userId, uuid);
            }
        });
    }

    /**
     * アプリ終了
     */
    public void logTrackingStopApp(Context context) {
        final String userId = UserUtil.loadLoginUserId(context);
        send(PATH_STOP, new Func1<String, Object>() {
            @Override
            public Object call(String uuid) {
                return new LogTrackingStopAppRequest(userId, uuid);
            }
        });
    }

    /**
     * プッシュ受信
     */
    public void logTrackingPushReceive(Context context, final String text, final String shareId, @Nullable final Integer pushType) {
        final String userId = UserUtil.loadLoginUserId(context);
        send(PATH_PUSH_RECEIVE, new Func1<String, Object>() {
            @Override
            public Object call(String uuid) {
                return new LogTrackingPushReceiveRequest(text, shareId, pushType, userId, uuid);
            }
        });
    }

    /**
     * トーク・投稿のシェア: the share goes through the system chooser, so no provider is known and
     * none is sent
     *
     * @param postId null when the whole talk is shared
     */
    public void logTrackingTalkShare(Context context, final String talkId, @Nullable final Integer postId) {
        final String userId = UserUtil.loadLoginUserId(context);
        send(PATH_TALK_SHARE, new Func1<String, Object>() {
            @Override
            public Object call(String uuid) {
                return new LogTrackingTalkShareRequest(null, talkId, postId, userId, uuid);
            }
        });
    }

    /**
     * 動画再生
     */
    public void videoPlayTracking(Context context, final String userId, @NonNull final String talkId, final int postId) {
        send(PATH_VIDEO, new Func1<String, Object>() {
            @Override
            public Object call(String uuid) {
                return new LogVideoTrackingRequest(userId, talkId, postId, uuid);
            }
        });
    }

    private void sendClick(final String talkId, final String fromPageCategory, final String fromPageId, final String userId, final String fromPageModuleId) {
        send(PATH_CLICK, new Func1<String, Object>() {
            @Override
            public Object call(String uuid) {
                return new LogTrackingClickRequest(talkId, fromPageCategory, fromPageId, userId, fromPageModuleId);
            }
        });
    }

    /**
     * Builds the request with the advertising id and posts it, all off the main thread.
     *
     * @param requestFactory makes the request object from the advertising id (may be null)
     */
    private void send(final String path, final Func1<String, Object> requestFactory) {
        Observable.defer(new Func0<Observable<String>>() {
            @Override
            public Observable<String> call() {
                return Observable.just(loadAdvertisingId());
            }
        })
                .flatMap(new Func1<String, Observable<HttpResponseDto>>() {
                    @Override
                    public Observable<HttpResponseDto> call(String uuid) {
                        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, path);
                        builder.setRequestObject(requestFactory.call(uuid));
                        return builder.isSsl(true)
                                .authToken(mToken)
                                .execute()
                                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                                .filter(new ResponseStatusCheckFunc1<HttpResponseDto>(builder.requestPath));
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .subscribe(new CrashlyticsObserver<HttpResponseDto>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        LogUtil.me(e);
                    }
                });
    }

    /**
     * Must not run on the main thread; the lookup talks to Google Play services.
     */
    @Nullable
    private synchronized String loadAdvertisingId() {
        if (!mAdvertisingIdLoaded) {
            mAdvertisingIdLoaded = true;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                if (info != null && !info.isLimitAdTrackingEnabled()) {
                    mAdvertisingId = info.getId();
                }
            } catch (Exception e) {
                // Play services missing or unreachable: logs go without an advertising id.
                LogUtil.me(e);
            }
        }
        return mAdvertisingId;
    }
}
