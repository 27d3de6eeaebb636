/*
 * Builds an input bar under a caller-supplied EditText that swaps between the soft keyboard and
 * in-place panels for stamps, emoji, emoticons and media, plus a hashtag list that edits the text
 * directly. A RichKeyboardHelper, created on attach, calls onKeyboardShown and onKeyboardClosed;
 * the measured keyboard height is kept and reused to size the panels, so a panel fills the space
 * the keyboard left. Panel state lives in the visibility of the layouts and the selected flags of
 * the buttons, which every open and close path resets together. State changes are broadcast on the
 * BusProvider bus, and media and Twitter taps go to an IRichKeyboardAction set by the caller.
 */
package jp.ixsavel.view.component.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.helpers.RichKeyboardHelper;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.reset.model.event.ClickHashTagButtonEvent;
import jp.ixsavel.reset.model.event.RichKeyboardTabChangedEvent;
import jp.ixsavel.reset.model.event.RickKeyboardStatusEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.ViewUtil;

public class RichKeyboard extends FrameLayout implements RichKeyboardHelper.OnKeyboardToggleListener, View.OnClickListener {

    private static final int EMOJI = 1;
    private static final int MEDIA = 2;
    private static final int EMOTICON = 3;

    /**
     * Last keyboard height reported by onKeyboardShown. It is static, so every instance shares it,
     * and it stays 0 until a keyboard has been seen once; handleKeyboardOpen and the panel sizers
     * skip their work while it is 0.
     */
    private static int mCurrentKeyboardHeight;
    /**
     * Stamp pack ids in pager order: page index n shows pack mPackIds.get(n). The same list feeds
     * both the pager adapter and the tab adapter, so the two stay index-aligned.
     */
    private final List<Integer> mPackIds =
            Arrays.asList(new Integer[]{-1, 23, 2, 17, 19, 22, 16, 18, 20, 21, 1, 3, 4,
                    9, 10, 11, 12, 13, 14, 15, 50});
    private FrameLayout mMediaPalletLayout;
    private LinearLayout mExtraPalletLayout;
    private LinearLayout mStampSelectLayout;
    private ImageButton mMediaButton;
    private ImageButton mTwitterButton;
    private ImageButton mEmojiButton;
    private ImageButton mEmoticonButton;
    private ImageButton mHashTagButton;
    private EditText mEditText;
    /**
     * True between onKeyboardShown and onKeyboardClosed. It decides whether closeRichKeyboard
     * hides at once or after a delay, and whether a close callback has anything to undo.
     */
    private boolean mKeyboardShown = false;
    /**
     * Set for 300 ms after a panel button tap. It drops repeat taps, and it stops the delayed
     * collapse in onKeyboardClosed, which runs after 200 ms and so still sees the flag when the
     * tap itself hid the keyboard.
     */
    private boolean mPalletSwitching = false;
    private RichKeyboardHelper mRichKeyboardHelper;
    private RecyclerView mEmojiList;
    private RecyclerView mEmoticonList;
    private ImageButton mStampButton;
    private ViewPager mStampPager;
    private TextView mTakePhotoButton;
    private TextView mPhotoSelectButton;
    private TextView mVideoSelectButton;
    private IRichKeyboardAction mRichKeyboardAction;
    private View mTabSelectLayout;
    private View mKeyboardView;
    private View mBottomLine;
    /**
     * Decor background colour read at construction. It is restored when the keyboard closes, after
     * onKeyboardShown has painted the window white; it is 0 when the context is not an Activity or
     * the background is not a ColorDrawable.
     */
    private int mWindowColor;
    private StampTabAdapter mStampTabAdapter;

    public RichKeyboard(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.view_rich_keyboard, this, false);
        // The layout is inflated without attaching and then added by hand, so its root becomes the
        // single child of this FrameLayout.
        addView(view);

