/*
 * Immutable request payload naming a conversation kind and its target user ids; the constructor
 * stores both exactly as passed, so any list given is shared.
 */
package jp.ixsavel.data.model.request;

import java.util.List;

import jp.ixsavel.data.model.request.type.ConversationType;

public class ConversationBody {

    public final ConversationType conversationType;
    public final List<String> targetUserIds;

    public ConversationBody (ConversationType conversationType, List<String> targetUserIds){
        this.conversationType = conversationType;
        this.targetUserIds = targetUserIds;
    }

}
