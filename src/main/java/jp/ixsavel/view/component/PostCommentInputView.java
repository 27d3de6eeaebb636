/*
 * An input bar for writing comments, built around an EditText. It wires in a send button, an
 * optional banner naming the user being replied to, and an optional RichKeyboard, and it talks to
 * the rest of the app through the shared event bus. Pressing send posts a PostCommentSendingEvent
 * with the text and the current reply user id, then clears the text, the reply target and the
 * keyboard. Emoji, emoticon and keyboard-tab events reach this view only between
 * onAttachedToWindow and onDetachedFromWindow. setInputView switches the whole input on or off,
 * and that flag also gates typing, send and openEditor.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.event.ClickEmojiEvent;
import jp.ixsavel.reset.model.event.ClickEmoticonEvent;
import jp.ixsavel.reset.model.event.PostCommentSendingEvent;
import jp.ixsavel.reset.model.event.RichKeyboardTabChangedEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.component.keyboard.RichKeyboard;

public class PostCommentInputView extends FrameLayout {

    /**
     * Master switch set by setInputView. While false, typing cannot enable send, openEditor does
     * nothing, and the tab handler keeps send disabled.
     */
    private boolean mEnable = true;
    private RichKeyboard mRichKeyboard;
    private EditText mInputView;
    private ImageButton mSendButton;
    private View mUserInfoLayout;
    private TextView mUserName;
    /**
     * Id of the user being replied to, or null for a plain comment. It is sent with the comment
     * and cleared after a send, after the banner's close button is tapped, or by clearUserInfo.
     */
    private String mUserId;

    public PostCommentInputView(Context context) {
        super(context);
        init(context);
    }

    public PostCommentInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PostCommentInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without attaching and then added, so it becomes a single child of
        // this FrameLayout.
        View view = inflater.inflate(R.layout.view_post_comment_input, this, false);
        addView(view);

        mSendButton = (ImageButton) findViewById(R.id.send_comment_button);
        // Send starts disabled because the field starts empty; the text watcher below enables it
        // once there is text.
        mSendButton.setEnabled(false);
        mInputView = (EditText) findViewById(R.id.input_edit_text);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event must be built before the text and mUserId are reset below; if the
                // order were swapped, an empty comment with no reply target would be posted.
                BusProvider.getInstance().post(new PostCommentSendingEvent(mInputView.getText().toString(), mUserId));
                mInputView.setText("");
                mInputView.clearFocus();
                closeEditor();
                mUserId = null;
                // mUserInfoLayout is looked up further down in init, so this listener reads it
                // only when the click happens.
                if (mUserInfoLayout != null) {
                    mUserInfoLayout.setVisibility(GONE);
                }
            }
        });

        mInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Returning early while disabled keeps the disabled send state from setInputView
                // from being undone by text changes.
                if (!mEnable) {
                    return;
                }
                mSendButton.setEnabled(!TextUtils.isEmpty(mInputView.getText()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // ユーザー情報
        mUserInfoLayout = findViewById(R.id.user_info_layout);
        mUserName = (TextView) findViewById(R.id.user_name_text);
        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserId = null;
                mUserInfoLayout.setVisibility(GONE);
            }
        });

        // Every later use of the keyboard is null-checked, so a layout without it still works.
        // Here it is reduced to emoji and emoticon input and bound to this EditText.
        mRichKeyboard = (RichKeyboard) findViewById(R.id.rich_keyboard);
        if (mRichKeyboard != null) {
            mRichKeyboard.hideMediaPallet();
            mRichKeyboard.hideTwitter();
            mRichKeyboard.hideHashTagButton();
            mRichKeyboard.setRichKeyboardEditText(mInputView);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers with the bus on attach and unregisters on detach, so a detached view receives
        // no events.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        BusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    public void closeEditor() {
        if (mRichKeyboard != null) {
            mRichKeyboard.close();
        }
    }

    /**
     * The cursor and black text are restored here, undoing the grey, cursorless look that the
     * stamp tab applies.
     */
    public void openEditor() {
        if (!mEnable) {
            return;
        }
        if (mRichKeyboard != null) {
            mRichKeyboard.open();
        }
        mInputView.setCursorVisible(true);
        mInputView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
    }

    public void clearUserInfo() {
        mUserId = null;
        mUserInfoLayout.setVisibility(GONE);
    }

    @Subscribe
    public void onClickEmoji(ClickEmojiEvent event) {
        // Only an instance that is currently on screen inserts the emoji, so other registered
        // inputs ignore the event.
        if (ViewUtil.isViewShown(this)) {
            if (mInputView != null) {
                SpannableUtil.handleClickEmojiEvent(event, mInputView);
            }
        }
    }

    @Subscribe
    public void onClickEmoticon(ClickEmoticonEvent event) {
        if (ViewUtil.isViewShown(this)) {
            if (mInputView != null) {
                SpannableUtil.handleClickEmoticonEvent(event, mInputView);
            }
        }
    }

    @Subscribe
    public void handleRichKeyboardTabChanged(RichKeyboardTabChangedEvent event) {
        // On the stamp tab, send is disabled, the cursor is hidden and the text turns grey. Any
        // other tab, or a view that is not on screen, gets the normal state back, with send
        // enabled only if input is enabled and the text is non-empty.
        if (ViewUtil.isViewShown(this) && mInputView != null) {
            if (event.isStampTab()) {
                mSendButton.setEnabled(false);
                mInputView.setCursorVisible(false);
                mInputView.setTextColor(ContextCompat.getColor(getContext(), R.color.base_gray));
            } else {
                mSendButton.setEnabled(mEnable && !TextUtils.isEmpty(mInputView.getText()));
                mInputView.setCursorVisible(true);
                mInputView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
            }
        } else {
            mSendButton.setEnabled(mEnable && !TextUtils.isEmpty(mInputView.getText()));
            mInputView.setCursorVisible(true);
            mInputView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        }
    }

    public void setReplyUserInfo(String userId, String userName) {
        // Both the id and the name are required. If either is empty the call does nothing and any
        // earlier reply target stays.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userName)) {
            return;
        }
        mUserId = userId;
        // The name is shown with a trailing space after it.
        mUserName.setText(userName + " ");
        mUserInfoLayout.setVisibility(VISIBLE);
        openEditor();
    }

    public String getCurrentReplyUserInfo() {
        return mUserId;
    }

    public void setInputView(boolean enable) {
        mEnable = enable;
        final Context context = getContext();
        // With no context the flag is still stored, but the widgets and hint are left unchanged.
        if (context == null) {
            return;
        }
        mInputView.setEnabled(mEnable);
        // For example, enabling with the text "hi" turns send on, while disabling turns it off
        // whatever the text is.
        mSendButton.setEnabled(mEnable && !TextUtils.isEmpty(mInputView.getText()));
        if (mEnable) {
            mInputView.setHint(context.getString(R.string.label_post_comment_input_hint));
        } else {
            mInputView.setHint(context.getString(R.string.label_post_comment_disable_hint));
        }
    }
}
