/*
 * Connects the conversation screens to the conversation REST API and to a local greenDAO cache.
 * Each network method builds a request body, runs the call on the IO scheduler and delivers the
 * result on the Android main thread. Conversation lists and message pages are written to the cache
 * inside the Rx chain, before the result reaches the subscriber. The cache readers return the same
 * shapes as the network methods, so the UI can show stored data first. Message pages, whether from
 * the server or the cache, come back as one list with DateItem headers inserted where the calendar
 * day changes.
 */
package jp.ixsavel.data.modelhandler;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.LongSparseArray;
import android.util.SparseArray;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ixsavel.dao.DaoSession;
import jp.ixsavel.dao.NGGConversation;
import jp.ixsavel.dao.NGGConversationDao;
import jp.ixsavel.dao.NGGConversationMessage;
import jp.ixsavel.dao.NGGConversationMessageDao;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.ConversationApi;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.CacheListResponse;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.ConversationStatus;
import jp.ixsavel.data.model.DateItem;
import jp.ixsavel.data.model.ListResponse;
import jp.ixsavel.data.model.request.ConversationBody;
import jp.ixsavel.data.model.request.ConversationStatusBody;
import jp.ixsavel.data.model.request.PhotoBody;
import jp.ixsavel.data.model.request.StampBody;
import jp.ixsavel.data.model.request.TextBody;
import jp.ixsavel.data.model.request.type.ConversationInfo;
import jp.ixsavel.data.model.request.type.ConversationType;
import jp.ixsavel.data.model.request.type.ListDirection;
import jp.ixsavel.data.model.response.PhotoContent;
import jp.ixsavel.data.model.response.StampContent;
import jp.ixsavel.data.model.response.TextContent;
import jp.ixsavel.manager.ImageManager;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.UserUtil;

