/*
 * Turns a conversation message into a one-line preview: TEXT messages give their own text, PHOTO
 * and STAMP give fixed string resources, and any other type gives an empty string.
 */
package jp.ixsavel.utils;

import android.content.Context;

import jp.ixsavel.R;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.request.type.ConversationMessageType;
import jp.ixsavel.data.model.response.TextContent;

public class ConversationUtil {

    public static String convertMessageToText(Context context,
      final ConversationMessage conversationMessage) {
        // Enum.valueOf throws IllegalArgumentException when type is not the exact name of a
        // ConversationMessageType constant.
        switch (ConversationMessageType.valueOf(conversationMessage.type)) {
            case TEXT:
                final TextContent content = (TextContent) conversationMessage.content;
                return content.text;

            case PHOTO:
                return context.getString(R.string.send_photo);
            case STAMP:
                return context.getString(R.string.send_stamp);
            default:
                return "";
        }
    }
}
