/*
 * Callbacks through which ConversationPresenter hands results to the conversation screen. Network
 * data arrives as Conversation and ListResponse, and cached data as the NGG DAO types and
 * CacheListResponse. Initial message lists and added pages have separate callbacks. The
 * no-argument onDeleteMessage confirms a server delete requested here, while the DeleteMessage
 * overload carries deletes pushed over the socket.
 */
package jp.ixsavel.view.conversation;

import java.util.List;

import jp.ixsavel.dao.NGGConversation;
import jp.ixsavel.dao.NGGv4User;
import jp.ixsavel.data.model.CacheListResponse;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.ConversationStatus;
import jp.ixsavel.data.model.DeleteMessage;
import jp.ixsavel.data.model.ListResponse;
import jp.ixsavel.data.model.User;
import jp.ixsavel.data.model.request.type.ListDirection;

public interface ConversationView {
    void onLoadConversation(Conversation conversation);

    void onLoadConversationFromCache(NGGConversation conversation);

    /**
     * Called with the first page, or with the PREV half of an unread load.
     */
    void onLoadMessages(ListResponse<Object> conversationMessageListResponse);

    /**
     * Called with each later page, or with the NEXT half of an unread load.
     */
    void onPagingMessages(ListResponse<Object> conversationMessageListResponse);

    void onLoadMessagesFromCache(CacheListResponse<Object> cacheList);

    void onPagingMessagesFromCache(CacheListResponse<Object> cacheList);

    void onSendMessage(ConversationMessage message);

    void onStartConversation(Conversation conversation);

    void closeKeyboard();

    void onError(Throwable e);

    void onLoadMore(Object message, ListDirection direction);

    void onShowLastMessage();

    void onSendingMessage(ConversationMessage message);

    /**
     * Receives the local copy with a negative id after a failed send; it can later be passed to
     * resendMessage or deleteMessage.
     */
    void onErrorSendMessage(ConversationMessage message);

    /**
     * Receives the failed messages read back from storage, each with a negative id.
     */
    void onRestoreUnsentMessages(List<ConversationMessage> sendingFailedMessages);

    void onLoadMessage(ConversationMessage conversationMessage);

    void onDeleteMessage();

    void onUpdateStatus(ConversationStatus conversationStatus);

    void onLoadUserInfo(User user);

    void onDeleteMessage(DeleteMessage deleteMessage);

    void onLoadUserFromCache(NGGv4User nggv4User);

    void onShowLastWatchMessage();
}