import retrofit2.Retrofit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class ConversationModelHandler {
    /**
     * Built once from ApiClient in the constructor and shared by every network method, each of
     * which creates a fresh ConversationApi proxy from it.
     */
    private Retrofit mRetrofit;
    /**
     * May be null. Every cache method checks it first and then either returns without writing or
     * emits null.
     */
    private DaoSession mDaoSession;
    private CommonModelHandler mCommonModelHandler;
    /**
     * Read once at construction. The message methods compare it with each message's user id to set
     * isMine, so a later login change is not seen by this instance.
     */
    private String mCurrentUserId;


    public ConversationModelHandler(Context context) {
        mDaoSession = BaseModelHandler.getWritableDaoSession();
        mCommonModelHandler = new CommonModelHandler(context);
        mRetrofit = ApiClient.getClient(context).getRetrofit();
        mCurrentUserId = UserUtil.loadLoginUserId(context);
    }

    /**
     * Conversation events come from the shared web-socket handler; this method only adds the
     * threading, with subscription on IO and delivery on the main thread.
     */
    public Observable<Object> getWebSocketObservable() {
        return mCommonModelHandler.getWebSocketModelHandler().getConversationObservable()
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Opens a DIRECT conversation with exactly one other user and emits only the response payload.
     * The earlier observeOn makes the unwrapping run on the IO scheduler; the last observeOn
     * delivers it on the main thread.
     */
    public Observable<Conversation> startConversation(String userId) {
        ConversationBody body = new ConversationBody(
                ConversationType.DIRECT,
                Collections.singletonList(userId));
        Observable<Conversation> observable = mRetrofit.create(ConversationApi.class)
                .startConversation(body)
                .observeOn(IOScheduler.getScheduler())
                .subscribeOn(IOScheduler.getScheduler())
                .flatMap(new Func1<ApiResponse<Conversation>, Observable<Conversation>>() {
                    @Override
                    public Observable<Conversation> call(ApiResponse<Conversation> response) {
                        return Observable.just(response.data);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * A null or negative messageId leaves lastWatchMessageId unset, so only visibility is sent.
     * For example, passing -1 updates just the visible flag.
     */
    public Observable<ConversationStatus> updateConversationStatus(final String conversationCode, Long messageId, boolean visible) {
        ConversationStatusBody body = new ConversationStatusBody();
        if (messageId != null && messageId >= 0) {
            body.lastWatchMessageId = messageId;
        }
        body.visible = visible;

        Observable<ConversationStatus> observable = mRetrofit.create(ConversationApi.class)
                .updateStatus(conversationCode, body)
                .flatMap(new Func1<ApiResponse<ConversationStatus>, Observable<ConversationStatus>>() {
                    @Override
                    public Observable<ConversationStatus> call(ApiResponse<ConversationStatus> response) {
                        // Runs on the IO side of the chain, so the cache write happens off the
                        // main thread and finishes before the subscriber sees the status.
                        // Conversations with no cached row are skipped.
                        updateConversation(conversationCode, response.data);

                        return Observable.just(response.data);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * 会話をサーバーから取得
     */
    public Observable<ApiResponse<Conversation>> getConversation(String conversationCode) {
        // Asks for every ConversationInfo field. The response is passed through unchanged and is
        // not cached.
        List<String> queryValues = ConversationInfo.getAll();

        Observable<ApiResponse<Conversation>> observable =
                mRetrofit.create(ConversationApi.class).getConversation(conversationCode, queryValues)
                        .flatMap(new Func1<ApiResponse<Conversation>, Observable<ApiResponse<Conversation>>>() {
                            @Override
                            public Observable<ApiResponse<Conversation>> call(ApiResponse<Conversation> response) {
                                return Observable.just(response);
                            }
                        })
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * 会話をキャッシュから読み込み
     */
    public Observable<NGGConversation> loadConversationFromCache(String code) {
        if (mDaoSession == null) {
            // Emits a single null item rather than an error, so subscribers must handle null.
            return Observable.just(null);
        }

        NGGConversationDao conversationDao = mDaoSession.getNGGConversationDao();

        // The load runs immediately on the calling thread while the Observable is built;
        // subscribeOn moves only the emission, not this query.
        return Observable.just(conversationDao.load(code))
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A null limit falls back to ApplicationConst.LIST_LIMIT, and a null paging starts from 0.
     */
    public Observable<ListResponse<Conversation>> getConversationList(Integer limit, Long paging) {
        int queryLimit = limit == null ? ApplicationConst.LIST_LIMIT : limit;
        long queryPaging = paging == null ? 0 : paging;

        List<String> queryValues = ConversationInfo.getAll();

        Observable<ListResponse<Conversation>> observable = mRetrofit.create(ConversationApi.class)
                .getConversationList(queryValues, queryLimit, queryPaging, false)
                .flatMap(new Func1<ApiResponse<ListResponse<Conversation>>, Observable<ListResponse<Conversation>>>() {
                    @Override
                    public Observable<ListResponse<Conversation>> call(
                            ApiResponse<ListResponse<Conversation>> response) {
                        // Writes the whole page to the cache before emitting it, so a later
                        // loadConversationsFromCache reflects this page.
                        cacheConversations(response.data.list);

                        return Observable.just(response.data);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * Fetches one page of messages in the given direction and returns them with day headers mixed
     * in. listDirection must be non-null because its name is sent as a query value.
     */
    public Observable<ListResponse<Object>> getMessages(String conversationCode, Long paging, ListDirection listDirection) {
        Observable<ListResponse<Object>> observable = mRetrofit.create(ConversationApi.class)
                .getMessageList(conversationCode, ApplicationConst.LIST_LIMIT, paging, true, listDirection.name())
                .flatMap(new Func1<ApiResponse<ListResponse<ConversationMessage>>, Observable<ListResponse<Object>>>() {
                    @Override
                    public Observable<ListResponse<Object>> call(
                            ApiResponse<ListResponse<ConversationMessage>> response) {
                        List<ConversationMessage> messages = response.data.list;
                        for (ConversationMessage message : messages) {
                            // Sets isMine by comparing the sender id with the logged-in user id
                            // read at construction.
                            message.isMine = message.user.userId.equals(mCurrentUserId);
                        }

                        // The raw messages are cached before the headers are added, so only
                        // ConversationMessage objects reach the database.
                        cacheMessages(messages);

                        // Keys are final positions in the merged list and values are the headers
                        // to insert there. SparseArray keeps keys sorted, which the insertion loop
                        // below depends on.
                        SparseArray<DateItem> dates = new SparseArray<>();
                        Date lastDate = null;
                        int messageSize = messages.size();
                        for (int i = 0; i < messageSize; i++) {
                            ConversationMessage message = messages.get(i);

                            // The first message gets a header only when the server reports no
                            // further page. When hasNext is true, the same day may continue in the
                            // next page, so no header is placed at the top.
                            if (i == 0 && !response.data.hasNext) {
                                dates.put(i, new DateItem(message.editDate));
                            }

                            if (lastDate == null) {
                                lastDate = message.editDate;
                                continue;
                            }

                            if (DateParseUtil.isSameDay(lastDate, message.editDate)) {
                                lastDate = message.editDate;
                                continue;
                            }

                            // Adding dates.size() shifts the position by the number of headers
                            // already placed before it. For example, with A and B on day 1, C on
                            // day 2 and hasNext false: the header for A goes at 0 and the header
                            // for C at 2+1=3, which gives [HA, A, B, HC, C].
                            dates.put(i + dates.size(), new DateItem(message.editDate));
                            lastDate = message.editDate;
                        }

                        List<Object> objects = new ArrayList<>();
                        objects.addAll(messages);

                        // Headers are inserted in ascending key order, so each insert lands at its
                        // final index and later keys already account for the earlier inserts.
                        for (int i = 0; i < dates.size(); i ++) {
                            objects.add(dates.keyAt(i), dates.valueAt(i));
                        }

                        // Copies the paging fields unchanged, so paging still counts messages
                        // only, not headers.
                        ListResponse<Object> result = new ListResponse<>();
                        result.hasNext = response.data.hasNext;
                        result.list = objects;
                        result.nextPaging = response.data.nextPaging;
                        result.paging = response.data.paging;
                        result.totalCount = response.data.totalCount;

                        return Observable.just(result);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * Passes the delete response through untouched; the local message cache is not changed here.
     */
    public Observable<ApiResponse<Boolean>> deleteMessage(String conversationCode, Long messageId) {
        Observable<ApiResponse<Boolean>> observable = mRetrofit.create(ConversationApi.class)
                .deleteMessage(conversationCode, messageId)
                .flatMap(new Func1<ApiResponse<Boolean>, Observable<ApiResponse<Boolean>>>() {
                    @Override
                    public Observable<ApiResponse<Boolean>> call(ApiResponse<Boolean> response) {
                        return Observable.just(response);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * Only the text is copied into the body. The sent message is returned but not cached here.
     */
    public Observable<ApiResponse<ConversationMessage>> sendTextMessage(String conversationCode, TextContent content) {
        TextBody body = new TextBody();
        body.text = content.text;

        Observable<ApiResponse<ConversationMessage>> observable = mRetrofit.create(ConversationApi.class)
                .postTextMessage(conversationCode, body)
                .flatMap(new Func1<ApiResponse<ConversationMessage>, Observable<ApiResponse<ConversationMessage>>>() {
                    @Override
                    public Observable<ApiResponse<ConversationMessage>> call(ApiResponse<ConversationMessage> response) {
                        return Observable.just(response);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    public Observable<ApiResponse<ConversationMessage>> sendPhotoMessage(
            Context context, String conversationCode, PhotoContent content) {
        // A reduced copy of the image at the thumbnail URL is what gets uploaded. If no reduced
        // URI is produced, a single null is emitted and nothing is sent.
        Uri uri = ImageManager.getReducedImageUri(context, Uri.parse(content.thumbnail.url));
        if (uri == null) {
            return Observable.just(null);
        }

        Bitmap bitmap = null;
        // Decoding runs on the calling thread while the Observable is being built, not on the IO
        // scheduler. An IOException is only printed and falls through to the null-bitmap path.
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            return Observable.just(null);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is re-encoded as JPEG at quality 80 and then Base64 encoded with NO_WRAP, so
        // the JSON body holds a single line with no line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80 , baos);

        PhotoBody body = new PhotoBody();
        body.base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

        Observable<ApiResponse<ConversationMessage>> observable = mRetrofit.create(ConversationApi.class)
                .postPhotoMessage(conversationCode, body)
                .flatMap(new Func1<ApiResponse<ConversationMessage>, Observable<ApiResponse<ConversationMessage>>>() {
                    @Override
                    public Observable<ApiResponse<ConversationMessage>> call(ApiResponse<ConversationMessage> response) {
                        return Observable.just(response);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * Only the pack and stamp ids are sent; the server resolves the stamp.
     */
    public Observable<ApiResponse<ConversationMessage>> sendStampMessage(String conversationCode, StampContent content) {
        StampBody body = new StampBody();
        body.packId = content.packId;
        body.stampId = content.stampId;

        Observable<ApiResponse<ConversationMessage>> observable = mRetrofit.create(ConversationApi.class)
                .postStampMessage(conversationCode, body)
                .flatMap(new Func1<ApiResponse<ConversationMessage>, Observable<ApiResponse<ConversationMessage>>>() {
                    @Override
                    public Observable<ApiResponse<ConversationMessage>> call(ApiResponse<ConversationMessage> response) {
                        return Observable.just(response);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * 会話をキャッシュ
     */
    public void cacheConversation(Conversation conversation, ConversationStatus conversationStatus) {
        if (mDaoSession == null) {
            return;
        }

        NGGConversationDao conversationDao = mDaoSession.getNGGConversationDao();

        NGGConversation cache = conversationDao.queryBuilder()
                .where(NGGConversationDao.Properties.Code.eq(conversation.code))
                .build().unique();

        if (cache == null) {
            conversationDao.insert(NGGConversation.convert(conversation, conversationStatus));
            return;
        }

        conversationDao.updateInTx(cache.updateStatus(conversation, conversationStatus));
    }

    /**
     * Applies only the status, passing null for the conversation. It does nothing when the
     * conversation has never been cached, so it never creates rows.
     */
    public void updateConversation(String conversationCode, ConversationStatus conversationStatus) {
        if (mDaoSession == null) {
            return;
        }

        NGGConversationDao conversationDao = mDaoSession.getNGGConversationDao();

        NGGConversation cache = conversationDao.queryBuilder()
                .where(NGGConversationDao.Properties.Code.eq(conversationCode))
                .build().unique();

        if (cache == null) {
            return;
        }

        conversationDao.updateInTx(cache.updateStatus(null, conversationStatus));
    }

    /**
     * 会話をキャッシュ
     */
    public void cacheConversations(List<Conversation> conversations) {
        if (mDaoSession == null) {
            return;
        }

        NGGConversationDao conversationDao = mDaoSession.getNGGConversationDao();

        Map<String, Conversation> temp = new HashMap<>();
        for (Conversation conversation : conversations) {
            temp.put(conversation.code, conversation);
        }

        List<NGGConversation> existConversations = conversationDao.queryBuilder()
                .where(NGGConversationDao.Properties.Code.in(temp.keySet()))
                .list();

        // Existing rows take both the server conversation and that conversation's own status.
        for (NGGConversation conversation : existConversations) {
            conversation.updateStatus(
                    temp.get(conversation.getCode()),
                    temp.get(conversation.getCode()).status);
        }

        conversationDao.updateInTx(existConversations);

        Map<String, NGGConversation> cacheMap = new HashMap<>();
        for (NGGConversation cache : existConversations) {
            cacheMap.put(cache.getCode(), cache);
        }

        for (Conversation conversation : conversations) {
            if (!cacheMap.containsKey(conversation.code)) {
                // New rows are inserted with a null status, unlike updated rows.
                conversationDao.insert(NGGConversation.convert(conversation, null));
            }

            if (conversation.lastMessage != null) {
                // Each conversation's last message is stored too, so the message cache has at
                // least the latest message of every listed conversation.
                cacheMessage(conversation.lastMessage);
            }
        }
    }

    /**
     * Upserts one message by primary key. A null message is ignored.
     */
    public void cacheMessage(ConversationMessage message) {
        if (mDaoSession == null || message == null) {
            return;
        }

        NGGConversationMessageDao messageDao = mDaoSession.getNGGConversationMessageDao();

        NGGConversationMessage cache = messageDao.load(message.id);

        if (cache != null) {
            messageDao.updateInTx(cache.updateStatus(message));
        } else {
            messageDao.insertInTx(NGGConversationMessage.convert(message));
        }
    }

    /**
     * Does a batch upsert of a message page: rows already cached for these ids are refreshed from
     * the server copy, and the rest are inserted, each group in its own transaction.
     */
    public void cacheMessages(List<ConversationMessage> messages) {
        if (mDaoSession == null) {
            return;
        }

        NGGConversationMessageDao messageDao = mDaoSession.getNGGConversationMessageDao();

        // Keys the incoming messages by id so the cached rows can be matched to their server copy.
        Map<Long, ConversationMessage> temp = new HashMap<>();
        for (ConversationMessage message : messages) {
            temp.put(message.id, message);
        }

        List<NGGConversationMessage> existList = messageDao.queryBuilder()
                .where(NGGConversationMessageDao.Properties.Id.in(temp.keySet())).list();

        LongSparseArray<NGGConversationMessage> existMessages = new LongSparseArray<>();
        for (NGGConversationMessage message : existList) {
            existMessages.put(message.getId(), message);
        }

        List<Long> toBeDeletedIds = new ArrayList<>();

        for (NGGConversationMessage message : existList) {
            if (!temp.containsKey(message.getId())) {
                toBeDeletedIds.add(message.getId());
            }
        }

        messageDao.deleteByKeyInTx(toBeDeletedIds);

        List<NGGConversationMessage> toBeUpdated = new ArrayList<>();
        for (NGGConversationMessage message : existList) {
            if (!toBeDeletedIds.contains(message.getId())) {
                toBeUpdated.add(message);
            }
        }

        // Each kept row is refreshed from the server message with the same id.
        for (NGGConversationMessage message : toBeUpdated) {
            message.updateStatus(temp.get(message.getId()));
        }

        messageDao.updateInTx(toBeUpdated);

        LongSparseArray<NGGConversationMessage> cacheMap = new LongSparseArray<>();
        for (NGGConversationMessage cache : toBeUpdated) {
            cacheMap.put(cache.getId(), cache);
        }

        List<NGGConversationMessage> toBeInserted = new ArrayList<>();
        for (ConversationMessage message : messages) {
            // Messages without an id are never inserted, and those already updated above are
            // skipped.
            if (message.id != null && cacheMap.get(message.id) == null) {
                toBeInserted.add(NGGConversationMessage.convert(message));
            }
        }

        messageDao.insertInTx(toBeInserted);
    }

    /**
     * 会話をキャッシュから読み込み
     */
    public Observable<CacheListResponse<NGGConversation>> loadConversationsFromCache(int startIndex) {
        if (mDaoSession == null) {
            return Observable.just(null);
        }

        NGGConversationDao conversationDao = mDaoSession.getNGGConversationDao();

        Property order = NGGConversationDao.Properties.EditDate;

        List<NGGConversation> conversations = conversationDao
                .queryBuilder()
                .where(NGGConversationDao.Properties.Visible.eq(true))
                .orderDesc(order)
                .list();

        // Fewer rows than one page means everything is returned with hasNext false, whatever
        // startIndex is.
        if (conversations.size() < ApplicationConst.LIST_LIMIT) {
            return Observable.just(new CacheListResponse<>(
                    conversations, false, conversations.size()));
        }

        // One of the branches below always sets the page to emit. Page 0, the only one the inbox
        // reads, holds every row.
        CacheListResponse<NGGConversation> respose = null;

        // If LIST_LIMIT were 20 and 50 rows were cached, startIndex 20 gives rows 20–39 with
        // hasNext true. startIndex 40 fails the 50 > 60 test and takes the else branch, giving
        // rows 40–49.
        if (startIndex > 0 && conversations.size() > (startIndex + ApplicationConst.LIST_LIMIT)) {
            respose = new CacheListResponse<>(
                    conversations.subList(startIndex, startIndex + ApplicationConst.LIST_LIMIT),
                    true, conversations.size());
        } else {
            respose = new CacheListResponse<>(
                    conversations.subList(Math.min(startIndex, conversations.size()), conversations.size()),
                    false, conversations.size());
        }

        return Observable.just(respose);
    }

    /**
     * Reads up to LIST_LIMIT cached messages of one conversation, older than paging when paging is
     * positive. paging is unboxed, so it must not be null.
     */
    public Observable<CacheListResponse<Object>> loadMessagesFromCache(String code, Long paging) {
        if (mDaoSession == null) {
            return Observable.just(null);
        }

        NGGConversationMessageDao messageDao = mDaoSession.getNGGConversationMessageDao();

        // Orders by primary key, so "newest" here means the highest message id, not the latest
        // edit date.
        Property order = messageDao.getPkProperty();

        List<NGGConversationMessage> cached;
        if (paging > 0) {
            QueryBuilder<NGGConversationMessage> queryBuilder = messageDao.queryBuilder();
            cached = queryBuilder.where(queryBuilder.and(
                    NGGConversationMessageDao.Properties.ConversationCode.eq(code),
                    NGGConversationMessageDao.Properties.Id.lt(paging))
            ).limit(ApplicationConst.LIST_LIMIT)
                    .orderDesc(order).list();
        } else {
            cached = messageDao
                    .queryBuilder()
                    .where(NGGConversationMessageDao.Properties.ConversationCode.eq(code))
                    .limit(ApplicationConst.LIST_LIMIT)
                    .orderDesc(order)
                    .list();
        }

        List<Object> objects = new ArrayList<>();

        for (NGGConversationMessage message : cached) {
            // Recomputes isMine from the stored user id, because the cached value may have been
            // written under a different login.
            message.setIsMine(message.getUserId().equals(mCurrentUserId));
        }

        // The query returns newest first with a limit. Reversing puts the page in ascending id
        // order, which the header pass expects.
        Collections.reverse(cached);

        SparseArray<DateItem> dates = new SparseArray<>();
        Date lastDate = null;
        int cachedSize = cached.size();
        for (int i = 0; i < cachedSize; i++) {
            NGGConversationMessage cachedMessage = cached.get(i);

            // A page shorter than LIST_LIMIT is taken to reach the oldest cached message, so it
            // opens with a header. A full page might continue the same day in the next page, so it
            // does not.
            if (i == 0 && cachedSize != ApplicationConst.LIST_LIMIT) {
                dates.put(i, new DateItem(cachedMessage.getEditDate()));
            }

            if (lastDate == null) {
                lastDate = cachedMessage.getEditDate();
                continue;
            }

            if (DateParseUtil.isSameDay(lastDate, cachedMessage.getEditDate())) {
                lastDate = cachedMessage.getEditDate();
                continue;
            }

            // Uses the same offset rule as getMessages: the header goes before message i in the
            // merged list, shifted by the number of headers already placed.
            dates.put(i + dates.size(), new DateItem(cachedMessage.getEditDate()));

            lastDate = cachedMessage.getEditDate();
        }

        objects.addAll(cached);

        // Ascending keys make each insert land at its final index.
        for (int i = 0; i < dates.size(); i ++) {
            objects.add(dates.keyAt(i), dates.valueAt(i));
        }

        // hasNext is true only for a full page. The count covers only this conversation's cached
        // messages.
        CacheListResponse<Object> response = new CacheListResponse<>(
                objects, cached.size() == ApplicationConst.LIST_LIMIT,
                (int) messageDao.queryBuilder()
                        .where(NGGConversationMessageDao.Properties.ConversationCode.eq(code))
                        .count());

        return Observable.just(response)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
