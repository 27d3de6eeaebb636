/*
 * Holds the chat input bar: a message field, a media button, a button that opens stamps when the
 * field is empty and sends when it has text, and a RichKeyboard panel below them. The field's text
 * watcher and focus listener and the two click listeners all switch the same button's icon,
 * enabled state and the media button's visibility, so they must be changed together. Sending,
 * emoji and emoticon input travel over the BusProvider bus, which is joined only while the view is
 * attached to a window. Unsent drafts are kept per user id in SharedPreferences through
 * storeMessage and restoreMessage.
 */
package jp.ixsavel.view.component.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.squareup.otto.Subscribe;

import jp.ixsavel.R;
import jp.ixsavel.reset.model.event.ClickEmojiEvent;
import jp.ixsavel.reset.model.event.ClickEmoticonEvent;
import jp.ixsavel.reset.model.event.SendConversationMessageEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.ViewUtil;

/**
 * 会話のチャット用のキーボード
 */
public class ConversationKeyboard extends FrameLayout {
    /**
     * Prefix joined with a user id to form the per-conversation draft key, e.g. id "42" gives
     * STORE_KEY + "42".
     */
    private static final String STORE_KEY = "jp.ixsavel.unfinished_messages:";
    public static final String FILE_NAME = "UNFINISHED_MESSAGES";
    private EditText mMessageEditText;
    private ImageButton mMediaButton;
    private ImageButton mStampAndSendButton;
    private RichKeyboard mRichKeyboard;
    /**
     * Set true when the field gains focus or the media or stamp/send button is tapped; set false
     * when focus is lost and by close(). Read only through isOpen().
     */
    private boolean mIsOpen;
    /**
     * Last heights seen by the global layout listener; each layout pass compares against them and
     * then overwrites them.
     */
    private int mRootViewPreviousHeight = 0;
    private int mKeyboadPreviousHeight = 0;

    public ConversationKeyboard(@NonNull Context context) {
        this(context, null);
    }

