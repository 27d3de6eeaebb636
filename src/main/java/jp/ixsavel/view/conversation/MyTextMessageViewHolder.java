/*
 * Shows the text of the user's own chat message and handles taps on it. bind reads the text from
 * the message or, without one, from the cache, dims it while sending or after an error, and adds
 * links only when the message has not failed. A tap shows the alert only for a failed message, and
 * a long press shows it for any message that is not being sent.
 */
package jp.ixsavel.view.conversation;

import android.view.View;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.data.model.response.TextContent;
import jp.ixsavel.utils.LinkUtil;

public class MyTextMessageViewHolder extends BaseMyMessageViewHolder {
    private TextView mMessageText;

    public MyTextMessageViewHolder(View itemView) {
        super(itemView);
        mMessageText = (TextView)itemView.findViewById(R.id.text_message);
        mMessageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mMessage != null && mMessage.isSending()) return false;
                showAlert();
                return false;
            }
        });
        mMessageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMessage != null && mMessage.isSending()) return;
                if (mIsError) showAlert();
            }
        });
    }

    @Override
    public void bind(Object chatContent, boolean isMine) {
        super.bind(chatContent, isMine);
        // A message with missing content is shown as empty text.
        TextContent textContent = (TextContent)(
            mMessage == null ? mCache.getDeserializedContent() : mMessage.content);
        mMessageText.setText(textContent == null ? null : textContent.text);
        // Alpha is set on every bind, so a recycled row never keeps the half opacity of an earlier
        // message.
        mMessageText.setAlpha(
            mIsError || (mMessage != null && mMessage.isSending()) ? .5f : 1f);
        if (!mIsError) LinkUtil.addLink(mMessageText);
    }
}
