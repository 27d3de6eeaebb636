/*
 * Shows a text message from another user. The content comes from the live message or the cache,
 * its text is set on the message view, and the view is then passed to LinkUtil.addLink. The
 * constructor registers this holder as the text view's long-click listener.
 */
package jp.ixsavel.view.conversation;

import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.data.model.response.TextContent;
import jp.ixsavel.utils.LinkUtil;

public class FriendTextMessageViewHolder extends BaseFriendMessageViewHolder {

    public FriendTextMessageViewHolder(View itemView) {
        super(itemView);

        // The holder itself handles the long click, through the listener behaviour it inherits
        // from its base class.
        itemView.findViewById(R.id.text_message).setOnLongClickListener(this);
    }

    @Override
    public void bind(Object item, boolean isNew) {
        super.bind(item, isNew);

        TextContent content = (TextContent) (mMessage == null ? mCache.getDeserializedContent() : mMessage.content);


        TextView text = (TextView) itemView.findViewById(R.id.text_message);
        // A message with missing content is shown as empty text.
        text.setText(content == null ? null : content.text);
        // Runs after setText, so it works on the text that was just bound.
        LinkUtil.addLink(text);
    }
}
