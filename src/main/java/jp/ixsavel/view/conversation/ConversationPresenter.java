/*
 * Drives one conversation screen. It fetches the conversation, its messages and the partner's
 * profile through ConversationModelHandler and a Retrofit UserApi, and passes each result to a
 * ConversationView. When a network read fails, the same data is loaded from the local cache
 * instead. The paging cursors mNext and mPrev are set from list responses and read by
 * pagingMessages, so getMessages or loadFromUnread has to run before paging does anything. A send
 * first shows a pending message; if it fails, a local message with a negative id goes into
 * mSendingFailedMessages, which is saved as JSON in SharedPreferences per conversation code and
 * reloaded by restoreUnsentMessages.
 */
package jp.ixsavel.view.conversation;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ixsavel.dao.NGGConversation;
import jp.ixsavel.dao.NGGConversationMessage;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.UserApi;
import jp.ixsavel.data.gson.ConversationMessageContentDeserializer;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.CacheListResponse;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.ConversationStatus;
import jp.ixsavel.data.model.DeleteMessage;
import jp.ixsavel.data.model.ListResponse;
import jp.ixsavel.data.model.Paging;
import jp.ixsavel.data.model.User;
import jp.ixsavel.data.model.request.type.ConversationMessageType;
import jp.ixsavel.data.model.request.type.ListDirection;
import jp.ixsavel.data.model.request.type.UserInfo;
import jp.ixsavel.data.model.response.BaseContent;
import jp.ixsavel.data.model.response.PhotoContent;
import jp.ixsavel.data.model.response.StampContent;
import jp.ixsavel.data.model.response.TextContent;
import jp.ixsavel.data.modelhandler.ConversationModelHandler;
import jp.ixsavel.presenters.BasePresenter;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.UserUtil;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;

public class ConversationPresenter extends BasePresenter<ConversationView> {

    /**
     * Produces the observables for conversation, message, socket, send, delete and status calls
     * that every public method here subscribes to.
     */
    private ConversationModelHandler mConversationModelHandler;
    private Retrofit mRetrofit;

    /**
     * Cursors for the next page in each direction. They stay null until a list response with
     * hasNext set assigns them, and a later response without hasNext leaves the stored value in
     * place.
     */
    private Paging mNext, mPrev;
    /**
     * Read once at construction and compared against the sender of each socket message, so
     * messages sent by this user are not added a second time.
     */
    private String mLoginUserId;

    /**
     * SharedPreferences file that holds the unsent messages; STORE_KEY plus the conversation code
     * forms one key per conversation.
     */
    public static final String FILE_NAME = "UNSENT_MESSAGES";
    private static final String STORE_KEY = "jp.ixsavel.unsent_messages:";
    /**
     * Messages that failed to send. Their ids are unique negative numbers, which marks
     * them as local-only and lets deleteMessage drop them without a server call.
     */
    private final List<ConversationMessage> mSendingFailedMessages = new ArrayList<>();
    /**
     * Kept apart from the composite so that getWebSocketObservable can find and drop the previous
     * socket subscription before it makes a new one.
     */
    private Subscription mSocketSubscription;

    public ConversationPresenter(Context context, ConversationView view) {
        super(context, view);
        mRetrofit = ApiClient.getClient(context).getRetrofit();
        this.mLoginUserId = UserUtil.loadLoginUserId(context);
        this.mConversationModelHandler = new ConversationModelHandler(context);
    }

