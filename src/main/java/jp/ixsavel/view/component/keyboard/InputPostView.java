/*
 * A comment composer made of an edit box, submit, stamp and palette buttons, an optional reply
 * preview, and a RichKeyboard panel bound to the same edit box. Text changes set the submit button
 * state and drive the hash tag suggestion list by reporting the tag fragment under the cursor to
 * the InputPostViewAction. The view registers on the event bus when built and pads a host content
 * view by its own height on every layout; onDestroy undoes both and has to be called by the owner.
 * Emoji, emoticon, stamp and keyboard-status events are acted on only while the view is shown.
 * Keyboard-status events switch between an expanded state (four lines, submit shown) and a
 * collapsed one.
 */
package jp.ixsavel.view.component.keyboard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.io.InputStream;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.helpers.StampHelper;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.event.ClickEmojiEvent;
import jp.ixsavel.reset.model.event.ClickEmoticonEvent;
import jp.ixsavel.reset.model.event.ClickStampEvent;
import jp.ixsavel.reset.model.event.RickKeyboardStatusEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.text.style.PhotoSpan;
import jp.ixsavel.utils.EditTextUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.component.RoundedDrawable;

public class InputPostView extends FrameLayout {

    /**
     * Host view whose bottom padding is kept equal to this view's height; it is cleared in
     * onDestroy.
     */
    private View mContentView;
    private InputPostViewListener mListener;
    private InputPostViewAction mInputPostViewAction;
    /**
     * Kept in a field so onDestroy can remove the same instance it added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    private CustomEditText mInputEditText;
    private ImageButton mSubmitButton;
    private ImageButton mInputViewStampButton;
    private ImageButton mPalletButton;
    private RichKeyboard mRichKeyboard;

    private View mCommentInfoLayout;
    private SimpleDraweeView mCommentUserThumbnail;
    private ImageView mOfficialMark;
    private TextView mCommentUserName;
    private TextView mCommentText;
    private ImageButton mCommentCloseButton;

    public interface InputPostViewListener {
        void onGlobalLayoutChanged(int height);
        void onKeyboardStateChanged(boolean isOpen);
    }

    public InputPostView(Context context) {
        this(context, null);
    }

    public InputPostView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputPostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor nothing is inflated or registered, and every field stays null.
        if (isInEditMode()) return;

        View view = LayoutInflater.from(context)
                .inflate(R.layout.view_input_post, this, false);
        addView(view);

        initializeField(context);
        // Paired with unregister in onDestroy; the @Subscribe methods below receive the events.
        BusProvider.getInstance().register(InputPostView.this);
    }

    private void initializeField(Context context) {
        mInputEditText = (CustomEditText) findViewById(R.id.input_edit_text);
        mSubmitButton = (ImageButton) findViewById(R.id.input_submit_button);
        mInputViewStampButton = (ImageButton) findViewById(R.id.input_view_stamp_button);
        mPalletButton = (ImageButton) findViewById(R.id.input_view_pallet_button);

        mCommentInfoLayout = findViewById(R.id.comment_info_layout);
        mCommentUserThumbnail = (SimpleDraweeView) findViewById(R.id.comment_user_thumbnail);
        mOfficialMark = (ImageView) findViewById(R.id.official_mark);
        mCommentUserName = (TextView) findViewById(R.id.comment_user_name);
        mCommentText = (TextView) findViewById(R.id.comment_text);
        mCommentCloseButton = (ImageButton) findViewById(R.id.comment_close_button);
        mRichKeyboard = (RichKeyboard) findViewById(R.id.rich_keyboard);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(getResources().getDimension(R.dimen.dp4));
        shape.setColor(ContextCompat.getColor(context, R.color.background_gray));
        mCommentInfoLayout.setBackground(shape);
        mRichKeyboard.showTwitter();

        // Gives the keyboard panel the edit box it inserts into.
        mRichKeyboard.setRichKeyboardEditText(mInputEditText);

        mInputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the editor and hides any tag suggestions.
                if (!hasFocus) {
                    closeEditor();
                    mRichKeyboard.hideHashTagList();
                }
            }
        });

        mInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
                // While the list is hidden, inserting exactly "#" anywhere reports an empty
                // keyword, which opens suggestions; e.g. typing "#" after "hi " gives start 3,
                // count 1, subSequence "#".
                if (!mRichKeyboard.isVisibleHashTagList()
                        && s.length() >= 1
                        && count > 0
                        && s.subSequence(start, start + count).toString().equals("#")){
                    mInputPostViewAction.onHashTagTextChanged("");
                    return;
                }

                // Everything below runs only while suggestions are showing.
                if (!mRichKeyboard.isVisibleHashTagList()){
                    return;
                }

                // テキストを削除されて無くなった場合は、ハッシュタグセレクター非表示
                if(start == 0 && s.length() == 0){
                    mRichKeyboard.hideHashTagList();
                    return;
                }

                // An edit at position 0 has no text before it that could hold a "#", so it leaves
                // the list as it is.
                if(start == 0){
                    return;
                }

                String allText = String.valueOf(s);
                String startText = String.valueOf(s.subSequence(0, start));

                // 開始位置から直前の#位置を取得
                int indexOf = -1;
                // A "#" at index 0 is matched too, so a tag that starts at the first character is
                // found.
                if (startText.lastIndexOf("#") >= 0) {
                    indexOf = startText.lastIndexOf("#");
                }

                if(indexOf < 0){
                    mRichKeyboard.hideHashTagList();
                    return;
                }

                // The tag runs from that "#" to the end of the inserted text; e.g. typing "c" into
                // "hi #ab" gives s "hi #abc", start 6, count 1, indexOf 3, updatedTag "#abc",
                // keyword "abc". A deletion has count 0, so the tag ends at the cursor.
                String updatedTag = allText.substring(indexOf, start + count);

                // タグが入力されたら、キーワードを通知
                if (updatedTag.startsWith("#") && updatedTag.length() >= 1) {
                    String tag = updatedTag.subSequence(1, updatedTag.length()).toString();
                    mInputPostViewAction.onHashTagTextChanged(tag);
                }

                // テキストが消えて、# の前までカーソルが戻った場合は、ハッシュタグ非表示
                if(
                        s.length() == 0
                                || updatedTag.length() == 0
                                || !updatedTag.startsWith("#")
                        ){
                    mRichKeyboard.hideHashTagList();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only when the trimmed text is non-empty; any change also
                // forces submit visible and hides the stamp button.
                String text = s.toString().trim();
                mSubmitButton.setEnabled(text.length() != 0);
                if (mSubmitButton.getVisibility() != View.VISIBLE) {
                    mSubmitButton.setVisibility(View.VISIBLE);
                }
                if (mInputViewStampButton.getVisibility() != View.GONE) {
                    mInputViewStampButton.setVisibility(View.GONE);
                }
            }
        });

        mSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable editable = mInputEditText.getText();

                if (editable == null || editable.length() == 0) {
                    return;
                }

                // Sending without an action set fails loudly instead of dropping the text.
                if (mInputPostViewAction == null) {
                    throw new IllegalStateException("no view action");
                }

                // The copy keeps the text and its spans, so the action receives content that
                // survives the field being cleared on the next lines.
                Editable content = Editable.Factory.getInstance().newEditable(editable);
                mInputEditText.getText().clear();
                mInputEditText.getText().clearSpans();
                mInputEditText.setText("");
                mInputPostViewAction.tapSendButton(content);
                mRichKeyboard.hideHashTagList();
            }
        });

        mPalletButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                openInputEditText();
                mRichKeyboard.openMedia();
            }
        });

        mInputViewStampButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                openInputEditText();
                mRichKeyboard.openStamp();
            }
        });

        ViewTreeObserver viewTreeObserver = getViewTreeObserver();

        // The layout listener is created once and added only while the observer is alive.
        if (viewTreeObserver.isAlive()) {
            if (mOnGlobalLayoutListener == null) {
                mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        int height = getHeight();

                        if (mContentView != null) {
                            // Padding is set only when the height changed, so layout passes with
                            // the same height make no padding call; left, top and right padding
                            // are reset to 0.
                            if (mContentView.getPaddingBottom() != height) {
                                mContentView.setPadding(0, 0, 0, height);
                            }
                        }

                        if (mListener != null) {
                            mListener.onGlobalLayoutChanged(height);
                        }
                    }
                };
            }

            viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    /**
     * Expanded state: palette and stamp hidden, submit shown and enabled only when there is text,
     * box at least four lines tall.
     */
    private void openInputEditText() {
        mPalletButton.setVisibility(GONE);
        mInputViewStampButton.setVisibility(GONE);
        mSubmitButton.setVisibility(VISIBLE);
        mSubmitButton.setEnabled(mInputEditText.getText().length() > 0);
        mInputEditText.setMinLines(4);
    }

