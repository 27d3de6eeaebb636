/*
 * Text message content; the constructor fixes the type tag to "TEXT".
 */
package jp.ixsavel.data.model.response;

import jp.ixsavel.data.model.request.type.ConversationMessageType;

public class TextContent extends BaseContent {

    public String text;

    public TextContent() {
        super(ConversationMessageType.TEXT.name());
    }

}
