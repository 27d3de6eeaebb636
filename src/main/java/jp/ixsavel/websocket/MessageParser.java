/*
 * Decodes incoming WebSocket frames into command objects and fans them out by command ID to one
 * RxJava subject per kind. It also encodes outgoing like, watch and unwatch commands into frames.
 * The constructor creates the subjects, builds a Gson with custom date, message and content
 * deserializers, then subscribes to the frame stream; each frame is parsed, switched on commandId
 * and pushed to one subject. The get...Observable methods map those subjects to notice holders or
 * single fields, and unsubscribe detaches from the frame stream. Frames in both directions are a
 * 4-byte command ID followed by JSON text.
 */
package jp.ixsavel.websocket;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

import jp.ixsavel.data.gson.ConversationMessageContentDeserializer;
import jp.ixsavel.data.gson.DateDeserializer;
import jp.ixsavel.data.gson.WebSocketMessageDeserializer;
import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.data.model.WebSocketMessage;
import jp.ixsavel.data.model.response.BaseContent;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.model.api.CommandFactory;
import jp.ixsavel.model.api.GoodDto;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.model.api.PackDto;
import jp.ixsavel.model.api.TalkDto;
import jp.ixsavel.model.response.CommandDto;
import jp.ixsavel.utils.LogUtil;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class MessageParser {

    /**
     * Carries the post-related lists of a post notice straight from the CommandDto; the lists are
     * the same references, not copies.
     */
    public static class PostNotice {
        public final OldPost post;
        public final List<OldUser> users;
        public final List<TalkDto> talks;
        public final List<OldPost> sourcePosts;
        public final List<OldComment> comments;
        public final List<PackDto> packs;

        public PostNotice(OldPost post, List<OldUser> users, List<TalkDto> talks,
                List<OldPost> sourcePosts, List<OldComment> comments, List<PackDto> packs) {
            this.post = post;
            this.users = users;
            this.talks = talks;
            this.sourcePosts = sourcePosts;
            this.comments = comments;
            this.packs = packs;
        }

    }

    /**
     * Pair of talk and user lists shared by the talk edit, member add, member exit and register
     * notices.
     */
    public static class TalkNotice {
        public final List<TalkDto> talks;
        public final List<OldUser> users;

        public TalkNotice(List<TalkDto> talks, List<OldUser> users) {
            this.talks = talks;
            this.users = users;
        }
    }

    /**
     * Handle on the frame stream subscription, released by unsubscribe.
     */
    private Subscription mMessageSubscription;
    private PublishSubject<CommandDto> mPostNoticeSubject;
    private PublishSubject<CommandDto> mPostErrorSubject;
    private PublishSubject<CommandDto> mTalkEditNoticeSubject;
    private PublishSubject<CommandDto> mTalkMemberAddNoticeSubject;
    private PublishSubject<CommandDto> mTalkMemberExitNoticeSubject;
    private PublishSubject<CommandDto> mTalkRegisterNoticeSubject;
    private PublishSubject<CommandDto> mUserEditNoticeSubject;
    private PublishSubject<CommandDto> mInformationNoticeSubject;
    /**
     * Unlike the other subjects, this one is created at field initialisation rather than in
     * initSubjects.
     */
    private final PublishSubject<CommandDto> mConversationSubject = PublishSubject.create();
    private Gson mGson;

    public MessageParser(Observable<ByteBuffer> messageReceiveObservable) {
        // The subjects must exist before the subscribe call below, because frames delivered
        // synchronously would otherwise reach null fields in onNext.
        initSubjects();
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder.registerTypeAdapter(WebSocketMessage.class, new WebSocketMessageDeserializer());
        builder.registerTypeAdapter(BaseContent.class, new ConversationMessageContentDeserializer());
        mGson = builder.create();
        mMessageSubscription = messageReceiveObservable.subscribe(new Observer<ByteBuffer>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Errors from the frame stream itself are only logged; none of the subjects is
                // completed or errored, so their subscribers simply stop getting values.
                LogUtil.me(e);
            }

            @Override
            public void onNext(ByteBuffer byteBuffer) {
                final ObjectMapper mapper = ObjectMapperProxy.getPropertyIgnoreInstance();
                // array() returns the whole backing array, so the text is everything past its
                // first four bytes, whatever the buffer's position or limit.
                final byte[] tmp = byteBuffer.array();
                // 先頭4バイトはコマンドID
                final String message = new String(tmp,4,tmp.length-4);
                CommandDto dto = null;
                try {
                    // Frames naming commandIdType go through Gson and its registered
                    // deserializers; all others go through the Jackson mapper from the proxy.
                    if (message.contains("commandIdType")) {
                        dto = mGson.fromJson(message, CommandDto.class);
                    } else {
                        dto = mapper.readValue(message, CommandDto.class);
                    }
                    if (dto == null) {
                        throw new IllegalStateException("no command.");
                    }
                    switch (dto.commandId) {
                        // 投稿
                        case 0x00020001:
                            mPostNoticeSubject.onNext(dto);
                            break;
                        // 投稿エラー
                        case 0x10020001:
                            mPostErrorSubject.onNext(dto);
                            break;
                        // トーク編集
                        case 0x00020012:
                            mTalkEditNoticeSubject.onNext(dto);
                            break;
                        // トーク編集(私参加)
                        case 0x00020013:
                            mTalkMemberAddNoticeSubject.onNext(dto);
                            break;
                        // トーク編集(私退出)
                        case 0x00020014:
                            mTalkMemberExitNoticeSubject.onNext(dto);
                            break;
                        // トーク作成(私作成)
                        case 0x00020011:
                            mTalkRegisterNoticeSubject.onNext(dto);
                            break;
                        // ユーザ編集
                        case 0x00020030:
                            mUserEditNoticeSubject.onNext(dto);
                            break;
                        // 会話メッセージ
                        case 0x00020041:
                        case 0x00020042:
                            // Conversation frames are parsed again with Gson even when Jackson was
                            // used above, so the registered WebSocketMessage and BaseContent
                            // deserializers always shape this payload; a frame that already went
                            // through Gson is parsed twice.
                            mConversationSubject.onNext(mGson.fromJson(message, CommandDto.class));
                            break;
                        // お知らせ
                        case 0x00020201:
                            mInformationNoticeSubject.onNext(dto);
                            break;
                        default:
                            // Unknown commands, like parse failures, are logged and skipped so
                            // the subscription stays alive and later frames are still delivered.
                            LogUtil.md("unknown command " + dto.commandId);
                            break;
                    }
                } catch (Exception e) {
                    // Any exception thrown while parsing or dispatching is logged here, and the
                    // frame is dropped.
                    LogUtil.me(e);
                }
            }
        });
    }

    /**
     * Creates every subject except mConversationSubject; it is called only from the constructor,
     * before the subscription starts.
     */
    private void initSubjects() {
        mPostNoticeSubject = PublishSubject.create();
        mPostErrorSubject = PublishSubject.create();
        mTalkEditNoticeSubject = PublishSubject.create();
        mTalkMemberAddNoticeSubject = PublishSubject.create();
        mTalkMemberExitNoticeSubject = PublishSubject.create();
        mTalkRegisterNoticeSubject = PublishSubject.create();
        mUserEditNoticeSubject = PublishSubject.create();
        mInformationNoticeSubject = PublishSubject.create();
    }

    public void unsubscribe() {
        // Stops reading frames but leaves the subjects open, so existing subscribers stay
        // subscribed and receive nothing further.
        if (mMessageSubscription != null) mMessageSubscription.unsubscribe();
    }

    public Observable<PostNotice> getPostNoticeObservable() {
        // Each call returns a new mapped view of the same subject; as a PublishSubject it passes
        // on only frames that arrive after subscription, so earlier notices are lost.
        return mPostNoticeSubject.asObservable().map(new Func1<CommandDto, PostNotice>() {
            @Override
            public PostNotice call(CommandDto dto) {
                return new PostNotice(dto.post, dto.users, dto.talks, dto.sourcePosts, dto.comments, dto.packs);
            }
        });
    }

    public Observable<TalkNotice> getTalkEditNoticeObservable() {
        return mTalkEditNoticeSubject.asObservable().map(new Func1<CommandDto, TalkNotice>() {
            @Override
            public TalkNotice call(CommandDto dto) {
                return new TalkNotice(dto.talks, dto.users);
            }
        });
    }

    public Observable<TalkNotice> getTalkMemberExitNoticeObservable() {
        return mTalkMemberExitNoticeSubject.asObservable().map(new Func1<CommandDto, TalkNotice>() {
            @Override
            public TalkNotice call(CommandDto dto) {
                return new TalkNotice(dto.talks, dto.users);
            }
        });
    }

    public Observable<TalkNotice> getTalkMemberAddNoticeObservable() {
        return mTalkMemberAddNoticeSubject.asObservable().map(new Func1<CommandDto, TalkNotice>() {
            @Override
            public TalkNotice call(CommandDto dto) {
                return new TalkNotice(dto.talks, dto.users);
            }
        });
    }

    public Observable<TalkNotice> getTalkRegisterNoticeObservable() {
        return mTalkRegisterNoticeSubject.asObservable().map(new Func1<CommandDto, TalkNotice>() {
            @Override
            public TalkNotice call(CommandDto dto) {
                return new TalkNotice(dto.talks, dto.users);
            }
        });
    }

    public Observable<List<OldUser>> getUserEditNoticeObservable() {
        // Emits just the user list, and the rest of the command is dropped.
        return mUserEditNoticeSubject.asObservable().map(new Func1<CommandDto, List<OldUser>>() {
            @Override
            public List<OldUser> call(CommandDto dto) {
                return dto.users;
            }
        });
    }

    public Observable<Integer> getInformationNoticeObservable() {
        return mInformationNoticeSubject.asObservable().map(new Func1<CommandDto, Integer>() {
            @Override
            public Integer call(CommandDto dto) {
                return dto.informationId;
            }
        });
    }

    public Observable<Object> getConversationMessageParser() {
        // Emits the data field of the Gson-parsed command, typed as Object, so subscribers must
        // cast it themselves.
        return mConversationSubject.asObservable().map(new Func1<CommandDto, Object>() {
            @Override
            public Object call(CommandDto dto) {
                return dto.data;
            }
        } );
    }

    public byte[] createLikeCommand(String postId, List<GoodDto> goods) throws JsonProcessingException {
        final CommandDto dto = CommandFactory.getLikeCommand(postId);
        // The factory sets up the command for the post, and the like entries are attached
        // afterwards.
        dto.goods = goods;
        return serializeCommand(dto);
    }

    public byte[] createWatchCommand(String postId) throws JsonProcessingException {
        final CommandDto dto = CommandFactory.getPostWatchCommand(postId);
        return serializeCommand(dto);
    }

    public byte[] createUnWatchCommand(String postId) throws JsonProcessingException {
        final CommandDto dto = CommandFactory.getPostUnWatchCommand(postId);
        return serializeCommand(dto);
    }

    private byte[] serializeCommand(CommandDto dto) throws JsonProcessingException {
        final ObjectMapper mapper = ObjectMapperProxy.getPropertyIgnoreInstance();
        // NON_NULL inclusion keeps null fields out of the JSON; it is set on the mapper before
        // each write.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        final String strCommand = mapper.writeValueAsString(dto);
        LogUtil.md("#####WS_SERIALIZED " + strCommand);
        // The buffer is sized exactly to the 4-byte ID plus the encoded JSON, so array() returns
        // the whole frame with no spare bytes. putInt writes big-endian, so commandId 0x00020001
        // becomes bytes 00 02 00 01.
        final ByteBuffer bb = ByteBuffer.allocate(4 + strCommand.getBytes().length);
        bb.putInt(dto.commandId);
        // getBytes uses the platform default charset, matching how incoming frames are decoded.
        bb.put(strCommand.getBytes());
        LogUtil.md("ws send ->" + strCommand);
        return bb.array();
    }
}
