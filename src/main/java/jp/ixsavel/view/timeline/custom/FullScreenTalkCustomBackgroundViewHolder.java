/*
 * Renders a static preview of the talk timeline on the full-screen background customization
 * screen: an unread badge plus one sample text post and one sample stamp post over the chosen
 * background. bindMaskView runs the superclass binding and then setPreviewPost, which positions
 * the preview against the activity's full-screen view and builds a TalkUiSetting from the
 * activity's current colour and the bound background. It then fills both sample posts. The two
 * post builders share the mUserName…mReTalkButton fields, so each looks up its own post's views
 * and calls setTalkUiSetting before the next one overwrites them. A ColorSelectionEvent received
 * through Otto recolours only the unread badge.
 */
package jp.ixsavel.view.timeline.custom;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.Background;
import jp.ixsavel.data.model.Color;
import jp.ixsavel.data.model.CustomBackground;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.reset.model.event.ColorSelectionEvent;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.talk.custom.TalkCustomSettingActivity;

/**
 * Full-screen view to show when customizing background image
 */

public class FullScreenTalkCustomBackgroundViewHolder extends TalkCustomBackgroundViewHolder {
    /**
     * Container of both sample posts; the text and stamp post views are looked up inside it, not
     * in the whole item.
     */
    private final View mPostsView;
    private final View mTextPostView;
    private final View mStampPostView;
    private final TextView mUnreadTextView;
    private final View mUnreadLayout;

    /**
     * References to the header and action views of whichever sample post was filled last.
     * setTextPost and setStampPost each reassign them, and setTalkUiSetting colours whatever they
     * point at when it runs.
     */
    private TextView mUserName;
    private TextView mUpdateTime;
    private ImageView mDetailButton;
    private TextView mClapButton;
    private TextView mCommentButton;
    private TextView mReTalkButton;

    public FullScreenTalkCustomBackgroundViewHolder(View view) {
        super(view);
        mPostsView = view.findViewById(R.id.item_post);
        mPostsView.setVisibility(View.VISIBLE);
        mTextPostView = mPostsView.findViewById(R.id.post_text_view);
        mStampPostView = mPostsView.findViewById(R.id.post_stamp_view);
        mUnreadLayout = view.findViewById(R.id.unread_layout);
        mUnreadLayout.setVisibility(View.VISIBLE);
        mUnreadTextView = (TextView) view.findViewById(R.id.unread_text);

        mCloseButton.setVisibility(View.GONE);
    }

    @Override
    public void bindMaskView(boolean shouldMoveViewsOnBottom) {
        super.bindMaskView(shouldMoveViewsOnBottom);
        setPreviewPost();
    }

    /**
     * These three lookups work only when the item view's context is the TalkCustomSettingActivity
     * itself. With any other context they return null: the badge keeps its colour, the user name
     * and thumbnail stay unset, and the margins are not adjusted.
     */
    private Color getCurrentTalkColor() {
        if (itemView.getContext() instanceof TalkCustomSettingActivity) {
            TalkCustomSettingActivity activity = (TalkCustomSettingActivity)itemView.getContext();
            return activity.getCurrentTalkColor();
        }
        return null;
    }

    private NGGUser getUser() {
        if (itemView.getContext() instanceof TalkCustomSettingActivity) {
            TalkCustomSettingActivity activity = (TalkCustomSettingActivity)itemView.getContext();
            return activity.getCurrentUser();
        }
        return null;
    }

    private View getParentView() {
        if (itemView.getContext() instanceof TalkCustomSettingActivity) {
            TalkCustomSettingActivity activity = (TalkCustomSettingActivity)itemView.getContext();
            return activity.getFullscreenView();
        }
        return null;
    }