    /**
     * Collapsed state: the stamp button shows only when the box is empty, and submit is then
     * INVISIBLE so it keeps its space; with text, submit shows and the stamp button is gone.
     */
    private void closeInputEditText() {
        if (mPalletButton.getVisibility() != View.VISIBLE) {
            mPalletButton.setVisibility(View.VISIBLE);
        }

        if (mInputEditText.getMinLines() > 1) {
            mInputEditText.setMinLines(1);
        }

        mInputViewStampButton.setVisibility(mInputEditText.getText().length() == 0 ? VISIBLE : GONE);
        mSubmitButton.setVisibility(mInputViewStampButton.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    public EditText getEditText() {
        return mInputEditText;
    }

    /**
     * 指定された角度分画像を回転
     *
     * @param bitmap 元画像
     * @param exifRotation 角度
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int exifRotation) {
        // The angle is reduced modulo 360, so 450 rotates by 90 and 360 returns the input bitmap
        // unchanged.
        int deg = exifRotation % 360;
        if (deg == 0) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Rotating about the center with createBitmap yields a new bitmap sized to the rotated
        // bounds; e.g. 300x200 at 90 degrees becomes 200x300.
        matrix.setRotate(deg, width / 2f, height / 2f);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return bitmap;
    }

    /**
     * 入力テキストに画像を挿入
     * @param uri selected image uri.
     */
    public void insertPhotoInInputEdit(@NonNull Uri uri, Uri thumbnailUri) {
        RoundedDrawable drawable;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size 4 decodes at a quarter of each dimension; e.g. 4000x3000 becomes 1000x750.
        options.inSampleSize = 4;
        try {
            InputStream is = getContext().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

            // Bitmapを入力テキストに挿入する
            SpannableStringBuilder ssb = (SpannableStringBuilder) mInputEditText.getText();

            // rotate bitmap.
            Cursor mediaCursor = MediaStore.Images.Media.query(getContext().getContentResolver(), uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION });
            int orientation = 0;
            if (mediaCursor != null) {
                // An empty cursor leaves the orientation at 0.
                if (mediaCursor.moveToFirst()) {
                    orientation = mediaCursor.getInt(0);
                }
                mediaCursor.close();
            }

            Bitmap rotated = bitmap;
            if (orientation != 0) {
                rotated = rotateBitmap(bitmap, orientation);
            }

            drawable = new RoundedDrawable(rotated);
            drawable.setCornerRadius(6);
            int height = getContext().getResources().getDimensionPixelSize(R.dimen.dp44);

            // Width keeps the rotated bitmap's aspect at 44dp height.
            int width = (int) (rotated.getWidth() * height * 1.0f / rotated.getHeight());

            // A very tall bitmap can round to width 0, so a 34dp width is used instead.
            if (width <= 0) {
                width = getContext().getResources().getDimensionPixelSize(R.dimen.dp34);
            }

            drawable.setBounds(0, 0, width, height);
            PhotoSpan photoSpan = new PhotoSpan(uri, drawable, thumbnailUri);

            // Only one photo is kept: the range of the first existing PhotoSpan is deleted before
            // the new one is added.
            PhotoSpan[] spans = ssb.getSpans(0, ssb.length(), PhotoSpan.class);
            if (spans.length != 0) {
                ssb.delete(ssb.getSpanStart(spans[0]), ssb.getSpanEnd(spans[0]));
            }

            // The identifier plus a newline goes at index 0 and the span covers exactly that text,
            // so the photo always leads the message on its own line.
            String text = EditTextUtil.getPhotoIdentifier(uri) + "\n";
            ssb.insert(0, text);
            ssb.setSpan(photoSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            // Any failure in decoding, querying or casting is only logged; if it comes before
            // setSpan, no photo span is added.
            e.printStackTrace();
        }
    }

    public void openEditor() {
        // A minimum of one line marks the collapsed state, so expanding happens only from there.
        if (mInputEditText.getMinLines() == 1) {
            openInputEditText();
        }

        mRichKeyboard.open();
        mInputEditText.requestFocus();
    }

    public void openEditorWithMediaPallet() {
        if (mInputEditText.getMinLines() == 1) {
            openInputEditText();
        }

        mRichKeyboard.open();
        mRichKeyboard.openMedia();
        mInputEditText.requestFocus();
    }

    public void closeEditor() {
        mRichKeyboard.close();
        closeInputEditText();
    }

    /**
     * 入力ボックの制御群をセット
     *
     * @param inputPostViewAction view action.
     */
    public void setInputPostViewAction(@Nullable InputPostViewAction inputPostViewAction) {
        // The same action is handed to the keyboard; null is accepted, but submit then throws.
        mInputPostViewAction = inputPostViewAction;
        mRichKeyboard.setRichKeyboardAction(mInputPostViewAction);
    }

    public void setMediaButtonEnable(boolean enable) {
        mRichKeyboard.setMediaButtonEnable(enable);
    }

    public void removeThumbnail() {
        SpannableUtil.simulateDeleteKey(mInputEditText);
    }

    public void setContentView(@NonNull View view) {
        mContentView = view;
    }

    public void setCommentInfo(@Nullable CommentInfo commentInfo) {
        // A null comment hides the reply preview entirely.
        if (commentInfo == null) {
            mCommentInfoLayout.setVisibility(View.GONE);
            return;
        }

        mCommentInfoLayout.setVisibility(View.VISIBLE);
        // The thumbnail is only set for a non-empty value, so an empty one leaves the image
        // already shown.
        if (!TextUtils.isEmpty(commentInfo.userThumbnail)) {
            mCommentUserThumbnail.setImageURI(Uri.parse(commentInfo.userThumbnail));
        }
        mCommentUserName.setText(commentInfo.userName);
        mOfficialMark.setVisibility(commentInfo.isOfficial() ? View.VISIBLE : View.GONE);
        mCommentText.setText(commentInfo.commentText);
    }

    public void setCommentCloseButton(@Nullable OnClickListener listener) {
        mCommentCloseButton.setOnClickListener(listener);
    }

    public void setOnKeyboardStateListener(InputPostViewListener listener) {
        this.mListener = listener;
    }

    public void setMessage(String message) {
        if (message == null) return;
        mInputEditText.setHint(message);
    }

    public void setTwitterButtonSelected(boolean isSelected) {
        mRichKeyboard.setTwitterSwitchSelected(isSelected);
    }

    /**
     * Clears the host references, removes the layout listener, saves stamp history and leaves the
     * bus; the owner must call it for the view to be unregistered.
     */
    public void onDestroy() {
        mListener = null;
        mContentView = null;

        if (mOnGlobalLayoutListener != null) {
            ViewTreeObserver viewTreeObserver = getViewTreeObserver();
            viewTreeObserver.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            mOnGlobalLayoutListener = null;
        }

        StampHelper.saveStampHistory(getContext());

        BusProvider.getInstance().unregister(this);
    }

    public void setHashTagList(List<String> tagList){
        // The list is made visible before its contents are set.
        mRichKeyboard.showHashTagList();
        mRichKeyboard.setHashTagList(tagList);
    }

    @Subscribe
    public void onClickEmoji(ClickEmojiEvent event) {

        // Every registered instance gets bus events, so only a shown view acts on them.
        if (!ViewUtil.isViewShown(InputPostView.this)) return;

        SpannableUtil.handleClickEmojiEvent(event, mInputEditText);
    }

    @Subscribe
    public void onClickEmoticon(ClickEmoticonEvent event) {

        if (!ViewUtil.isViewShown(InputPostView.this)) return;

        SpannableUtil.handleClickEmoticonEvent(event, mInputEditText);
    }

    @Subscribe
    public void onClickStamp(ClickStampEvent event) {

        if (!ViewUtil.isViewShown(InputPostView.this)) return;

        // A stamp is sent straight to tapStampButton as its own content and is not inserted into
        // the edit box.
        Editable content = SpannableUtil.handleClickEmoticonEvent(event);

        if (mInputPostViewAction != null && content != null) {
            mInputPostViewAction.tapStampButton(content);
        }
    }

    @Subscribe
    public void onKeyboardStatusChanged(RickKeyboardStatusEvent event) {

        // Status events from other keyboards are ignored; the check compares instance identity.
        if (mRichKeyboard != event.richKeyboard) {
            return;
        }

        if (!ViewUtil.isViewShown(InputPostView.this)) return;

        if (event.shown) {
            openInputEditText();
        } else {
            closeInputEditText();
        }
        // The listener hears about every status change that passes both checks, after the edit box
        // state has been switched.
        if(mListener != null){
            mListener.onKeyboardStateChanged(event.shown);
        }
    }
}