    /**
     * The created conversation goes to onStartConversation, and any failure goes to onError after
     * the stack trace is printed.
     */
    public void startConversation(final String userId) {
        mCompositeSubscription.add(mConversationModelHandler.startConversation(userId).subscribe(new Subscriber<Conversation>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                mView.onError(e);
            }

            @Override
            public void onNext(Conversation conversation) {
                mView.onStartConversation(conversation);
            }
        }));
    }

    /**
     * doOnError runs before the subscriber's onError, so a failed request starts the cache load
     * while the subscriber only logs. A response whose data is null is ignored, and the view gets
     * no callback for it.
     */
    public void getConversation(final String code) {


        mCompositeSubscription.add(mConversationModelHandler.getConversation(code)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        getConversationFromCache(code);
                    }
                })
                .subscribe(new CrashlyticsObserver<ApiResponse<Conversation>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ApiResponse<Conversation> conversationApiResponse) {
                        super.onNext(conversationApiResponse);
                        if (conversationApiResponse.data == null) return;
                        mView.onLoadConversation(conversationApiResponse.data);
                    }
                }));

    }

    /**
     * The partner is handed to the view before the conversation, so the partner is known by the
     * time onLoadConversationFromCache runs. Cache failures are the only conversation-load errors
     * that reach mView.onError.
     */
    public void getConversationFromCache(String code) {

        mCompositeSubscription.add(mConversationModelHandler.loadConversationFromCache(code).subscribe(
                new CrashlyticsObserver<NGGConversation>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(NGGConversation nggConversation) {
                        super.onNext(nggConversation);
                        mView.onLoadUserFromCache(nggConversation.getPartner());
                        mView.onLoadConversationFromCache(nggConversation);
                    }
                }
        ));
    }


    /**
     * CompositeSubscription.remove also unsubscribes what it removes, so calling this again ends
     * the old socket stream and events are not delivered twice.
     */
    public void getWebSocketObservable() {
        mCompositeSubscription.remove(mSocketSubscription);
        mSocketSubscription = null;
        mSocketSubscription = mConversationModelHandler.getWebSocketObservable().subscribe(new CrashlyticsObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                mView.onError(e);
            }

            @Override
            public void onNext(Object o) {
                super.onNext(o);
                // The view may already be gone when a socket event arrives, so the event is
                // dropped.
                if (mView == null) return;
                if (o instanceof ConversationMessage) {
                    ConversationMessage message = (ConversationMessage) o;
                    // Messages from the login user are skipped because the send call already shows
                    // them through onSendMessage.
                    if (message.user.userId.equals(mLoginUserId)) {
                        return;
                    }
                    mView.onLoadMessage(message);
                } else if (o instanceof DeleteMessage) {
                    mView.onDeleteMessage((DeleteMessage) o);
                }
            }
        });
        mCompositeSubscription.add(mSocketSubscription);
    }

    /**
     * delimiterId is the message id that the request pages from. The resulting list always goes to
     * onLoadMessages, and the cursor is then stored for the direction named in the response, not
     * in the argument. Failures fall back to the cached messages.
     */
    public void getMessages(final String code, Long delimiterId, final ListDirection listDirection) {
        mCompositeSubscription.add(mConversationModelHandler.getMessages(code, delimiterId, listDirection)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        getMessagesFromCache(code);
                    }
                })
                .subscribe(new CrashlyticsObserver<ListResponse<Object>>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ListResponse<Object> conversationMessageListResponse) {

                        mView.onLoadMessages(conversationMessageListResponse);
                        if (!conversationMessageListResponse.hasNext) return;
                        // valueOf throws if directionType is not a ListDirection constant name.
                        // For example, a response with directionType "PREV" and hasNext true
                        // stores its nextPaging in mPrev, so the next pagingMessages(code, PREV)
                        // continues from that cursor's delimiterId.
                        switch (ListDirection.valueOf(conversationMessageListResponse.paging.directionType)) {
                            case NEXT:
                                mNext = conversationMessageListResponse.nextPaging;
                                break;
                            case PREV:
                                mPrev = conversationMessageListResponse.nextPaging;
                                break;
                        }
                    }
                }));
    }

    /**
     * Does nothing unless a cursor has been set for the requested direction.
     */
    public void pagingMessages(final String code, final ListDirection listDirection) {
        // Both cursors are null until a list response with hasNext has arrived, so there is
        // nothing to page from yet.
        if (mPrev == null && mNext == null) {
            return;
        }
        // Only the cursor for the requested direction is used. A null cursor for that direction
        // ends the call even when the other one is set.
        Paging paging = listDirection == ListDirection.PREV ? mPrev : mNext;
        if (paging == null) {
            return;
        }
        // The stored cursor's delimiterId becomes the starting point of the request.
        long delimiterId = paging.delimiterId;
        mCompositeSubscription.add(mConversationModelHandler.getMessages(code, delimiterId, listDirection)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        getMessagesFromCache(code);
                    }
                })
                .subscribe(new CrashlyticsObserver<ListResponse<Object>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ListResponse<Object> conversationMessageListResponse) {
                        super.onNext(conversationMessageListResponse);
                        // Results go to onPagingMessages so the view can add them to the list it
                        // has. The cursor update that follows works the same way as in
                        // getMessages.
                        mView.onPagingMessages(conversationMessageListResponse);
                        if (!conversationMessageListResponse.hasNext) return;
                        switch (ListDirection.valueOf(conversationMessageListResponse.paging.directionType)) {
                            case NEXT:
                                mNext = conversationMessageListResponse.nextPaging;
                                break;
                            case PREV:
                                mPrev = conversationMessageListResponse.nextPaging;
                                break;
                        }
                    }
                }));
    }

    /**
     * delimiterId is the id that both requests start from, one in each direction.
     */
    public void loadFromUnread(final String code, Long delimiterId) {

        // Fetches both directions around the first unread message in parallel. zip emits only once
        // both requests succeed; if either fails, the cached messages are shown instead.
        mCompositeSubscription.add(Observable.zip(mConversationModelHandler.getMessages(code, delimiterId, ListDirection.NEXT),
                mConversationModelHandler.getMessages(code, delimiterId, ListDirection.PREV),
                new Func2<ListResponse<Object>, ListResponse<Object>, Void>() {

                    @Override
                    public Void call(ListResponse<Object> nextResponse, ListResponse<Object> prevResponse) {
                        // The PREV result is delivered first as the initial list through
                        // onLoadMessages, and the NEXT result is then added with onPagingMessages.
                        if (prevResponse.hasNext) {
                            mPrev = prevResponse.nextPaging;
                        }
                        mView.onLoadMessages(prevResponse);
                        if (nextResponse.hasNext) {
                            mNext = nextResponse.nextPaging;
                        }
                        mView.onPagingMessages(nextResponse);
                        // The zip result carries nothing, because the view is updated inside this
                        // combiner.
                        return null;
                    }
                })
        .subscribe(new CrashlyticsObserver<Void>() {
            @Override
            public void onNext(Void aVoid) {
                super.onNext(aVoid);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                getMessagesFromCache(code);
            }
        }));
    }

    /**
     * Fallback for the network message loaders. Errors are only logged, so the view gets no
     * callback when the cache read fails too.
     */
    public void getMessagesFromCache(final String code) {
        mCompositeSubscription.add(mConversationModelHandler.loadMessagesFromCache(code, 0L)
                .subscribe(new CrashlyticsObserver<CacheListResponse<Object>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(CacheListResponse<Object> cacheMessages) {
                        super.onNext(cacheMessages);
                        mView.onLoadMessagesFromCache(cacheMessages);
                    }
                })
        );
    }

    /**
     * Reads the next block of cached messages from delimiterId and hands it to
     * onPagingMessagesFromCache.
     */
    public void pagingMessageFromCache(String code, Long delimiterId) {
        mCompositeSubscription.add(mConversationModelHandler.loadMessagesFromCache(code, delimiterId)
                .subscribe(new CrashlyticsObserver<CacheListResponse<Object>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(CacheListResponse<Object> cacheMessages) {
                        super.onNext(cacheMessages);
                        mView.onPagingMessagesFromCache(cacheMessages);
                    }
                })
        );
    }

    public void deleteMessage(String code, final ConversationMessage message) {
        // A non-positive id means a local unsent message. It is removed from the failed list and
        // the stored copy is rewritten, so it is not restored again. A null message passes this
        // check and fails when message.id is read below.
        if (message != null && message.id <= 0) {
            mSendingFailedMessages.remove(message);
            storeMessages(code);
            return;
        }
        // Server delete for messages with a positive id. On success the view gets the no-argument
        // onDeleteMessage, which is separate from the DeleteMessage overload used for socket
        // events.
        mCompositeSubscription.add(mConversationModelHandler.deleteMessage(code, message.id)
                .subscribe(new CrashlyticsObserver<ApiResponse<Boolean>>() {
                    @Override
                    public void onError(Throwable e) {
                        mView.onError(e);
                    }

                    @Override
                    public void onNext(ApiResponse<Boolean> booleanApiResponse) {
                        mView.onDeleteMessage();
                    }
                }));
    }

    /**
     * The content's type string picks the branch through valueOf, which throws for a name that is
     * not a ConversationMessageType constant. The pending message is shown before the request
     * starts, and each branch casts baseContent, so its class has to match its type.
     */
    public void sendMessage(final String code, final BaseContent baseContent) {
        AppSettingUtil.sendMessage(mContext);
        switch (ConversationMessageType.valueOf(baseContent.type)) {
            case TEXT:
                TextContent textContent = (TextContent) baseContent;
                createSendingMessage(code, textContent);
                sendTextMessage(code, textContent);
                break;
            case PHOTO:
                PhotoContent photoContent = (PhotoContent) baseContent;
                createSendingMessage(code, photoContent);
                sendPhotoMessage(code, photoContent);
                break;
            case STAMP:
                StampContent stampContent = (StampContent) baseContent;
                createSendingMessage(code, stampContent);
                sendStampMessage(code, stampContent);
                break;
        }
    }

    /**
     * The failed copy is removed and the list saved before the resend, so a second failure adds a
     * new entry with a new id instead of a duplicate. remove relies on ConversationMessage's
     * equals to find the entry.
     */
    public void resendMessage(String code, ConversationMessage message) {
        mSendingFailedMessages.remove(message);
        storeMessages(code);
        sendMessage(code, message.content);
    }


    /**
     * On success the server's message is marked as mine and shown. On failure the view gets the
     * error and a local unsent message is recorded with the same content.
     */
    private void sendTextMessage(final String code, final TextContent textContent) {
        mCompositeSubscription.add(mConversationModelHandler.sendTextMessage(code, textContent)
                .subscribe(new CrashlyticsObserver<ApiResponse<ConversationMessage>>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mView.onError(e);
                        createUnsentMessage(textContent, code);
                    }

                    @Override
                    public void onNext(ApiResponse<ConversationMessage> conversationMessageApiResponse) {
                        createMyMessage(conversationMessageApiResponse.data);
                    }
                }));
    }


    /**
     * Same flow as sendTextMessage; the handler is also given mContext for the photo upload.
     */
    private void sendPhotoMessage(final String code, final PhotoContent photoContent) {
        mCompositeSubscription.add(mConversationModelHandler.sendPhotoMessage(mContext, code, photoContent)
                .subscribe(new CrashlyticsObserver<ApiResponse<ConversationMessage>>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mView.onError(e);
                        createUnsentMessage(photoContent, code);
                    }

                    @Override
                    public void onNext(ApiResponse<ConversationMessage> conversationMessageApiResponse) {
                        createMyMessage(conversationMessageApiResponse.data);
                    }
                }));
    }


    /**
     * Same flow as sendTextMessage, for stamps.
     */
    private void sendStampMessage(final String code, final StampContent stampContent) {
        mCompositeSubscription.add(mConversationModelHandler.sendStampMessage(code, stampContent)
                .subscribe(new CrashlyticsObserver<ApiResponse<ConversationMessage>>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mView.onError(e);
                        createUnsentMessage(stampContent, code);
                    }

                    @Override
                    public void onNext(ApiResponse<ConversationMessage> conversationMessageApiResponse) {
                        createMyMessage(conversationMessageApiResponse.data);
                    }
                }));
    }

    /**
     * isMine is set before the view sees the message, because server responses do not set it here.
     */
    private void createMyMessage(ConversationMessage message) {
        message.isMine = true;
        mView.onSendMessage(message);
    }

    private void createSendingMessage(String code, BaseContent content) {
        // Message dates hold epoch seconds, as the server sends them (see DateDeserializer), so
        // the current time in milliseconds is divided by 1000.
        Date date = new Date(System.currentTimeMillis() / 1000L);
        // The id is null because no server id exists yet. The view shows this as a pending message
        // until onSendMessage or onErrorSendMessage follows.
        ConversationMessage message = new ConversationMessage(null, content, code, date, content.type, true);
        message.setSending();
        mView.onSendingMessage(message);
    }

    private void createUnsentMessage(BaseContent content, String code) {
        // The new id is one below the lowest existing id, so ids stay unique after removals.
        long minId = 0L;
        for (ConversationMessage failed : mSendingFailedMessages) {
            if (failed.id != null && failed.id < minId) minId = failed.id;
        }
        Long id = minId - 1;
        Date date = new Date(System.currentTimeMillis() / 1000L);
        ConversationMessage message = new ConversationMessage(id, content, code, date, content.type, true);
        mSendingFailedMessages.add(message);
        // The list is saved right away, so the failed message can still be restored after the
        // screen is rebuilt.
        storeMessages(code);
        mView.onErrorSendMessage(message);
    }

    /**
     * A missing key returns "", and Gson parses that to null, which the check below treats as
     * nothing stored. The registered deserializer rebuilds each message's BaseContent, which the
     * plain Gson used for saving does not need.
     */
    public void restoreUnsentMessages(String code) {
        String json = mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(STORE_KEY + code, "");
        Gson gson = new GsonBuilder().registerTypeAdapter(BaseContent.class, new ConversationMessageContentDeserializer()).create();
        List<ConversationMessage> conversationMessages = gson.fromJson(json, new TypeToken<ArrayList<ConversationMessage>>() {
        }.getType());

        // The list is cleared before the check, so entries from an earlier conversation do not
        // stay when this one has nothing stored.
        mSendingFailedMessages.clear();
        // Only the first element's id is checked. Stored unsent messages always have negative ids,
        // so a non-negative first id means the data is not restored.
        if (conversationMessages == null || conversationMessages.size() == 0 || conversationMessages.get(0).id >= 0) {
            return;
        }
        mSendingFailedMessages.addAll(conversationMessages);
        mView.onRestoreUnsentMessages(conversationMessages);
    }

    /**
     * Overwrites this conversation's entry with the whole current list, so an empty list is stored
     * as "[]". apply writes in the background.
     */
    public void storeMessages(String code) {
        String json = new Gson().toJson(mSendingFailedMessages);
        mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(STORE_KEY + code, json)
                .apply();
    }


    /**
     * Accepts either a network message or a cached DAO message and reads its id. Any other object
     * is ignored, and no request is made for it.
     */
    public void updateLastWatchMessageId(String dmCode, Object o) {
        Long messageId;
        if (o instanceof ConversationMessage) {
            ConversationMessage message = (ConversationMessage) o;
            messageId = message.id;
        } else if (o instanceof NGGConversationMessage) {
            NGGConversationMessage message = (NGGConversationMessage) o;
            messageId = message.getId();
        } else {
            return;
        }

        mCompositeSubscription.add(mConversationModelHandler.updateConversationStatus(dmCode, messageId, true)
                .subscribe(new CrashlyticsObserver<ConversationStatus>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(ConversationStatus conversationStatus) {
                        super.onNext(conversationStatus);
                        // The status returned by the server is passed to the view unchanged.
                        // Errors are only reported through CrashlyticsObserver.
                        mView.onUpdateStatus(conversationStatus);
                    }
                }));
    }

    /**
     * ユーザ情報を取得
     *
     * @param userId
     */
    public void loadUserInfo(final String userId) {
        // Subscribes on the IO scheduler and delivers on the main thread, so onLoadUserInfo runs
        // on the UI thread. Errors are reported only through CrashlyticsObserver and do not reach
        // the view.
        mCompositeSubscription.add(
                mRetrofit.create(UserApi.class).getUser(userId, UserInfo.getAll())
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CrashlyticsObserver<ApiResponse<User>>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                            }

                            @Override
                            public void onNext(ApiResponse<User> apiResponse) {
                                super.onNext(apiResponse);
                                mView.onLoadUserInfo(apiResponse.data);
                            }
                        }));
    }

}