    /**
     * Example on Android 5+: screen 1920, full-screen view 1600, status bar 72, toolbar 168 gives
     * bottomAreaHeight (1920-1600)/2 = 160 and topMargin 72+168-160 = 80. The posts then start at
     * 80 + dp44 (132px at 3x) = 212. Below 5 the status bar is also taken off the screen height:
     * (1920-72-1600)/2 = 124, so topMargin is 116.
     */
    private void setPreviewPost() {
        View fullscreenView = getParentView();
        if (fullscreenView != null && fullscreenView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            final int bottomAreaHeight;
            if (CommonUtils.isAndroid5Above()) {
                bottomAreaHeight = (ViewUtil.getScreenHeight() - fullscreenView.getHeight()) / 2;
            } else {
                bottomAreaHeight = (ViewUtil.getScreenHeight() - ViewUtil.getStatusBarHeight(itemView.getContext()) - fullscreenView.getHeight()) / 2;
            }
            final int topMargin = ViewUtil.getStatusBarHeight(itemView.getContext())
                    + mUnreadLayout.getContext().getResources().getDimensionPixelSize(R.dimen.toolbar_height)
                    - bottomAreaHeight;
            ViewUtil.setViewMargin(mUnreadLayout, 0, topMargin, 0, 0);
            ViewUtil.setViewMargin(mPostsView, 0, topMargin + mUnreadLayout.getContext().getResources().getDimensionPixelSize(R.dimen.dp44), 0, 0);
        }
        final TalkUiSetting ui = new TalkUiSetting();
        ui.color = getCurrentTalkColor();
        // instanceof is false for null, so a null mBackground falls through to NOT_APPLICABLE.
        // Only a Background object is copied into ui.background; CustomBackground and Uri set the
        // type alone.
        if (mBackground instanceof Background) {
            ui.backgroundType = TalkUiSetting.SERVICE_PUBLICATION_IMAGE;
            ui.background = (Background) mBackground;
        } else if (mBackground instanceof CustomBackground || mBackground instanceof Uri) {
            ui.backgroundType = TalkUiSetting.USER_CUSTOM_IMAGE;
        } else {
            ui.backgroundType = TalkUiSetting.NOT_APPLICABLE;
        }
        // Without a current colour the badge keeps its drawable's own colour.
        if (ui.color != null) {
            setUnread(ui.color.rgba.getColor());
        }

        NGGUser ngguser = getUser();
        // Text post first, stamp post second: when this returns, the shared view fields refer to
        // the stamp post.
        setTextPost(ui, ngguser);
        setStampPost(ui, ngguser);
    }

    /**
     * Unlike the text post, only the clap button gets the adjusted left padding here.
     */
    private void setStampPost(final TalkUiSetting ui, NGGUser ngguser) {
        mUserName = (TextView)mStampPostView.findViewById(R.id.post_user_name);
        mUpdateTime = (TextView)mStampPostView.findViewById(R.id.post_update_time);
        mDetailButton = (ImageView)mStampPostView.findViewById(R.id.post_detail_button);
        mClapButton = (TextView)mStampPostView.findViewById(R.id.post_clap_button);
        mCommentButton = (TextView)mStampPostView.findViewById(R.id.post_comment_button);
        mReTalkButton = (TextView)mStampPostView.findViewById(R.id.post_retalk_button);
        SimpleDraweeView thumbnail = (SimpleDraweeView) mStampPostView.findViewById(R.id.post_user_thumbnail);

        // A null user leaves the thumbnail and name as the layout provides them.
        if (ngguser != null) {
            thumbnail.setImageURI(ngguser.getThumbnail());
            mUserName.setText(ngguser.getName());
        }
        mStampPostView.findViewById(R.id.post_sending_state).setVisibility(View.GONE);
        SimpleDraweeView stamp = (SimpleDraweeView) mStampPostView.findViewById(R.id.post_stamp);
        // Fixed stamp image loaded by Fresco through its asset URI scheme from the app's assets.
        stamp.setImageURI("asset:///pack/0017/stamp/0017_011_01.png");

        setActionView(mClapButton);
        setTalkUiSetting(ui);
    }

    private void setTextPost(final TalkUiSetting ui, NGGUser ngguser) {
        mUserName = (TextView)mTextPostView.findViewById(R.id.post_user_name);
        mUpdateTime = (TextView)mTextPostView.findViewById(R.id.post_update_time);
        mDetailButton = (ImageView)mTextPostView.findViewById(R.id.post_detail_button);
        mClapButton = (TextView)mTextPostView.findViewById(R.id.post_clap_button);
        mCommentButton = (TextView)mTextPostView.findViewById(R.id.post_comment_button);
        mReTalkButton = (TextView)mTextPostView.findViewById(R.id.post_retalk_button);
        SimpleDraweeView thumbnail = (SimpleDraweeView) mTextPostView.findViewById(R.id.post_user_thumbnail);

        if (ngguser != null) {
            thumbnail.setImageURI(ngguser.getThumbnail());
            mUserName.setText(ngguser.getName());
        }
        mTextPostView.findViewById(R.id.post_sending_state).setVisibility(View.GONE);

        TextView textView = (TextView) mTextPostView.findViewById(R.id.post_text);
        textView.setText(textView.getContext().getString(R.string.talk_custom_sample_post_text));

        setActionView(mClapButton);
        setActionView(mReTalkButton);
        setActionView(mCommentButton);
        setTalkUiSetting(ui);
    }

    /**
     * Replaces only the left padding with dp11 and keeps top, right and bottom; a null button is
     * ignored.
     */
    private void setActionView(TextView textView) {
        if (textView == null) {
            return;
        }

        textView.setPadding(textView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp11), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
    }