    public ConversationKeyboard(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConversationKeyboard(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false and then added, so the layout root becomes this frame's
        // child and the findViewById calls below search inside it.
        View view = inflater.inflate(R.layout.view_conversation_keyboard, this, false);
        addView(view);

        mMessageEditText = (EditText) findViewById(R.id.message_edit_text);
        // Non-empty text switches to the send icon, hides the media button and allows up to 7
        // lines. Empty text shrinks to 1 line and disables the button but leaves the icon for the
        // focus listener or close() to reset.
        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    mStampAndSendButton.setEnabled(true);
                    mStampAndSendButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_send_button));
                    mMediaButton.setVisibility(GONE);
                    mMessageEditText.setMaxLines(7);
                } else {
                    mMessageEditText.setMaxLines(1);
                    mStampAndSendButton.setEnabled(false);
                }
            }
        });
        // Three cases: unfocused and empty shows the enabled stamp icon; any text shows the
        // enabled send icon; focused and empty shows a disabled send icon. The media button is
        // hidden whenever the field has focus.
        mMessageEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mIsOpen = hasFocus;
                if (!hasFocus && mMessageEditText.getText().toString().length() == 0) {
                    mStampAndSendButton.setEnabled(true);
                    mStampAndSendButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.talk_input_stamp_default));
                } else if (mMessageEditText.getText().toString().length() > 0) {
                    mStampAndSendButton.setEnabled(true);
                    mStampAndSendButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_send_button));
                } else {
                    mStampAndSendButton.setEnabled(false);
                    mStampAndSendButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selector_send_button));
                }
                mMediaButton.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        mMediaButton = (ImageButton) findViewById(R.id.media_button);
        // Hides itself and focuses the field before asking the rich keyboard for its media view.
        mMediaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsOpen = true;
                v.setVisibility(View.GONE);
                mMessageEditText.requestFocus();
                mRichKeyboard.openMedia();
            }
        });

        mStampAndSendButton = (ImageButton) findViewById(R.id.stamp_and_send_button);
        // mIsOpen is set even when the tap is ignored. With empty text the stamp panel opens and
        // the button is disabled. Otherwise the text is posted as a SendConversationMessageEvent
        // and cleared. setText("") runs the watcher, which disables the button, then the last two
        // lines decide the final state: focused keeps a disabled send icon, unfocused gets an
        // enabled stamp icon.
        mStampAndSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsOpen = true;
                if (!v.isEnabled()) {
                    return;
                }
                if (mMessageEditText.getText().toString().length() == 0) {
                    mRichKeyboard.openStamp();
                    v.setEnabled(false);
                } else {
                    BusProvider.getInstance().post(new SendConversationMessageEvent(mMessageEditText.getText().toString()));
                    mMessageEditText.setText("");
                    mStampAndSendButton.setImageDrawable(ContextCompat.getDrawable(context, mMessageEditText.hasFocus() ? R.drawable.selector_send_button : R.drawable.talk_input_stamp_default));
                    v.setEnabled(!mMessageEditText.hasFocus());
                }
            }
        });

        mRichKeyboard = (RichKeyboard) findViewById(R.id.rich_keyboard);
        mRichKeyboard.hideTwitter();
        mRichKeyboard.hideVideo();
        mRichKeyboard.hideHashTagButton();
        // Must run after mMessageEditText is looked up, since the rich keyboard is handed that
        // field.
        mRichKeyboard.setRichKeyboardEditText(mMessageEditText);
    }

    /**
     * Heights are read immediately, so if this is called before layout both start at 0; the first
     * real layout then shows a taller root, a negative difference, and no scroll.
     */
    public void setupWithRecyclerView(final View parent, final RecyclerView recycler) {
        // 初期値設定
        mRootViewPreviousHeight = parent.getHeight();
        mKeyboadPreviousHeight = getHeight();

        ViewTreeObserver vto = parent.getViewTreeObserver();
        if (vto == null || !vto.isAlive()) {
            return;
        }
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int rootCurrentHeight = parent.getHeight();
                int keyboadCurrentHeight = getHeight();

                // With a null recycler every pass returns here, so the stored heights are never
                // updated.
                if (recycler == null) {
                    return;
                }

                // Root shrinking means space was taken from the list, e.g. 1800 to 1100 scrolls
                // the list by 700; a growing root gives a negative difference and no scroll.
                if (mRootViewPreviousHeight != rootCurrentHeight) {
                    // キーボードが開いた場合の処理
                    int differenceHeight = mRootViewPreviousHeight - rootCurrentHeight;
                    if (differenceHeight > 0) {
                        recycler.scrollBy(0, differenceHeight);
                    }
                } else if (keyboadCurrentHeight != mKeyboadPreviousHeight) {
                    // キーボード部分の高さが変わった場合
                    int differenceHeight = mKeyboadPreviousHeight - keyboadCurrentHeight;
                    recycler.scrollBy(0, Math.abs(differenceHeight));
                }

                mRootViewPreviousHeight = rootCurrentHeight;
                mKeyboadPreviousHeight = keyboadCurrentHeight;
            }
        });
    }

    /**
     * Does nothing for an empty name or a disabled field, so the hint set by disableKeyboard is
     * not replaced.
     */
    public void setUserName(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        if (mMessageEditText == null || !mMessageEditText.isEnabled()) {
            return;
        }
        mMessageEditText.setHint(getContext().getString(R.string.message_to) + userName);
    }

    /**
     * Puts the bar back to its resting state: enabled stamp icon, visible media button, no focus,
     * rich panel closed.
     */
    public void close() {
        mIsOpen = false;
        mStampAndSendButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.talk_input_stamp_default));
        mStampAndSendButton.setEnabled(true);
        mMediaButton.setVisibility(VISIBLE);
        mMessageEditText.clearFocus();
        mRichKeyboard.close();
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public void setAction(IRichKeyboardAction listener) {
        mRichKeyboard.setRichKeyboardAction(listener);
    }

    /**
     * Disables all three inputs and shows a replacement hint; nothing re-enables them.
     */
    public void disableKeyboard() {
        mStampAndSendButton.setEnabled(false);
        mMediaButton.setEnabled(false);
        mMessageEditText.setHint(getContext().getString(R.string.disable_dm));
        mMessageEditText.setEnabled(false);
        mRichKeyboard.close();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with onDetachedFromWindow, so the @Subscribe methods receive
        // events only while the view is attached.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        BusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Receives the events posted by EmojiAdapter and ignores them unless ViewUtil.isViewShown
     * reports this view as shown.
     */
    @Subscribe
    public void onClickEmoji(ClickEmojiEvent event) {
        if (!ViewUtil.isViewShown(this) || mMessageEditText == null) {
            return;
        }
        SpannableUtil.handleClickEmojiEvent(event, mMessageEditText);
    }

    @Subscribe
    public void onClickEmoticon(ClickEmoticonEvent event) {
        if (!ViewUtil.isViewShown(this) || mMessageEditText == null) {
            return;
        }
        SpannableUtil.handleClickEmoticonEvent(event, mMessageEditText);
    }

    /**
     * Empty text returns without writing, so an earlier draft stored for the same user stays in
     * place.
     */
    public void storeMessage(String userId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(mMessageEditText.getText().toString())) {
            return;
        }
        getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(STORE_KEY + userId, mMessageEditText.getText().toString()).apply();
    }

    /**
     * A missing key and a cleared draft both read as "", which the isEmpty check treats as nothing
     * to restore.
     */
    public void restoreMessage(String userId) {
        if (TextUtils.isEmpty(userId) || mMessageEditText == null) {
            return;
        }
        SharedPreferences pref = getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String storedMessage = pref.getString(STORE_KEY + userId, "");
        if (TextUtils.isEmpty(storedMessage)) {
            return;
        }
        mMessageEditText.setText(storedMessage);
        mMediaButton.setVisibility(VISIBLE);
        // The draft is cleared by writing "" rather than removing the key, so it is restored at
        // most once.
        pref.edit().putString(STORE_KEY + userId, "").apply();
    }
}
