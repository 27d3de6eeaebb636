/*
 * Declares the callbacks through which conversation, friend, follower and search results, setting
 * and follow outcomes, and errors are delivered to the conversation list screen.
 */
package jp.ixsavel.view.conversation;

import java.util.List;

import jp.ixsavel.dao.NGGConversation;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ListResponse;
import jp.ixsavel.data.model.User;
import jp.ixsavel.reset.model.event.FollowerFollowEvent;

/**
 * Conversation list view
 */
public interface ConversationListView {

    /**
     * Cached results arrive as NGGConversation and network results as Conversation; hasNext says
     * whether another page exists.
     */
    void onLoadFromCache(List<NGGConversation> nggConversations, boolean hasNext);

    void onLoadMoreFromCache(List<NGGConversation> nggConversations, boolean hasNext);

    void onLoadConversationList(List<Conversation> conversations, boolean hasNext);

    void onLoadMoreConversationList(List<Conversation> conversations, boolean hasNext);

    /**
     * Friend and search results come wrapped in ListResponse, which carries the users together
     * with their paging details.
     */
    void onLoadFriends(ListResponse<User> response);

    void onSearchUser(ListResponse<User> response);

    void onSearchMoreFriend(ListResponse<User> response);

    void onLoadMoreFriends(ListResponse<User> response);

    void onLoadFollower(List<User> friends);

    void onStartedConversation(Conversation dmConversation);

    void onHideConversation();

    void onUpdateSetting();

    void onLoadSetting(Boolean duplicate);

    void onFollowSuccess(FollowerFollowEvent event);

    void onError(Throwable error);
}