    /**
     * Each theme colour slot (app1, app3, app4) is optional and applied independently; a null
     * setting or a null theme changes nothing. The header views mUserName, mUpdateTime and
     * mDetailButton are used without null checks, so each post layout must contain them.
     */
    public void setTalkUiSetting(TalkUiSetting talkUiSetting) {
        if (talkUiSetting == null) {
            return;
        }
        if (talkUiSetting.getTheme() != null) {
            if (talkUiSetting.getTheme().rgbaApp1 != null) {
                int app1Color = talkUiSetting.getTheme().rgbaApp1.getColor();
                mUserName.setTextColor(app1Color);
                mUpdateTime.setTextColor(app1Color);
                if (CommonUtils.isAndroid5Above()) {
                    // Both branches mutate() first so the colour does not leak into other users
                    // of the shared drawable state.
                    DrawableCompat.setTint(mDetailButton.getDrawable().mutate(), app1Color);
                } else {
                    // SRC_IN keeps the icon's alpha shape and replaces its colour; mutate() keeps
                    // the filter off other users of the same drawable state.
                    mDetailButton.getDrawable().mutate().setColorFilter(app1Color, PorterDuff.Mode.SRC_IN);
                }
            }
            if (talkUiSetting.getTheme().rgbaApp3 != null) {
                int app3Color = talkUiSetting.getTheme().rgbaApp3.getColor();
                if (mClapButton != null) {
                    ViewUtil.setTextViewDrawableColor(mClapButton, app3Color);
                    mClapButton.setTextColor(app3Color);
                }
                if (mCommentButton != null) {
                    ViewUtil.setTextViewDrawableColor(mCommentButton, app3Color);
                    mCommentButton.setTextColor(app3Color);
                }
                if (mReTalkButton != null) {
                    ViewUtil.setTextViewDrawableColor(mReTalkButton, app3Color);
                    mReTalkButton.setTextColor(app3Color);
                }
            }
            if (talkUiSetting.getTheme().rgbaApp4 != null) {
                int app4Color = talkUiSetting.getTheme().rgbaApp4.getColor();
                // A second value from the same app4 entry, taken with the 0.3f argument, used only
                // for the first state below Android 5.
                int app4Color30 = talkUiSetting.getTheme().rgbaApp4.getColor(0.3f);
                if (CommonUtils.isAndroid5Above()) {
                    if (mClapButton != null) {
                        ViewUtil.setBackgroundColor(mClapButton.getBackground(), app4Color);
                    }
                    if (mCommentButton != null) {
                        ViewUtil.setBackgroundColor(mCommentButton.getBackground(), app4Color);
                    }
                    if (mReTalkButton != null) {
                        ViewUtil.setBackgroundColor(mReTalkButton.getBackground(), app4Color);
                    }
                } else {
                    // Below Android 5 each button background must be a StateListDrawable: index 0
                    // gets the 0.3f value and index 1 the full app4 colour. Any other background
                    // is left untouched, whereas on 5+ the single colour is applied to whatever
                    // background exists.
                    if (mClapButton != null && mClapButton.getBackground() instanceof StateListDrawable) {
                        ViewUtil.setBackgroundColor((StateListDrawable) mClapButton.getBackground(), app4Color30, 0);
                        ViewUtil.setBackgroundColor((StateListDrawable) mClapButton.getBackground(), app4Color, 1);
                    }
                    if (mCommentButton != null && mCommentButton.getBackground() instanceof StateListDrawable) {
                        ViewUtil.setBackgroundColor((StateListDrawable) mCommentButton.getBackground(), app4Color30, 0);
                        ViewUtil.setBackgroundColor((StateListDrawable) mCommentButton.getBackground(), app4Color, 1);
                    }
                    if (mReTalkButton != null && mReTalkButton.getBackground() instanceof StateListDrawable) {
                        ViewUtil.setBackgroundColor((StateListDrawable) mReTalkButton.getBackground(), app4Color30, 0);
                        ViewUtil.setBackgroundColor((StateListDrawable) mReTalkButton.getBackground(), app4Color, 1);
                    }
                }
            }
        }

    }

    /**
     * Only a GradientDrawable background can be recoloured this way; any other drawable keeps its
     * look.
     */
    private void setUnread(int color) {
        Drawable background = mUnreadTextView.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable)background).setColor(color);
        }
    }

    /**
     * Otto calls this for each posted ColorSelectionEvent once this object is registered on a bus;
     * an event with a null colour is ignored.
     */
    @Subscribe
    public void handleColorSelection(ColorSelectionEvent event) {
        if (event.color != null) {
            setUnread(event.color.rgba.getColor());
        }
    }
}
