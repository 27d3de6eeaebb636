/*
 * Edit field that forces the caret past inline photo spans, replaces system paste with an append
 * through EditTextUtil, and sends backspaces to SpannableUtil.simulateDeleteKey. Its selection
 * hooks read the text as a SpannableStringBuilder, and the nested input connection wraps the one
 * created by AppCompatEditText.
 */
package jp.ixsavel.view.component.keyboard;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import jp.ixsavel.text.style.PhotoSpan;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.EditTextUtil;
import jp.ixsavel.utils.SpannableUtil;

/**
 * EditText that keeps the caret behind photo spans and routes deletion through SpannableUtil.
 */
public class CustomEditText extends AppCompatEditText {
    public CustomEditText(Context context) {
        super(context);
        setupInputType();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupInputType();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupInputType();
    }

    /**
     * XOR flips the no-suggestions flag on Android 6 and above: cleared if the attributes set it,
     * set if they did not.
     */
    private void setupInputType() {
        if (CommonUtils.isAndroid6Above()) {
            setInputType(getInputType() ^ InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id != android.R.id.paste) {
            return super.onTextContextMenuItem(id);
        }

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
            CharSequence content = clipboard.getPrimaryClip().getItemAt(0).getText();
            if (content != null) {
                EditTextUtil.appendTextToEditText(CustomEditText.this, content.toString());
            }
        }
        return true;
    }


    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        SpannableStringBuilder sb = (SpannableStringBuilder) getText();
        PhotoSpan[] photoSpans = sb.getSpans(0, sb.length(), PhotoSpan.class);
        if (photoSpans.length == 0) {
            return;
        }
        if (Math.min(selStart, selEnd) == 0) {
            setSelection(1);
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    public void onBeginBatchEdit() {
        int caretPos = getSelectionStart();
        SpannableStringBuilder sb = (SpannableStringBuilder) getText();
        PhotoSpan[] photoSpans = sb.getSpans(0, sb.length(), PhotoSpan.class);
        if (photoSpans.length != 0) {
            int lastPhotoSpanEnd = sb.getSpanEnd(photoSpans[photoSpans.length - 1]);
            if (lastPhotoSpanEnd >= caretPos) {
                setSelection(lastPhotoSpanEnd);
                return;
            }
        }
        super.onBeginBatchEdit();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The connection from super is wrapped with mutable true so key events and deletions pass
        // through NggInputConnection first.
        return new NggInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    /**
     * Input connection that routes delete key presses to SpannableUtil.simulateDeleteKey.
     */
    private class NggInputConnection extends InputConnectionWrapper {
        public NggInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                SpannableUtil.simulateDeleteKey(CustomEditText.this);
                return true;
            } else {
                return super.sendKeyEvent(event);
            }
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A single backspace is sent as delete key events.
            if (beforeLength == 1 && afterLength == 0) {
                // The down event reaches simulateDeleteKey and returns true, so the up event is
                // always forwarded to the wrapped connection.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
