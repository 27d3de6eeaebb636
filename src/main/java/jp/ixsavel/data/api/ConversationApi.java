package jp.ixsavel.data.api;

import java.util.List;

import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.ConversationStatus;
import jp.ixsavel.data.model.ListResponse;
import jp.ixsavel.data.model.UnreadCount;
import jp.ixsavel.data.model.request.ConversationBody;
import jp.ixsavel.data.model.request.ConversationStatusBody;
import jp.ixsavel.data.model.request.PhotoBody;
import jp.ixsavel.data.model.request.StampBody;
import jp.ixsavel.data.model.request.TextBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface ConversationApi {

    /**
     * 会話の作成
     * @param body 会話の作成
     * @return Observable<ApiResponse<Conversation>>
     */
    @POST("/v4/conversation")
    Observable<ApiResponse<Conversation>> startConversation(@Body ConversationBody body);

    /**
     * 会話一覧の取得
     * @param fields 取得するフィールド
     * @param limit 取得数
     * @param offset しおりの値
     * @param includeInvisible 非表示状態で参加している会話も含む場合は true、含まない場合は false
     * @return Observable<ApiResponse<ListResponse<Conversation>>>
     */
    @GET("/v4/conversation/list")
    Observable<ApiResponse<ListResponse<Conversation>>> getConversationList(
            @Query("fields") List<String> fields,
            @Query("limit") Integer limit,
            @Query("offset") Long offset,
            @Query("includeInvisible") Boolean includeInvisible);

    /**
     * 会話の取得
     * @param conversationCode 会話コード
     * @param fields 取得するフィールド
     * @return Observable<ApiResponse<Conversation>>
     */
    @GET("/v4/conversation/{conversationCode}")
    Observable<ApiResponse<Conversation>> getConversation(
            @Path("conversationCode") String conversationCode,
            @Query("fields") List<String> fields);

    /**
     * 会話中のメッセージ一覧の取得
     * @param conversationCode 会話コード
     * @param limit 取得数
     * @param delimiterId しおりのID
     * @param includeDelimiterId しおりのメッセージを含むかどうか
     * @param directionType メッセージ取得の方向
     */
    @GET("/v4/conversation/{conversationCode}/message/list")
    Observable<ApiResponse<ListResponse<ConversationMessage>>> getMessageList(
            @Path("conversationCode") String conversationCode,
            @Query("limit") Integer limit,
            @Query("delimiterId") Long delimiterId,
            @Query("includeDelimiterId") Boolean includeDelimiterId,
            @Query("directionType") String directionType);

    /**
     * テキストメッセージの投稿
     * @param conversationCode 会話コード
     * @param body テキストメッセージのリクエストBody
     */
    @POST("/v4/conversation/{conversationCode}/message/TEXT")
    Observable<ApiResponse<ConversationMessage>> postTextMessage(
            @Path("conversationCode") String conversationCode,
            @Body TextBody body);

    /**
     * スタンプメッセージの投稿
     * @param conversationCode 会話コード
     * @param body スタンプメッセージのリクエストBody
     */
    @POST("/v4/conversation/{conversationCode}/message/STAMP")
    Observable<ApiResponse<ConversationMessage>> postStampMessage(
            @Path("conversationCode") String conversationCode,
            @Body StampBody body);

    /**
     * 写真メッセージの投稿
     * @param conversationCode 会話コード
     * @param body 写真メッセージのリクエストBody
     */
    @POST("/v4/conversation/{conversationCode}/message/PHOTO")
    Observable<ApiResponse<ConversationMessage>> postPhotoMessage(
            @Path("conversationCode") String conversationCode,
            @Body PhotoBody body);

    /**
     * メッセージ削除
     * @param conversationCode 会話コード
     * @param conversationMessageId メッセージID
     */
    @DELETE("/v4/conversation/{conversationCode}/message/{conversationMessageId}")
    Observable<ApiResponse<Boolean>> deleteMessage(
            @Path("conversationCode") String conversationCode,
            @Path("conversationMessageId") Long conversationMessageId);

    /**
     * 未読件数取得
     */
    @GET("/v4/conversation/unread/count")
    Observable<ApiResponse<UnreadCount>> getUnreadCount();

    /**
     * ステータス更新
     * @param conversationCode 会話コード
     * @param body ステータス更新のリクエストBody
     */
    @PUT("/v4/conversation/{conversationCode}/status")
    Observable<ApiResponse<ConversationStatus>> updateStatus(
            @Path("conversationCode") String conversationCode,
            @Body ConversationStatusBody body);
}
