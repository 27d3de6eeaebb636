/*
 * Wraps one WebSocket connection and the MessageParser built on it, and turns server notices into
 * database upserts. connectWebSocket creates the client and parser, starts the handshake on the IO
 * scheduler, and reports the outcome both through a Boolean stream and through the listener, while
 * mWebSocketStatus tracks the state. Every notice observable except getConversationObservable
 * starts by reading the current parser, hands its errors (including the not-connected error raised
 * while no parser exists) to RetryWithDelay through retryWhen, and writes the notice into the
 * DatabaseManager on the IO scheduler; the talk-scoped versions then filter by talkId. The request
 * methods build commands with the parser and send them on the client, and disconnectWebSocket
 * tears both down.
 */
package jp.ixsavel.reset.model.net.websocket;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.model.api.GoodDto;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.reset.model.net.api.RetryWithDelay;
import jp.ixsavel.reset.provider.database.DatabaseManager;
import jp.ixsavel.rx.assertions.Assertions;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CacheUtil;
import jp.ixsavel.utils.InformationUtil;
import jp.ixsavel.utils.TrackingUtil;
import jp.ixsavel.utils.WebViewUtil;
import jp.ixsavel.websocket.MessageParser;
import jp.ixsavel.websocket.WebSocketClient;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * WebSocket操作系関数をラップしているクラス.
 * WebSocketのインスタンスは内包しているので接続管理は主にこのクラスを利用する
 */
public final class WebSocketModelHandler {
    /**
     * Values stored in mWebSocketStatus and passed to the listener as resultStatus; they are plain
     * ints, so callers compare against these constants rather than an enum.
     */
    public static class WebSocketStatus {
        // WebSocketのステータス値
        public static final int WEBSOCKET_UNCONNECTED = -1;
        public static final int WEBSOCKET_CONNECTED = 0;
        public static final int WEBSOCKET_CONNECTING = 1;
    }

    /**
     * Called only from the connect observer in connectWebSocket: needRetry is true for every
     * handshake code other than 101 and false when 101 arrives.
     */
    public interface WebSocketModelHandlerListener {
        /**
         * WebSocket接続のステータスが変化したタイミングで呼び出される
         *
         * @param handShakeStatus WebSocketをハンドシェイクした後のステータスコード
         * @param resultStatus    WebSocket接続中か切断中かを示すステータスコード
         * @param needRetry       WebSocketを接続中にこの関数が呼び出された場合に再連接続が必要か
         */
        void onWebSocketStatusChanged(int handShakeStatus, int resultStatus, boolean needRetry);
    }

    /**
     * Created by connectWebSocket and closed and nulled by disconnectWebSocket; the send methods
     * check it for null before sending, so a null client means commands are not sent.
     */
    @Nullable
    private WebSocketClient mWebSocketClient;
    /**
     * Built over the client's message stream; a non-null parser is what getMessageParser hands to
     * every notice stream, and it is nulled on disconnect or connect failure.
     */
    @Nullable
    private MessageParser mSocketParser;
    /**
     * Set to CONNECTING when a connect starts, CONNECTED on a 101 handshake, and back to
     * UNCONNECTED on any other code, on a connect error or on disconnect.
     */
    private int mWebSocketStatus = WebSocketStatus.WEBSOCKET_UNCONNECTED;

    private DatabaseManager mDatabaseManager;
    private Context mContext;
    private String mToken;
    /**
     * Package-visible and cleared by onRelease, which is why every callback site checks it for
     * null first.
     */
    WebSocketModelHandlerListener mListener;

    public WebSocketModelHandler(@Nonnull Context context,
                                 @Nonnull DatabaseManager databaseManager,
                                 @Nonnull WebSocketModelHandlerListener listener) {
        // Leaves the token null, so setToken must run before connectWebSocket(), which otherwise
        // fails at once with "no token.".
        this(context, databaseManager, null, listener);
    }

    public WebSocketModelHandler(@Nonnull Context context,
                                 @Nonnull DatabaseManager databaseManager,
                                 @Nullable String token,
                                 @Nonnull WebSocketModelHandlerListener listener) {
        mContext = context;
        mDatabaseManager = databaseManager;
        mToken = token;
        mListener = listener;
    }

    /**
     * Only affects later connects: the URL of an existing client captured the token that was
     * passed when that client was created.
     */
    public void setToken(String token) {
        mToken = token;
    }

