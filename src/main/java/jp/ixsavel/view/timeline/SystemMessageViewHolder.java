/*
 * Shows a one-line system message in the timeline. The text depends on the view type given to the
 * constructor: fixed strings for talk creation, start and close, and a comma-separated list of
 * user names with a fixed suffix for members joining or leaving. The text color follows the talk
 * theme when one is set.
 */
package jp.ixsavel.view.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.TalkUiSetting;

public class SystemMessageViewHolder extends PostViewHolder {
    private final TextView mSystemMessage;

    public SystemMessageViewHolder(View itemView, PostViewType postViewType, PostCallbacks callbacks) {
        super(itemView, postViewType, callbacks);
        mSystemMessage = (TextView) itemView.findViewById(R.id.system_message);
    }

    @Override
    public void bind(NGGPost post) {
        bindSystemMessage(post);
    }

    public void bindSystemMessage(NGGPost post) {
        if (post == null) {
            return;
        }

        String systemMessage = "";
        Context context = itemView.getContext();
        // Any other view type leaves the message empty, clearing the text view.
        switch (getViewType()) {
            case SYS_CREATE_TALK:
                systemMessage = context
                        .getString(R.string.label_system_message_create_talk);
                break;
            case SYS_START_TALK:
                systemMessage = context
                        .getString(R.string.label_system_message_start_talk);
                break;
            case SYS_TALK_ADD_MEMBER:
                systemMessage = createUsersMessage(post, "が参加しました");
                break;
            case SYS_TALK_EXIT_MEMBER:
                systemMessage = createUsersMessage(post, "が退出しました");
                break;
            case SYS_CLOSE_TALK:
                systemMessage = context
                        .getString(R.string.label_system_message_close_talk);
                break;
        }
        mSystemMessage.setText(systemMessage);
    }

    @Override
    public void setTalkUiSetting(TalkUiSetting setting) {
        super.setTalkUiSetting(setting);
        // Without a theme color the inherited setting is still stored, but the text keeps its
        // current color.
        if (mTalkUiSetting == null || mTalkUiSetting.getTheme() == null
                || mTalkUiSetting.getTheme().rgbaApp1 == null) {
            return;
        }
        mSystemMessage.setTextColor(mTalkUiSetting.getTheme().rgbaApp1
                .getColor());
    }

    private String createUsersMessage(NGGPost post, String message) {
        StringBuilder systemMessage = new StringBuilder();
        List<NGGUser> list = post.getSystemMessageUserList();
        // Null users and users with empty names are skipped; for users A, null and B the result is
        // "A,B" followed by the suffix, and if every user is skipped only the suffix remains.
        for (NGGUser user : list) {
            if (user == null || TextUtils.isEmpty(user.getName())) {
                continue;
            }
            systemMessage.append(user.getName()).append(",");
        }

        // Each kept name adds a trailing comma, so the last one is dropped when any name was
        // added.
        if (systemMessage.length() > 0) {
            systemMessage.deleteCharAt(systemMessage.length() - 1);
        }
        if (message != null) {
            systemMessage.append(message);
        }

        return systemMessage.toString();
    }
}