        // Must run after addView, because every findViewById lookup in it searches the inflated
        // children.
        initializeField();
    }

    public RichKeyboard(final Context context) {
        this(context, null);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with onDetachedFromWindow, so keyboard callbacks only arrive while this view is
        // in a window.
        enableKeyboardObserver();
    }

    @Override
    public void onDetachedFromWindow() {
        disableKeyboardObserver();
        super.onDetachedFromWindow();
    }

    private void initializeField() {
        // Captured before any keyboard callback can set the window to white, so the value saved is
        // the original one.
        mWindowColor = getWindowColor();
        mStampSelectLayout = (LinearLayout) findViewById(R.id.stamp_select_layout);
        mExtraPalletLayout = (LinearLayout) findViewById(R.id.extra_pallet_layout);
        mEmojiButton = (ImageButton) findViewById(R.id.emoji_button);
        mEmojiButton.setOnClickListener(this);
        mHashTagButton = (ImageButton) findViewById(R.id.hash_tag_button);
        mHashTagButton.setOnClickListener(this);
        RecyclerView hashTagList = (RecyclerView) findViewById(R.id.hashtag_list);
        hashTagList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Tapping a suggested tag replaces the partial tag before the cursor, from its '#' up to
        // the cursor. Example: text "hi #ca" with the cursor at 6 gives hashPosition 3; the char
        // before it is ' ', so no extra space is added and [3,6) becomes the tag plus " ".
        hashTagList.setAdapter(new KeyboardHashTagAdapter(new KeyboardHashTagAdapter.OnItemClickListener() {
            @Override
            public void onClick(String hashTag) {
                SpannableStringBuilder sb = new SpannableStringBuilder(mEditText.getText());
                int startSelection = mEditText.getSelectionStart();
                if (startSelection < 0) {
                    startSelection = 0;
                }
                // Finds the last '#' before the cursor; lastIndexOf returns -1 when there is none,
                // and the tag is then inserted at the cursor.
                int hashPosition = sb.subSequence(0, startSelection).toString().lastIndexOf("#");
                if (hashPosition < 0) {
                    hashPosition = startSelection;
                }
                // The single character just before the '#'. At position 0 this range is empty, so
                // it never equals " " and a leading space gets added.
                CharSequence temp = sb.subSequence(hashPosition == 0 ? 0 : hashPosition - 1, hashPosition);
                String addStr;
                if (temp.toString().equals(" ")) {
                    addStr = "";
                } else {
                    addStr = " ";
                }
                // With the cursor at 0 there is no '#' to find, hashPosition falls back to 0, and
                // the text is inserted at the start as " " + tag + " ".
                sb.replace(startSelection == 0 ? 0 : hashPosition, startSelection, addStr + hashTag + " ");
                mEditText.setText(sb);
                // The new cursor position is just after the inserted text, counting the added
                // spaces from where the replacement starts; it is clamped to the text length so
                // setSelection gets a valid index.
                int move = (startSelection == 0 ? 0 : hashPosition) + addStr.length() + hashTag.length() + 1;
                mEditText.setSelection(move > mEditText.length() ? mEditText.length() : move);
                // Leaves the button gray, unselected and the list hidden, the same end state as
                // the deselect branch of onClick, but without opening the keyboard.
                int buttonColor = ContextCompat.getColor(getContext(), R.color.dark_gray);
                ViewUtil.setImageButtonDrawableColor(mHashTagButton, buttonColor);
                mHashTagButton.setSelected(false);
                BusProvider.getInstance().post(new ClickHashTagButtonEvent(mHashTagButton.isSelected()));
                findViewById(R.id.hashtag_list).setVisibility(GONE);
            }
        }));
        mMediaButton = (ImageButton) findViewById(R.id.photo_button);
        mMediaButton.setOnClickListener(this);
        mEmoticonButton = (ImageButton) findViewById(R.id.emoticon_button);
        mEmoticonButton.setOnClickListener(this);
        mStampButton = (ImageButton) findViewById(R.id.stamp_button);
        mStampButton.setOnClickListener(this);
        mStampPager = (ViewPager) findViewById(R.id.stamp_view_pager);
        mTwitterButton = (ImageButton) findViewById(R.id.twitter_button);
        mTwitterButton.setOnClickListener(this);
        mEmojiList = (RecyclerView) findViewById(R.id.emoji_list);
        mEmoticonList = (RecyclerView) findViewById(R.id.emoticon_list);
        mMediaPalletLayout = (FrameLayout) findViewById(R.id.media_pallet_layout);
        mTakePhotoButton = (TextView) findViewById(R.id.take_photo_button);
        mTakePhotoButton.setOnClickListener(this);
        mPhotoSelectButton = (TextView) findViewById(R.id.photo_select_button);
        mPhotoSelectButton.setOnClickListener(this);
        mVideoSelectButton = (TextView) findViewById(R.id.video_select_button);
        mVideoSelectButton.setOnClickListener(this);
        mTabSelectLayout = findViewById(R.id.tab_select_layout);
        mKeyboardView = findViewById(R.id.keyboard_view);
        mBottomLine = findViewById(R.id.bottom_line);
        initStampView();

        // Emoji are laid out seven per row and emoticons three per row.
        mEmojiList.setLayoutManager(new GridLayoutManager(getContext(), 7));
        mEmojiList.setAdapter(new EmojiAdapter(getContext()));

        mEmoticonList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mEmoticonList.setAdapter(new EmoticonAdapter(getContext()));
    }

    /**
     * Keeps the stamp pager and the horizontal tab strip in step. A tab tap moves the pager, and a
     * page change marks that page's pack in the tab adapter and scrolls the strip to it.
     */
    private void initStampView() {
        mStampPager.setAdapter(new StampPagerAdapter(mPackIds));
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.stamp_tab_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mStampTabAdapter = new StampTabAdapter(new StampTabAdapter.OnTabChangeListener() {
            @Override
            public void onTabChanged(int position) {
                mStampPager.setCurrentItem(position);
            }
        }, mPackIds);
        recyclerView.setAdapter(mStampTabAdapter);
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        mStampPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mStampTabAdapter.selectPack(mPackIds.get(position));
                recyclerView.smoothScrollToPosition(position);

                // 先頭ページ選択時はadapterを再設定する
                if (position == 0) {
                    // Setting the same adapter again makes the pager drop its current pages and
                    // build them anew from the adapter.
                    mStampPager.setAdapter(mStampPager.getAdapter());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mStampTabAdapter.selectPack(16);
        mStampPager.setCurrentItem(1);
    }

    /**
     * The helper is created only for an Activity context and only once, so later attach cycles
     * reuse it. With any other context it stays null and no keyboard callbacks are delivered.
     */
    private void enableKeyboardObserver() {
        if (getContext() instanceof Activity) {
            if (mRichKeyboardHelper == null) {
                mRichKeyboardHelper = new RichKeyboardHelper((Activity) getContext(), this);
            }

            // コンテンツの高さを画面の高さからステータスバーを引いた値以上にしておく
            View content = ((Activity) getContext()).findViewById(android.R.id.content);
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();

            // Example: a 1920 px screen with a 72 px status bar gives 1848. The content height is
            // only ever raised here, never lowered.
            int targetHeight = ViewUtil.getScreenHeight() - ViewUtil.getStatusBarHeight(getContext());
            if (layoutParams.height < targetHeight) {
                layoutParams.height = targetHeight;
                content.setLayoutParams(layoutParams);
            }
        }
        if (mRichKeyboardHelper != null) {
            mRichKeyboardHelper.enable();
        }
    }

    private void disableKeyboardObserver() {
        if (mRichKeyboardHelper != null) {
            mRichKeyboardHelper.disable();
        }
    }

    /**
     * Each tap restarts the window by posting a new runnable, but the first runnable to run clears
     * the flag, so overlapping taps do not lengthen it.
     */
    private void palletSwitchingTimer() {
        mPalletSwitching = true;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mPalletSwitching = false;
            }
        }, 300);
    }

    /**
     * The status event is posted only when a view actually became visible, so repeated opens do
     * not post duplicate "open" events. hideInputBar, by contrast, always posts.
     */
    private void openInputBar() {
        boolean changed = false;
        if (mTabSelectLayout.getVisibility() != VISIBLE) {
            mTabSelectLayout.setVisibility(VISIBLE);
            changed = true;
        }
        if (mBottomLine.getVisibility() != VISIBLE) {
            mBottomLine.setVisibility(VISIBLE);
            changed = true;
        }
        if (changed) {
            BusProvider.getInstance().post(new RickKeyboardStatusEvent(RichKeyboard.this, true));
        }
    }

    private void hideInputBar() {
        mTabSelectLayout.setVisibility(GONE);
        mStampButton.setSelected(false);
        mBottomLine.setVisibility(GONE);
        findViewById(R.id.hashtag_list).setVisibility(GONE);
        BusProvider.getInstance().post(new RickKeyboardStatusEvent(RichKeyboard.this, false));
    }

    /**
     * Puts the reserved keyboard area back before the IME appears, sized one pixel below the last
     * known height (800 gives 799). Any open panel is hidden and every panel button is deselected.
     */
    private void handleKeyboardOpen() {
        if (mCurrentKeyboardHeight != 0) {
            mKeyboardView.setVisibility(VISIBLE);
            ViewGroup.LayoutParams layoutParams = mKeyboardView.getLayoutParams();
            layoutParams.height = mCurrentKeyboardHeight - 1;
            mKeyboardView.setLayoutParams(layoutParams);
        }
        mExtraPalletLayout.setVisibility(GONE);
        mStampSelectLayout.setVisibility(GONE);
        mStampButton.setSelected(false);
        mMediaButton.setSelected(false);
        mEmoticonButton.setSelected(false);
        mEmojiButton.setSelected(false);
    }

    /**
     * The tab event is posted before the null guard, so listeners hear it even when there is
     * nothing to close.
     */
    private void closeRichKeyboard() {
        BusProvider.getInstance().post(new RichKeyboardTabChangedEvent());
        if (mStampSelectLayout == null || mExtraPalletLayout == null) {
            return;
        }
        if (mStampSelectLayout.getVisibility() == VISIBLE
                || mExtraPalletLayout.getVisibility() == VISIBLE
                || mKeyboardView.getVisibility() == VISIBLE) {
            // While the soft keyboard is up and this view is on screen, hiding waits 200 ms;
            // otherwise everything collapses at once. Both paths end in hideInputBar.
            if (mKeyboardShown && ViewUtil.isViewShown(RichKeyboard.this)) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mStampSelectLayout.setVisibility(GONE);
                        mExtraPalletLayout.setVisibility(GONE);
                        mKeyboardView.setVisibility(GONE);
                        hideInputBar();
                    }
                }, 200);
            } else {
                mStampSelectLayout.setVisibility(GONE);
                mExtraPalletLayout.setVisibility(GONE);
                mKeyboardView.setVisibility(GONE);
                hideInputBar();
            }
        }
    }

    private void openKeyboard() {
        // Posted before the guard below, so the keyboard-tab event is sent even when no usable
        // EditText is set.
        BusProvider.getInstance().post(new RichKeyboardTabChangedEvent().setKeyboard());
        if (mEditText == null || !mEditText.isEnabled()) {
            return;
        }
        handleKeyboardOpen();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested before showSoftInput, which only shows the IME for the view that has
        // focus.
        mEditText.requestFocus();
        inputMethodManager.showSoftInput(mEditText, 0);
    }

    private void closeKeyboard() {
        if (mEditText == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this view's window token, so any focused field in the window is affected.
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Shows the shared extra panel over the stamp panel, closes the hashtag list and the IME, then
     * picks one of the three child views. The background, selected flag and posted event all
     * follow the chosen id. An id other than EMOJI, MEDIA or EMOTICON matches no case, so the
     * child visibilities stay as they were.
     */
    private void openPallet(final int palletId) {
        if (mExtraPalletLayout.getVisibility() != VISIBLE) {
            mExtraPalletLayout.setVisibility(VISIBLE);
            mExtraPalletLayout.bringToFront();
            mStampSelectLayout.setVisibility(GONE);
            mStampButton.setSelected(false);
        }
        hideHashTagList();
        closeKeyboard();

        switch (palletId) {
            case EMOJI:
                mEmojiList.setVisibility(VISIBLE);
                mMediaPalletLayout.setVisibility(GONE);
                mEmoticonList.setVisibility(GONE);
                mEmojiButton.setBackgroundColor(Color.WHITE);
                mMediaButton.setBackgroundColor(Color.TRANSPARENT);
                mEmoticonButton.setBackgroundColor(Color.TRANSPARENT);

                mEmojiButton.setSelected(true);
                mMediaButton.setSelected(false);
                mEmoticonButton.setSelected(false);
                BusProvider.getInstance().post(new RichKeyboardTabChangedEvent().setEmojiTab());
                break;
            case MEDIA:
                mEmojiList.setVisibility(GONE);
                mMediaPalletLayout.setVisibility(VISIBLE);
                mEmoticonList.setVisibility(GONE);
                mEmojiButton.setBackgroundColor(Color.TRANSPARENT);
                mMediaButton.setBackgroundColor(Color.WHITE);
                mEmoticonButton.setBackgroundColor(Color.TRANSPARENT);

                mEmojiButton.setSelected(false);
                mMediaButton.setSelected(true);
                mEmoticonButton.setSelected(false);
                BusProvider.getInstance().post(new RichKeyboardTabChangedEvent().setMediaTab());
                break;
            case EMOTICON:
                mEmojiList.setVisibility(GONE);
                mMediaPalletLayout.setVisibility(GONE);
                mEmoticonList.setVisibility(VISIBLE);
                mEmojiButton.setBackgroundColor(Color.TRANSPARENT);
                mMediaButton.setBackgroundColor(Color.TRANSPARENT);
                mEmoticonButton.setBackgroundColor(Color.WHITE);

                mEmojiButton.setSelected(false);
                mMediaButton.setSelected(false);
                mEmoticonButton.setSelected(true);
                BusProvider.getInstance().post(new RichKeyboardTabChangedEvent().setEmoticonTab());
                break;
        }
        // Focus stays on the text field while the IME is hidden, so panel input still has a
        // target.
        if (mEditText != null) {
            mEditText.requestFocus();
        }
    }

    /**
     * Skips a height of 0, meaning no keyboard has been measured yet, and skips a height equal to
     * the current one to avoid a needless relayout.
     */
    private void setStampLayoutHeight(int keyboardHeight) {
        if (mStampSelectLayout == null || keyboardHeight == 0) {
            return;
        }
        if (keyboardHeight == mStampSelectLayout.getHeight()) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = mStampSelectLayout.getLayoutParams();
        layoutParams.height = keyboardHeight;
        mStampSelectLayout.setLayoutParams(layoutParams);
    }

    /**
     * The same rules as setStampLayoutHeight, applied to the emoji, emoticon and media panel
     * container.
     */
    private void setExtraPalletHeight(int keyboardHeight) {
        if (mExtraPalletLayout == null || keyboardHeight == 0) {
            return;
        }
        if (keyboardHeight == mExtraPalletLayout.getHeight()) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = mExtraPalletLayout.getLayoutParams();
        layoutParams.height = keyboardHeight;
        mExtraPalletLayout.setLayoutParams(layoutParams);
    }

    /**
     * ウィンドウの色を設定する。<br>
     * @param color 色
     */
    private void setWindowColor(int color) {
        // Does nothing unless the context is an Activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).getWindow().getDecorView().setBackgroundColor(color);
        }
    }

    /**
     * ウィンドウの色を取得する<br>
     * @return 色
     */
    private int getWindowColor() {
        int color = 0;
        if (getContext() instanceof Activity) {
            Drawable drawable = ((Activity) getContext()).getWindow().getDecorView().getBackground();

            if (drawable instanceof ColorDrawable) {
                color = ((ColorDrawable) drawable).getColor();
            }
        }
        return color;
    }

    /**
     * Toggles the stamp panel: the first call swaps the IME for the panel, and a call while the
     * panel is visible goes back to the keyboard. The input bar is opened first in both cases.
     */
    public void openStamp() {
        openInputBar();
        if (mStampSelectLayout.getVisibility() != VISIBLE) {
            closeKeyboard();
            mStampSelectLayout.setVisibility(VISIBLE);
            mStampSelectLayout.bringToFront();
            mExtraPalletLayout.setVisibility(GONE);
            mStampButton.setSelected(true);
            mEmoticonButton.setSelected(false);
            mMediaButton.setSelected(false);
            mEmojiButton.setSelected(false);
            BusProvider.getInstance().post(new RichKeyboardTabChangedEvent().setStampTab());
        } else {
            openKeyboard();
        }
        if (mEditText != null) {
            mEditText.requestFocus();
        }
    }

    public void openMedia() {
        openInputBar();
        openPallet(MEDIA);
    }

    public void openEmoji() {
        openInputBar();
        openPallet(EMOJI);
    }

    public void openEmoticon() {
        openInputBar();
        openPallet(EMOTICON);
    }

    public void open() {
        openInputBar();
        // Shows the bar before requesting the IME, so the bar is already visible when
        // onKeyboardShown arrives.
        openKeyboard();
    }

    public void close() {
        // The hashtag list is closed first, through its button, so its deselect event is posted
        // before the panels collapse.
        hideHashTagList();
        closeRichKeyboard();
        closeKeyboard();
    }

    /**
     * A null argument is ignored and the previous EditText is kept. The key listener replaces any
     * listener already on the field.
     */
    public void setRichKeyboardEditText(final EditText editText) {
        if (editText == null) {
            return;
        }
        mEditText = editText;
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, @NonNull KeyEvent event) {
                // Back is consumed only while a panel or the reserved keyboard area is visible, so
                // a first Back collapses the bar and a later one goes to the host.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mStampSelectLayout.getVisibility() == VISIBLE
                            || mExtraPalletLayout.getVisibility() == VISIBLE
                            || mKeyboardView.getVisibility() == View.VISIBLE) {
                        closeRichKeyboard();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    int cursorPos = mEditText.getSelectionStart();
                    // Left at position 0 and Right at the end of the text, or on empty text, are
                    // consumed so the event goes no further.
                    if (cursorPos == 0) {
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int cursorPos = mEditText.getSelectionEnd();
                    if (TextUtils.isEmpty(mEditText.getText()) || cursorPos == mEditText.getText().length()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void showMediaPallet() {
        mMediaButton.setVisibility(VISIBLE);
    }

    public void hideMediaPallet() {
        mMediaButton.setVisibility(GONE);
    }

    public void showEmoji() {
        mEmojiButton.setVisibility(VISIBLE);
    }

    public void hideEmoji() {
        mEmojiButton.setVisibility(GONE);
    }

    public void hideHashTagButton() {
        mHashTagButton.setVisibility(GONE);
    }

    /**
     * Goes through performClick, so the deselect branch of onClick runs. That branch returns
     * before logging, inserting text or opening the keyboard.
     */
    public void hideHashTagList() {
        if (mHashTagButton.isSelected()) {
            mHashTagButton.performClick();
        }
    }

    /**
     * Sets the selected state and colour directly, without posting a ClickHashTagButtonEvent the
     * way a tap does.
     */
    public void showHashTagList() {
        mHashTagButton.setSelected(true);
        ViewUtil.setImageButtonDrawableColor(mHashTagButton, ContextCompat.getColor(getContext(), R.color.red));
        findViewById(R.id.hashtag_list).setVisibility(VISIBLE);
    }

    public void showEmoticon() {
        mEmoticonButton.setVisibility(VISIBLE);
    }

    public void hideEmoticon() {
        mEmoticonButton.setVisibility(GONE);
    }

    public void showTwitter() {
        mTwitterButton.setVisibility(VISIBLE);
    }

    public void hideTwitter() {
        mTwitterButton.setVisibility(GONE);
    }

    public void showStamp() {
        mStampButton.setVisibility(VISIBLE);
    }

    public void hideStamp() {
        mStampButton.setVisibility(GONE);
    }

    public void hideVideo() {
        findViewById(R.id.video_select_container).setVisibility(GONE);
    }

    /**
     * The disable_view overlay and the pallet layout take the opposite state to the three media
     * buttons. Passing false shows the overlay and disables all three buttons.
     */
    public void setMediaButtonEnable(final boolean enable) {
        View disableView = findViewById(R.id.disable_view);
        disableView.setVisibility(enable ? GONE : VISIBLE);
        disableView.setEnabled(!enable);
        mMediaPalletLayout.setEnabled(!enable);
        mTakePhotoButton.setEnabled(enable);
        mPhotoSelectButton.setEnabled(enable);
        mVideoSelectButton.setEnabled(enable);
    }

    public void setTwitterSwitchSelected(final boolean isEnable) {
        if (mTwitterButton == null) {
            return;
        }
        mTwitterButton.setSelected(isEnable);
    }

    public void setRichKeyboardAction(@Nullable final IRichKeyboardAction richKeyboardAction) {
        this.mRichKeyboardAction = richKeyboardAction;
    }

    public boolean isVisibleHashTagList() {
        return findViewById(R.id.hashtag_list).getVisibility() == VISIBLE;
    }

    /**
     * The full branch runs only when the keyboard is newly shown or its height changed. It stores
     * the height, sizes the reserved area and both panels to match, hides any panel, clears the
     * button selections and opens the input bar. The window is set to white on every call.
     */
    @Override
    public void onKeyboardShown(int keyboardHeight) {
        if (!mKeyboardShown || keyboardHeight != mKeyboardView.getHeight()) {
            BusProvider.getInstance().post(new RichKeyboardTabChangedEvent().setKeyboard());
            mKeyboardView.setVisibility(VISIBLE);
            ViewGroup.LayoutParams layoutParams = mKeyboardView.getLayoutParams();
            layoutParams.height = keyboardHeight;
            mKeyboardView.setLayoutParams(layoutParams);
            mCurrentKeyboardHeight = keyboardHeight;
            setStampLayoutHeight(mCurrentKeyboardHeight);
            setExtraPalletHeight(mCurrentKeyboardHeight);
            mKeyboardShown = true;
            if (mStampSelectLayout.getVisibility() == VISIBLE
                    || mExtraPalletLayout.getVisibility() == VISIBLE) {
                mStampSelectLayout.setVisibility(GONE);
                mExtraPalletLayout.setVisibility(GONE);
            }
            mStampButton.setSelected(false);
            mMediaButton.setSelected(false);
            mEmoticonButton.setSelected(false);
            mEmojiButton.setSelected(false);
            openInputBar();
        }
        if (mKeyboardView.getVisibility() != VISIBLE) {
            mKeyboardView.setVisibility(VISIBLE);
        }
        setWindowColor(Color.WHITE);
    }

    /**
     * The immediate part clears the shown flag, restores the window colour and resizes the panels.
     * After 200 ms the reserved area takes the extra panel's height, and everything collapses
     * unless a panel switch is under way or a panel became visible in the meantime.
     */
    @Override
    public void onKeyboardClosed() {
        if (mKeyboardShown) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = mKeyboardView.getLayoutParams();
                    layoutParams.height = mExtraPalletLayout.getHeight();
                    mKeyboardView.setLayoutParams(layoutParams);
                    if (!mPalletSwitching && mStampSelectLayout.getVisibility() != VISIBLE
                            && mExtraPalletLayout.getVisibility() != VISIBLE) {
                        closeRichKeyboard();
                    }
                }
            }, 200);
            mKeyboardShown = false;
            setWindowColor(mWindowColor);
            setStampLayoutHeight(mCurrentKeyboardHeight);
            setExtraPalletHeight(mCurrentKeyboardHeight);
        }
    }

    @Override
    public void onClick(View v) {
        // Media and Twitter taps do nothing while no IRichKeyboardAction is set; for Twitter the
        // button's selected state does not flip either.
        if (v == mTwitterButton && mRichKeyboardAction != null) {
            mTwitterButton.setSelected(!mTwitterButton.isSelected());
            mRichKeyboardAction.tapTwitterButton(mTwitterButton.isSelected());
        } else if (v == mTakePhotoButton && mRichKeyboardAction != null) {
            mRichKeyboardAction.requestCamera();
        } else if (v == mPhotoSelectButton && mRichKeyboardAction != null) {
            mRichKeyboardAction.requestImageGallery();
        } else if (v == mVideoSelectButton && mRichKeyboardAction != null) {
            mRichKeyboardAction.requestVideoGallery();
        } else if (v == mEmojiButton && !mPalletSwitching) {
            palletSwitchingTimer();
            if (mExtraPalletLayout.getVisibility() == VISIBLE && mEmojiList.getVisibility() == VISIBLE) {
                openKeyboard();
            } else {
                openPallet(EMOJI);
            }
        } else if (v == mMediaButton && !mPalletSwitching) {
            palletSwitchingTimer();
            if (mExtraPalletLayout.getVisibility() == VISIBLE && mMediaPalletLayout.getVisibility() == VISIBLE) {
                openKeyboard();
            } else {
                openPallet(MEDIA);
            }
        } else if (v == mEmoticonButton && !mPalletSwitching) {
            palletSwitchingTimer();
            if (mExtraPalletLayout.getVisibility() == VISIBLE && mEmoticonList.getVisibility() == VISIBLE) {
                openKeyboard();
            } else {
                openPallet(EMOTICON);
            }
        } else if (v == mStampButton && !mPalletSwitching) {
            palletSwitchingTimer();
            openStamp();
        } else if (v == mHashTagButton) {
            int redColor = ContextCompat.getColor(getContext(), R.color.red);
            int grayColor = ContextCompat.getColor(getContext(), R.color.dark_gray);
            // The colour is picked from the state before the toggle: a selected button turns gray
            // and an unselected one turns red.
            ViewUtil.setImageButtonDrawableColor(mHashTagButton, mHashTagButton.isSelected() ? grayColor : redColor);
            if (mHashTagButton.isSelected()) {
                findViewById(R.id.hashtag_list).setVisibility(GONE);
                mHashTagButton.setSelected(false);
                BusProvider.getInstance().post(new ClickHashTagButtonEvent(mHashTagButton.isSelected()));
                return;
            } else {
                findViewById(R.id.hashtag_list).setVisibility(VISIBLE);
                mHashTagButton.setSelected(true);
                BusProvider.getInstance().post(new ClickHashTagButtonEvent(mHashTagButton.isSelected()));
            }
            // Only the selecting branch gets here. It inserts a '#' at the cursor and opens the
            // keyboard.
            AnswersLogManager.getInstance().tapKeyboardButton();
            int startSelection = mEditText.getSelectionStart();
            int textLength = mEditText.length();
            boolean atEnd = startSelection == textLength;
            SpannableStringBuilder sb = new SpannableStringBuilder(mEditText.getText());

            // Example: in "ab" with the cursor at 1, the char at 1 is 'b', so the tag becomes " #
            // "; the text becomes "a # b" and the cursor moves to 1 + 2 = 3, just after '#'. With
            // the cursor at 0 the text becomes "# ab" and the cursor moves to 1.
            String tag = startSelection == 0 ? "#" : " #";
            // Adds a trailing space when there is a non-space after the insertion point. This
            // checks the character at startSelection.
            if (startSelection < textLength && sb.charAt(startSelection) != ' ') {
                tag += " ";
            }
            sb.insert(atEnd ? sb.length() : startSelection, tag);

            mEditText.setText(sb);
            // At the end of the text the cursor goes to the new end, since the tag has no trailing
            // space there. Elsewhere it lands right after the '#', before any added space.
            int move = atEnd ? mEditText.getText().length() : startSelection + (tag.indexOf("#") + 1);
            mEditText.setSelection(move);
            openKeyboard();
        }
    }

    public void setHashTagList(final List<String> hashTags) {
        // An empty list leaves the adapter's current tags unchanged.
        if (hashTags.size() == 0) {
            return;
        }
        RecyclerView hashTagList = (RecyclerView) findViewById(R.id.hashtag_list);
        KeyboardHashTagAdapter adapter = (KeyboardHashTagAdapter) hashTagList.getAdapter();
        adapter.addList(hashTags);
    }
}