    /**
     * WebSocketに接続する.
     * セット済のトークンがNullの場合は「トークンを持っていない」というエラーが返る
     *
     * @return WebSocketへの接続状態をチェックする
     */
    public Observable<Boolean> connectWebSocket() {
        // isEmpty is true for both null and "", and this path returns an error stream without
        // touching the status, client or parser.
        if (TextUtils.isEmpty(mToken)) {
            return Observable.error(new IllegalStateException("no token."));
        } else {
            return connectWebSocket(mToken);
        }
    }

    /**
     * @return WebSocketの接続時または切断時のステータス. WebSocketStatus内の定数を参照
     */
    public int getmWebSocketStatus() {
        // Reads the field directly, so a value read right after connectWebSocket returns is
        // CONNECTING until the handshake observer runs on the IO scheduler.
        return mWebSocketStatus;
    }

    /**
     * @param talkId 監視したいチャットのID
     * @return 1. 投稿通知の内容をDBにupsertし、保存された投稿をrxjavaの中で取得する
     * 2. talkIdで絞り込んだのちmain threadに移行してそれをreturn
     */
    public Observable<NGGPost> getPostNoticeObservable(final String talkId) {
        // Unlike the private overload used by the merged stream, this one returns the stored post
        // so a screen showing one talk can react to it; subscribing before connect makes
        // getMessageParser error, which retryWhen receives.
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<MessageParser.PostNotice>>() {
                    @Override
                    public Observable<MessageParser.PostNotice> call(MessageParser socketParser) {
                        return socketParser.getPostNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(new Func1<MessageParser.PostNotice, NGGPost>() {
                    @Override
                    public NGGPost call(MessageParser.PostNotice postNotice) {
                        // Quoted source posts go in first and the notified post last, and either
                        // may be absent; a notice with neither still upserts talks, users and
                        // comments.
                        List<OldPost> posts = new ArrayList<>();
                        if (postNotice.sourcePosts != null) {
                            posts.addAll(postNotice.sourcePosts);
                        }
                        if (postNotice.post != null) {
                            posts.add(postNotice.post);
                        }
                        // WebSocketによる通知をDBにブチ込む
                        CacheUtil.updateCacheDataWithDtos(mDatabaseManager, postNotice.talks, posts,
                                postNotice.users, postNotice.comments);
                        // 送ってきたpostIdとtalkIdからDB内に保存されている対象のモデルを返す
                        if (postNotice.post != null && postNotice.post.postId != null && postNotice.post.talkId != null) {
                            return mDatabaseManager.getPostByTalkIdAndPostId(postNotice.post.talkId + postNotice.post.postId);
                        } else {
                            // RxJava 1 lets map emit null, and the filter below drops it so
                            // subscribers only see stored posts.
                            return null;
                        }
                    }
                })
                .filter(new Func1<NGGPost, Boolean>() {
                    @Override
                    public Boolean call(NGGPost post) {
                        // Drops posts of other talks, so each subscriber receives notices for its
                        // own talkId only, although the DB write above happens for every notice.
                        return post != null && talkId.equals(post.getTalkId());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @param talkId 監視したいチャットのID
     * @return 1. トーク編集通知の内容をDBにupsertし、保存したトークをrxjavaの中で取得する
     * 2. talkIdで絞り込んだのちmain threadに移行してそれをreturn
     */
    public Observable<NGGTalk> getTalkEditNoticeObservable(final String talkId) {
        // Same chain as the post version but writes through getWriteTalkNoticeFunc, which returns
        // the first upserted talk instead of reading one back by key.
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<MessageParser.TalkNotice>>() {
                    @Override
                    public Observable<MessageParser.TalkNotice> call(MessageParser socketParser) {
                        return socketParser.getTalkEditNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(this.getWriteTalkNoticeFunc())
                .filter(new Func1<NGGTalk, Boolean>() {
                    @Override
                    public Boolean call(NGGTalk talk) {
                        return talk != null && talk.getTalkId().equals(talkId);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Fire-and-forget variant used only by getWebSocketNoticeObservableWithoutInfo; it emits null
     * after each upsert just to signal that a notice was handled.
     */
    private Observable<Void> getTalkRegisterNoticeObservable() {
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<MessageParser.TalkNotice>>() {
                    @Override
                    public Observable<MessageParser.TalkNotice> call(MessageParser socketParser) {
                        return socketParser.getTalkRegisterNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(new Func1<MessageParser.TalkNotice, Void>() {
                    @Override
                    public Void call(MessageParser.TalkNotice talkNotice) {
                        // Dao（関係オブジェクト含む）のupsert
                        CacheUtil.updateCacheDataWithDtos(mDatabaseManager, talkNotice.talks, null,
                                talkNotice.users, null);
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @param talkId 監視したいチャットのID
     * @return トーク登録通知の内容をDBにupsertし、保存したトークをtalkIdで絞り込んで返す
     */
    public Observable<NGGTalk> getTalkRegisterNoticeObservable(final String talkId) {
        // Unlike the edit, add and exit variants this chain ends without observeOn(mainThread), so
        // items reach the subscriber on the IO scheduler thread.
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<MessageParser.TalkNotice>>() {
                    @Override
                    public Observable<MessageParser.TalkNotice> call(MessageParser socketParser) {
                        return socketParser.getTalkRegisterNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(getWriteTalkNoticeFunc())
                .filter(new Func1<NGGTalk, Boolean>() {
                    @Override
                    public Boolean call(NGGTalk talk) {
                        return talk != null && talk.getTalkId().equals(talkId);
                    }
                });
    }

    /**
     * Shared by the talk-scoped streams: users are upserted first, then talks, and the first talk
     * returned by the talk upsert is the value passed on.
     */
    public Func1<MessageParser.TalkNotice, NGGTalk> getWriteTalkNoticeFunc() {
        return new Func1<MessageParser.TalkNotice, NGGTalk>() {
            @Override
            public NGGTalk call(MessageParser.TalkNotice talkNotice) {
                // Dao（関係オブジェクト含む）のupsert
                CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, talkNotice.users);
                List<NGGTalk> talks = CacheUtil.updateTalkCacheDataWithDtos(mDatabaseManager, talkNotice.talks);

                // A null or empty result maps to null, which the talkId filters downstream
                // discard.
                if (talks != null && talks.size() > 0) {
                    return talks.get(0);
                }

                return null;
            }
        };
    }

    /**
     * Fire-and-forget variant for the merged stream, with the same upsert as the register and edit
     * variants.
     */
    private Observable<Void> getTalkMemberAddNoticeObservable() {
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<MessageParser.TalkNotice>>() {
                    @Override
                    public Observable<MessageParser.TalkNotice> call(MessageParser socketParser) {
                        return socketParser.getTalkMemberAddNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(new Func1<MessageParser.TalkNotice, Void>() {
                    @Override
                    public Void call(MessageParser.TalkNotice talkNotice) {
                        // Dao（関係オブジェクト含む）のupsert
                        CacheUtil.updateCacheDataWithDtos(mDatabaseManager, talkNotice.talks, null,
                                talkNotice.users, null);
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @param talkId 監視したいチャットのID
     * @return 1. トークにユーザが参加したことをDBに反映する
     * 2. main threadに移行し、talkIdで絞り込んだNGGTalkをreturn
     */
    public Observable<NGGTalk> getTalkMemberAddNoticeObservable(final String talkId) {
        // The switch to the main thread happens before the filter, so here the talkId check runs
        // on the main thread while the DB write stays on the IO scheduler.
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<MessageParser.TalkNotice>>() {
                    @Override
                    public Observable<MessageParser.TalkNotice> call(MessageParser socketParser) {
                        return socketParser.getTalkMemberAddNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(getWriteTalkNoticeFunc())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<NGGTalk, Boolean>() {
                    @Override
                    public Boolean call(NGGTalk talk) {
                        return talk != null && talk.getTalkId().equals(talkId);
                    }
                });
    }

    /**
     * @param talkId 監視したいチャットのID
     * @return 1. トークからユーザが退出したことをDBに反映する
     * 2. main threadに移行し、talkIdで絞り込んだNGGTalkをreturn
     */
    public Observable<NGGTalk> getTalkMemberExitNoticeObservable(final String talkId) {
        // Mirrors the member-add stream with the exit notice as its source; the upsert is the
        // same, so the stored talk reflects whatever membership the server sent.
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<MessageParser.TalkNotice>>() {
                    @Override
                    public Observable<MessageParser.TalkNotice> call(MessageParser socketParser) {
                        return socketParser.getTalkMemberExitNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(getWriteTalkNoticeFunc())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<NGGTalk, Boolean>() {
                    @Override
                    public Boolean call(NGGTalk talk) {
                        return talk != null && talk.getTalkId().equals(talkId);
                    }
                });
    }

    /**
     * Only users are upserted here; no talk or post data is touched.
     */
    private Observable<Void> getUserEditNoticeObservable() {
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<List<OldUser>>>() {
                    @Override
                    public Observable<List<OldUser>> call(MessageParser socketParser) {
                        return socketParser.getUserEditNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(new Func1<List<OldUser>, Void>() {
                    @Override
                    public Void call(List<OldUser> users) {
                        // DBのusersをupsert
                        CacheUtil.updateUserCacheDataWithDtos(mDatabaseManager, users);
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @return 1. 各通知のObservableを取ってきてmerge
     * 2. 最後にmain threadに移して続きの処理を行う
     */
    public Observable<Void> getWebSocketNoticeObservableWithoutInfo() {
        // Merges seven streams, each starting from getMessageParser, so a subscription made before
        // connect has every source go through its own retryWhen handler; all sources emit null
        // only.
        return Observable.merge(getPostNoticeObservable(), getTalkRegisterNoticeObservable(),
                getTalkEditNoticeObservable(), getTalkMemberAddNoticeObservable(),
                getTalkMemberExitNoticeObservable(), getInformationNoticeObservable(),
                getUserEditNoticeObservable())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @return お知らせIDを受け取って保存するObservable
     */
    public Observable<Void> getInformationNoticeObservable() {
        // Stores the notified information id so other screens can read it later through
        // InformationUtil.
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(MessageParser socketParser) {
                        return socketParser.getInformationNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(new Func1<Integer, Void>() {
                    @Override
                    public Void call(Integer informationId) {
                        // The observeOn(IOScheduler) above is what keeps this assertion from
                        // failing, since the save must not run on the UI thread.
                        Assertions.AssertNoUiThread();
                        InformationUtil.saveInformationId(mContext, informationId);
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 監視開始を告げるコマンドを送信する
     *
     * @param talkId talkId
     */
    public Observable<Void> requestStartWatch(final String talkId) {
        // Nothing is built or sent until subscription; the field values read are those at
        // subscribe time, not at the time this method is called.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    if (mSocketParser != null) {
                        // A null command is treated the same as a missing connection and falls
                        // through to the not-connected error below.
                        byte[] command = mSocketParser.createWatchCommand(talkId);
                        // WebSocketに対してw系コマンドを送信
                        if (command != null && mWebSocketClient != null) {
                            mWebSocketClient.send(command);
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                            return;
                        }
                    }
                    // Reached when the parser is null, the command is null or the client is null,
                    // so the caller cannot tell these cases apart.
                    subscriber.onError(new WebsocketNotConnectedException());
                } catch (JsonProcessingException e) {
                    // コマンド作成時にjson周りのエラーが出た場合はそのまま返す
                    subscriber.onError(e);
                } catch (NullPointerException e) {
                    // WebSocketがつながっていなかった場合
                    subscriber.onError(new WebsocketNotConnectedException());
                }
            }
        });
    }

    /**
     * 監視終了を告げるコマンドを送信する
     *
     * @param talkId talkId
     */
    public Observable<Void> requestEndWatch(final String talkId) {
        // Unlike requestStartWatch, when the parser, command or client is missing this stream
        // still completes normally, so callers get no error when nothing was sent.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    if (mSocketParser != null) {
                        byte[] command = mSocketParser.createUnWatchCommand(talkId);
                        if (command != null && mWebSocketClient != null) {
                            mWebSocketClient.send(command);
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (JsonProcessingException e) {
                    // コマンド作成時にjson周りのエラーが出た場合はそのまま返す
                    subscriber.onError(e);
                } catch (NullPointerException e) {
                    // WebSocketがつながっていなかった場合
                    subscriber.onError(new WebsocketNotConnectedException());
                }
            }
        });
    }

    /**
     * @param talkId    いいね送りたいトークのID
     * @param likeCount 消費したいいねの量をintのペア(Pair)で配列に格納して渡す（イメージ[(投稿ID1, 使ういいね量), (投稿ID2,使ういいね量),....]）
     */
    public Observable<Void> requestLike(final String talkId, final List<Pair<Integer, Integer>> likeCount) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    List<GoodDto> goods = new ArrayList<>();

                    // Each pair becomes one GoodDto, first as postId and second as count; e.g.
                    // [(10, 3), (11, 1)] builds two entries for posts 10 and 11 using 3 and 1
                    // likes.
                    for (Pair<Integer, Integer> likePair : likeCount) {
                        GoodDto goodDto = new GoodDto();
                        goodDto.postId = likePair.first;
                        goodDto.count = likePair.second;
                        goods.add(goodDto);
                    }

                    // An empty likeCount skips sending and falls through to plain completion; a
                    // null likeCount throws in the loop and is reported through the
                    // NullPointerException branch as not connected.
                    if (!goods.isEmpty() && mSocketParser != null) {
                        byte[] command = mSocketParser.createLikeCommand(talkId, goods);
                        // WebSocketに対してlコマンドを送信
                        if (command != null && mWebSocketClient != null) {
                            mWebSocketClient.send(command);
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }

                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (JsonProcessingException e) {
                    // コマンド作成時にjson周りのエラーが出た場合はそのまま返す
                    subscriber.onError(e);
                } catch (NullPointerException e) {
                    // WebSocketがつながっていなかった場合
                    subscriber.onError(new WebsocketNotConnectedException());
                }
            }
        });
    }

    /**
     * @return WebSocketの切断ストリーム
     */
    public Observable<Void> disconnectWebSocketObservable() {
        // Runs disconnectWebSocket on whatever thread subscribes, once per subscription, then
        // emits a single null.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> voidSubscriber) {
                disconnectWebSocket();
                voidSubscriber.onNext(null);
                voidSubscriber.onCompleted();
            }
        });
    }

    /**
     * WebSocketの接続を切り、状態を未接続に戻す
     */
    public void disconnectWebSocket() {
        // Closing and nulling the client first makes the send methods see a missing client from
        // this point on.
        if (mWebSocketClient != null) {
            mWebSocketClient.connectionClose();
            mWebSocketClient = null;
        }

        if (mSocketParser != null) {
            // Unsubscribing the parser stops the notice streams built on it; the field is nulled
            // even when it was already null so the state is the same either way.
            mSocketParser.unsubscribe();
        }
        mSocketParser = null;
        // Resets the status without calling the listener, so listeners only hear about changes
        // seen by the connect observer.
        mWebSocketStatus = WebSocketStatus.WEBSOCKET_UNCONNECTED;
    }

    /**
     * Only drops the listener; the connection and parser stay open until disconnectWebSocket is
     * called.
     */
    public void onRelease() {
        mListener = null;
    }

    /**
     * WebSocketの接続に利用するheaderの連想配列を生成する
     *
     * @return WebSocketに渡すheader情報の連想配列
     */
    private Map<String, String> createAdditionalHeader() {
        // Sent with the handshake in connectWebSocket; values come from the application-wide
        // context in IxsavelApplication, not from mContext.
        Map<String, String> header = new HashMap<>();
        header.put("Sec-WebSocket-Protocol", "7gogo");
        header.put("X-7gogo-Puid", AppSettingUtil.loadPublicUUID(IxsavelApplication.gAppContext));
        header.put("User-Agent", WebViewUtil.getApplicationUserAgent(IxsavelApplication.gAppContext));
        return header;
    }

    /**
     * 保持しているSocketParserを返してくるObservable
     *
     * @return ParserがnullじゃないならそれをonNextで返し、nullならonErrorで返す
     */
    private Observable<MessageParser> getMessageParser() {
        // The field is read at subscription time, so each re-subscription made by retryWhen sees a
        // parser created by a later connect.
        return Observable.create(new Observable.OnSubscribe<MessageParser>() {
            @Override
            public void call(Subscriber<? super MessageParser> subscriber) {
                if (mSocketParser != null) {
                    subscriber.onNext(mSocketParser);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new WebsocketNotConnectedException());
                }
            }
        });
    }

    /**
     * Returns a new RetryWithDelay on each call, so every stream gets its own handler instance
     * built with 1000.
     */
    private Func1<Observable<? extends Throwable>, Observable<?>> getSocketParserErrorHandler() {
        return new RetryWithDelay(1000);
    }

    /**
     * WebSocketに接続する
     *
     * @param token 当アプリ独自のユーザトークン
     * @return WebSocketの接続結果を入れたstreamを返す
     */
    private Observable<Boolean> connectWebSocket(@Nonnull final String token) {
        // WebSocketステータスをConnectingにしてインスタンス生成
        mWebSocketStatus = WebSocketStatus.WEBSOCKET_CONNECTING;
        // Replaces the client and, below, the parser; isEncrypted selects wss with the SSL
        // handshake port, otherwise ws with the plain port, and the token is placed in the query
        // string.
        mWebSocketClient = new WebSocketClient() {
            @Override
            public String getWebSocketUrl(boolean isEncrypted) {
                if (isEncrypted) {
                    return "wss://" + ApplicationConst.WEBSOCKET_URL + ":"
                            + ApplicationConst.WEBSOCKET_HANDSHAKE_PORT_SSL + "/ws/sock?token=" + token;
                }
                return "ws://" + ApplicationConst.WEBSOCKET_URL + ":"
                        + ApplicationConst.WEBSOCKET_HANDSHAKE_PORT + "/ws/sock?token=" + token;
            }
        };
        // The parser is created before connecting so notice streams that re-subscribe can find it
        // while the handshake is still running.
        mSocketParser = new MessageParser(mWebSocketClient.getMessageObservable());
        // A PublishSubject only delivers to current subscribers, so the caller should subscribe to
        // the returned stream right away or it can miss the handshake result.
        final PublishSubject<Boolean> statusSubject = PublishSubject.create();
        // Holds the connect subscription so it is released once the connect stream completes or
        // fails.
        final SafeCompositeSubscription compositeSubscription = new SafeCompositeSubscription();
        // 接続処理実行
        TrackingUtil.trackWebSocketEvent("connect", "", 0L);
        // Connects with the additional headers on the IO scheduler; every handshake status the
        // client reports goes through onNext below.
        compositeSubscription.add(mWebSocketClient.connect(createAdditionalHeader())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .subscribe(new Observer<WebSocketClient.WebSocketStatus>() {
                    @Override
                    public void onCompleted() {
                        compositeSubscription.clear();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error reaches the caller first, then the client is closed and the
                        // parser dropped so getMessageParser reports not connected from here on.
                        statusSubject.onError(e);
                        if (mWebSocketClient != null) {
                            mWebSocketClient.connectionClose();
                        }
                        compositeSubscription.clear();
                        if (mSocketParser != null) {
                            mSocketParser.unsubscribe();
                            mSocketParser = null;
                        }
                        // Uses the fully qualified name because WebSocketClient also declares a
                        // WebSocketStatus type.
                        mWebSocketStatus = WebSocketModelHandler.WebSocketStatus.WEBSOCKET_UNCONNECTED;
                    }

                    @Override
                    public void onNext(WebSocketClient.WebSocketStatus status) {
                        // 状況に応じてハンドラに対してステータスを発行
                        if (status.statusCode != 101) {
                            // Every code other than 101 sets UNCONNECTED and notifies the listener
                            // with needRetry true before the cases below decide what the Boolean
                            // stream gets.
                            mWebSocketStatus = WebSocketStatus.WEBSOCKET_UNCONNECTED;
                            if (mListener != null) {
                                mListener.onWebSocketStatusChanged(status.statusCode, mWebSocketStatus, true);
                            }
                        }
                        // Codes 1000 to 1015 fall in the WebSocket close-code range; e.g. 1006
                        // tells the listener (1006, -1, true), then emits false and completes the
                        // stream.
                        if (status.statusCode >= 1000 && status.statusCode <= 1015) {
                            statusSubject.onNext(false);
                            statusSubject.onCompleted();
                        } else if (status.statusCode == 4999) {
                            // Handled like a close code: false, then completion.
                            statusSubject.onNext(false);
                            statusSubject.onCompleted();
                        } else if (status.statusCode == 101) {
                            // On 101 the stream emits true but does not complete, so a later close
                            // code such as 1000 can still emit false on the same stream.
                            mWebSocketStatus = WebSocketStatus.WEBSOCKET_CONNECTED;
                            statusSubject.onNext(true);
                            if (mListener != null) {
                                mListener.onWebSocketStatusChanged(status.statusCode, mWebSocketStatus, false);
                            }
                        } else if (status.statusCode == 503) {
                            // A 503 is only tracked: the listener has been told above, but the
                            // Boolean stream neither emits nor completes for it.
                            TrackingUtil.trackWebSocketEvent("error", "HANDSHAKE_503", 0L);
                        } else {
                            // Any other code is a failed connect: false, then completion.
                            statusSubject.onNext(false);
                            statusSubject.onCompleted();
                        }
                    }
                }));
        // asObservable keeps callers from pushing their own values into the subject.
        return statusSubject.asObservable();
    }

    /**
     * @return 投稿通知の内容をDBに反映し、対象トークの最終投稿と通知フラグを更新する
     */
    private Observable<Void> getPostNoticeObservable() {
        // Used only by the merged stream; besides the upsert it marks the talk with its newest
        // post id and raises its notification flag.
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<MessageParser.PostNotice>>() {
                    @Override
                    public Observable<MessageParser.PostNotice> call(MessageParser socketParser) {
                        return socketParser.getPostNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(new Func1<MessageParser.PostNotice, Void>() {
                    @Override
                    public Void call(MessageParser.PostNotice postNotice) {
                        // Built the same way as in the talk-scoped overload: source posts first,
                        // then the notified post.
                        List<OldPost> posts = new ArrayList<>();
                        if (postNotice.sourcePosts != null) {
                            posts.addAll(postNotice.sourcePosts);
                        }
                        if (postNotice.post != null) {
                            posts.add(postNotice.post);
                        }

                        // WebSocketによる通知をDBにブチ込む
                        CacheUtil.updateCacheDataWithDtos(mDatabaseManager, postNotice.talks, posts,
                                postNotice.users, postNotice.comments);

                        // 送ってきたpostIdとtalkIdからDB内に保存されている対象のモデルを取得し
                        // 未読件数を合わせる
                        if (postNotice.post != null && postNotice.post.postId != null && postNotice.post.talkId != null) {
                            // Looks up only by talkId; a talk that is not in the DB is skipped
                            // without error.
                            NGGTalk talk = mDatabaseManager.getTalkByTalkId(postNotice.post.talkId);
                            if (talk != null) {
                                // postId is narrowed to a long for the talk's last-post field;
                                // these setters act on the entity returned by getTalkByTalkId.
                                talk.setTalkLastPost(postNotice.post.postId.longValue());
                                talk.setNotificationFlag(true);
                            }
                        }

                        // Emits null so merged subscribers only learn that a notice was handled.
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @return トーク編集通知の内容をDBにupsertする
     */
    private Observable<Void> getTalkEditNoticeObservable() {
        // Private counterpart of the talk-scoped edit stream, used by the merged stream; it
        // upserts talks and users but passes no talk on.
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<MessageParser.TalkNotice>>() {
                    @Override
                    public Observable<MessageParser.TalkNotice> call(MessageParser socketParser) {
                        return socketParser.getTalkEditNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(new Func1<MessageParser.TalkNotice, Void>() {
                    @Override
                    public Void call(MessageParser.TalkNotice talkNotice) {
                        // Dao（関係オブジェクト含む）のupsert
                        CacheUtil.updateCacheDataWithDtos(mDatabaseManager, talkNotice.talks, null,
                                talkNotice.users, null);
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @return トークからユーザが退出したことをDBに反映する
     */
    private Observable<Void> getTalkMemberExitNoticeObservable() {
        // Private counterpart of the talk-scoped exit stream, writing through
        // updateCacheDataWithDtos rather than getWriteTalkNoticeFunc.
        return getMessageParser()
                .flatMap(new Func1<MessageParser, Observable<MessageParser.TalkNotice>>() {
                    @Override
                    public Observable<MessageParser.TalkNotice> call(MessageParser socketParser) {
                        return socketParser.getTalkMemberExitNoticeObservable();
                    }
                })
                .retryWhen(getSocketParserErrorHandler())
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .map(new Func1<MessageParser.TalkNotice, Void>() {
                    @Override
                    public Void call(MessageParser.TalkNotice talkNotice) {
                        // Dao（関係オブジェクト含む）のupsert
                        CacheUtil.updateCacheDataWithDtos(mDatabaseManager, talkNotice.talks, null,
                                talkNotice.users, null);
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Reads the parser when called, not when subscribed, and with no parser returns a single null
     * item instead of the not-connected error used by the notice streams.
     */
    public Observable<Object> getConversationObservable() {
        if (mSocketParser == null) {
            return Observable.just(null);
        }

        return mSocketParser.getConversationMessageParser();
    }
}
