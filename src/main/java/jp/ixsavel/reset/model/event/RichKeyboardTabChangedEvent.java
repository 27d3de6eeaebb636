/*
 * Records which rich keyboard tab became active in five boolean flags, each set by a chained
 * setter and read by its matching getter. Every setter returns this, so a typical use is new
 * RichKeyboardTabChangedEvent().setStampTab(), after which only isStampTab() returns true.
 */
package jp.ixsavel.reset.model.event;

import android.support.annotation.NonNull;

/**
 * タブが切り替わったときのイベントです。
 *
 */
public class RichKeyboardTabChangedEvent {
    /**
     * All five flags start false and no method clears them, so chaining several setters leaves
     * several flags true.
     */
    private boolean mIsKeyboard;
    private boolean mIsMedia;
    private boolean mIsEmoji;
    private boolean mIsEmoticon;
    private boolean mIsStamp;

    @NonNull
    public RichKeyboardTabChangedEvent setKeyboard() {
        mIsKeyboard = true;
        return this;
    }

    public boolean isKeyboard() {
        return mIsKeyboard;
    }

    @NonNull
    public RichKeyboardTabChangedEvent setMediaTab() {
        mIsMedia = true;
        return this;
    }

    public boolean isMediaTab() {
        return mIsMedia;
    }

    @NonNull
    public RichKeyboardTabChangedEvent setEmojiTab() {
        mIsEmoji = true;
        return this;
    }

    public boolean isEmojiTab() {
        return mIsEmoji;
    }

    @NonNull
    public RichKeyboardTabChangedEvent setEmoticonTab() {
        mIsEmoticon = true;
        return this;
    }

    public boolean isEmoticonTab() {
        return mIsEmoticon;
    }

    @NonNull
    public RichKeyboardTabChangedEvent setStampTab() {
        mIsStamp = true;
        return this;
    }

    public boolean isStampTab() {
        return mIsStamp;
    }
}
