/*
 * Binds one timeline post to a row's views and routes the row's taps to dialogs, activities or the
 * owner's PostCallbacks. The constructor looks up the shared child views and attaches listeners,
 * initPost fills in time, claps, sender, retalk and comment counts and send state from an NGGPost,
 * and setTalkUiSetting recolours the same views from a theme. For retalk posts, counts and click
 * targets mostly come from the root post rather than the post itself. mPost is set by initPost and
 * read by the listeners and state methods, so initPost must run before those are used. mClapCount
 * carries the shown clap count between setCount and clapCountUp.
 */
package jp.ixsavel.view.timeline;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.presenters.views.ReTalkView;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.PostDetailActivity;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.component.PostBackgroundLayout;
import jp.ixsavel.view.component.PostText.PostTextView;
import jp.ixsavel.view.component.dialog.PostMenuDialog;
import jp.ixsavel.view.component.dialog.ReTalkDialog;
import jp.ixsavel.view.component.fadefly.FadeFlyTextView;

/**
 * 投稿ビューホルダー
 */
public abstract class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Fixed at construction; it decides whether the retalk and comment buttons are looked up and
     * whether the bubble corner may change.
     */
    private PostViewType mViewType;             /* ビューのタイプ */

    public SimpleDraweeView mUserThumbnail;     /* ユーザーのサムネイル */
    public TextView mUserName;                  /* ユーザー名 */
    public View mPostContent;                   /* 投稿の内容 */
    public View mNewsLayout;                    /* ニュース部分のレイアウト */
    public TextView mUpdateTime;                /* 時間 */
    public TextView mReTalkButton;              /* リトークボタン */
    /**
     * Stays null until setTalkUiSetting is called with a value.
     */
    protected TalkUiSetting mTalkUiSetting;     /* トークのUI設定値 */
    public TextView mCommentButton;             /* コメントボタン */
    public TextView mClapButton;                /* 拍手ボタン */
    public ImageView mPostState;                /* 投稿状態 */
    /**
     * Receives delete, resend, like, navigation and detail actions for the bound post.
     */
    public PostCallbacks mCallbacks;

    /**
     * Set by initPost. The listeners read it when clicked, not when attached, so a recycled holder
     * acts on the post bound last.
     */
    private NGGPost mPost;
    /**
     * Last count shown on mClapButton; setCount stores it and clapCountUp increments it.
     */
    private int mClapCount;
    /**
     * Created on first use by animatePostState and reused on later binds.
     */
    private AnimatorSet mAnimatorSet;           /* アニメーション */
    /**
     * Reused by setPostTime on every bind instead of allocating a new Date.
     */
    private Date mDate = new Date();
    public PostViewHolder(View itemView, PostViewType type, PostCallbacks callbacks) {
        super(itemView);
        // A long press anywhere on the row goes to onLongClick.
        itemView.setOnLongClickListener(this);
        mViewType = type;
        mCallbacks = callbacks;
        mUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.post_user_thumbnail);
        mUpdateTime = (TextView) itemView.findViewById(R.id.post_update_time);
        mUserName = (TextView) itemView.findViewById(R.id.post_user_name);
        mPostContent = itemView.findViewById(R.id.post_content);
        if (mPostContent != null) {
            mPostContent.setOnClickListener(this);
            mPostContent.setOnLongClickListener(this);
            // Taps on the content's parent fall through onClick's branches to onClickPostView.
            if (mPostContent.getParent() instanceof View) {
                ((View) mPostContent.getParent()).setOnClickListener(this);
            }
        }
        mNewsLayout = itemView.findViewById(R.id.news_layout);
        // Runs after mNewsLayout is found, because it prefers the news layout's children over the
        // content's.
        setItemClickEvent();

        // For the excluded types the retalk and comment buttons stay null, so their setters and
        // the theme code skip them.
        if (enableReTalkOrCommentButton(getViewType())) {
            // リトークボタン
            mReTalkButton = (TextView) itemView.findViewById(R.id.post_retalk_button);

            // コメントボタン
            mCommentButton = (TextView) itemView.findViewById(R.id.post_comment_button);
        }
        // 拍手ボタン
        mClapButton = (TextView) itemView.findViewById(R.id.post_clap_button);
        // Send-state icon; tapping it opens the delete/resend menu in onClick.
        mPostState = (ImageView) itemView.findViewById(R.id.post_sending_state);
        if (mPostState != null) mPostState.setOnClickListener(this);
    }

    /**
     * リトークとコメントボタンが有効かチェック
     *
     * @param type    ビューのタイプ
     * @return 有効な場合true
     */
    public boolean enableReTalkOrCommentButton(PostViewType type) {
        // False for the nine listed types and true for all others, e.g. STAMP gives false and TEXT
        // gives true.
        return !(type == PostViewType.STAMP ||
                type == PostViewType.SYS_CLOSE_TALK ||
                type == PostViewType.SYS_CREATE_TALK ||
                type == PostViewType.SYS_START_TALK ||
                type == PostViewType.SYS_TALK_ADD_MEMBER ||
                type == PostViewType.SYS_TALK_EXIT_MEMBER ||
                type == PostViewType.LOADING ||
                type == PostViewType.DELETED ||
                type == PostViewType.TO_NEXT_TALK);
    }

    /**
     * Bind to a post
     *
     * @param post          the post
     * @param retalkView the reTalk callback
     */
    public void initPost(NGGPost post, final ReTalkView retalkView) {
        // Stored first because every setter below reads mPost.
        mPost = post;

        // 時間をセット
        setPostTime();

        // 拍手ボタン
        setClapButton();

        // ユーザー情報
        final NGGUser user = post.getPostSenderSafeWay();
        // With no sender, binding stops here: name, thumbnail, owner layout, retalk and comment
        // buttons, the detail listener and send state keep whatever the previous bind set.
        if (user == null) return;

        // ユーザ名
        setUserName(mUserName, user);

        // ユーザーのサムネイル
        if (!TextUtils.isEmpty(user.getThumbnail()))
            setUserThumbnail(mUserThumbnail, user.getThumbnail());

        // A retalk is laid out like another user's post even when the current user made it, so
        // name and thumbnail stay visible.
        if (mPost.isOwnerPost(itemView.getContext()) && !mPost.isRTPost()) {
            setOwnerPost();
        } else {
            setOthersPost();
        }

        // Other types without these buttons have null fields, so the two setters return early for
        // them.
        if (mViewType != PostViewType.STAMP) {
            // リトークボタン
            setReTalkButton(retalkView);

            // コメントボタン
            setCommentButton();
        }
        // The result is used directly, so every layout bound here must contain post_detail_button.
        itemView.findViewById(R.id.post_detail_button).setOnClickListener(this);
        // Runs last, once mPost holds the new post.
        setPostState();
    }

    /**
     * UI設定値をセット
     *
     * @param talkUiSetting     UI設定値
     */
    public void setTalkUiSetting(TalkUiSetting talkUiSetting) {
        // The setting is stored even when null; a null leaves the colours already applied
        // unchanged.
        mTalkUiSetting = talkUiSetting;
        if (mTalkUiSetting == null) return;

        // リンクテキストの色
        if (mTalkUiSetting.color != null) {
            // The link colour is applied only to the comment and post text views present in this
            // layout.
            if (itemView.findViewById(R.id.comment_text) instanceof TextView)
                ((TextView) itemView.findViewById(R.id.comment_text)).setLinkTextColor(mTalkUiSetting.color.rgba.getColor());

            if (itemView.findViewById(R.id.post_text) instanceof TextView)
                ((PostTextView) itemView.findViewById(R.id.post_text)).setLinkTextColor(mTalkUiSetting.color.rgba.getColor());
        }

        // Theme slots: app1 colours the header text and detail icon, app2 the retalk icon, app3
        // the button text and icons, app4 the button backgrounds.
        if (mTalkUiSetting.getTheme() != null) {
            // ユーザ名・投稿時間・投稿のフッターアイコン
            if (mTalkUiSetting.getTheme().rgbaApp1 != null) {
                int color = mTalkUiSetting.getTheme().rgbaApp1.getColor();

                // ヘッダー
                if (mUserName != null)
                    mUserName.setTextColor(color);
                if (mUpdateTime != null)
                    mUpdateTime.setTextColor(color);

                // footer
                if (itemView.findViewById(R.id.post_detail_button) instanceof ImageView) {
                    ImageView detailButton = (ImageView) itemView.findViewById(R.id.post_detail_button);
                    // On Android 5 and above a mutated copy is tinted. Older versions also mutate
                    // it first, so the colour does not spread to other views sharing the same
                    // drawable.
                    if (CommonUtils.isAndroid5Above())
                        DrawableCompat.setTint(detailButton.getDrawable().mutate(), color);
                    else
                        detailButton.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }

            // リトークボタンのアイコン・テキスト
            if (mTalkUiSetting.getTheme().rgbaApp2 != null) {
                if (itemView.findViewById(R.id.retalk_icon) instanceof ImageView) {
                    // The icon drawable is mutated before tinting, as for the detail button above.
                    int color = mTalkUiSetting.getTheme().rgbaApp2.getColor();
                    ImageView iconImage = (ImageView) itemView.findViewById(R.id.retalk_icon);

                    if (CommonUtils.isAndroid5Above())
                        DrawableCompat.setTint(iconImage.getDrawable().mutate(), color);
                    else
                        iconImage.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }

            // 拍手ボタン・コメントボタン・リトークボタン
            if (mTalkUiSetting.getTheme().rgbaApp3 != null) {
                int color = mTalkUiSetting.getTheme().rgbaApp3.getColor();

                // 拍手ボタン
                if (mClapButton != null) {
                    ViewUtil.setTextViewDrawableColor(mClapButton, color);
                    mClapButton.setTextColor(color);
                }

                // コメントボタン
                if (mCommentButton != null) {
                    ViewUtil.setTextViewDrawableColor(mCommentButton, color);
                    mCommentButton.setTextColor(color);
                }

                // リトークボタン
                if (mReTalkButton != null) {
                    ViewUtil.setTextViewDrawableColor(mReTalkButton, color);
                    mReTalkButton.setTextColor(color);
                }
            }

            // 拍手ボタン・コメントボタン・リトークボタン
            if (mTalkUiSetting.getTheme().rgbaApp4 != null) {
                int color = mTalkUiSetting.getTheme().rgbaApp4.getColor();
                // The same colour at 0.3 alpha, used only on the pre-5 path for state index 0.
                int colorDisable = mTalkUiSetting.getTheme().rgbaApp4.getColor(0.3F);

                // On Android 5 and above one colour is set on the whole background. Older versions
                // need a StateListDrawable and set its two states separately: index 0 gets the
                // faded colour and index 1 the full one.
                if (CommonUtils.isAndroid5Above()) {
                    // 拍手ボタン
                    if (mClapButton != null) ViewUtil.setBackgroundColor(mClapButton.getBackground(), color);

                    // コメントボタン
                    if (mCommentButton != null) ViewUtil.setBackgroundColor(mCommentButton.getBackground(), color);

                    // リトークボタン
                    if (mReTalkButton != null) ViewUtil.setBackgroundColor(mReTalkButton.getBackground(), color);
                } else {
                    // 拍手ボタン
                    if (mClapButton != null && mClapButton.getBackground() instanceof StateListDrawable) {
                        ViewUtil.setBackgroundColor((StateListDrawable) mClapButton.getBackground(), colorDisable, 0);
                        ViewUtil.setBackgroundColor((StateListDrawable) mClapButton.getBackground(), color, 1);
                    }

                    // コメントボタン
                    if (mCommentButton != null && mCommentButton.getBackground() instanceof StateListDrawable) {
                        ViewUtil.setBackgroundColor((StateListDrawable) mCommentButton.getBackground(), colorDisable, 0);
                        ViewUtil.setBackgroundColor((StateListDrawable) mCommentButton.getBackground(), color, 1);
                    }

                    // リトークボタン
                    if (mReTalkButton != null && mReTalkButton.getBackground() instanceof StateListDrawable) {
                        ViewUtil.setBackgroundColor((StateListDrawable) mReTalkButton.getBackground(), colorDisable, 0);
                        ViewUtil.setBackgroundColor((StateListDrawable) mReTalkButton.getBackground(), color, 1);
                    }
                }
            }
        }
    }

    /**
     * The thumbnail uses INVISIBLE, so it keeps its space; the name uses GONE, so it takes none.
     */
    public void setOwnerPost() {
        if (mUserThumbnail != null)
            mUserThumbnail.setVisibility(View.INVISIBLE);
        if (mUserName != null)
            mUserName.setVisibility(View.GONE);
        changePostCorner(true);
    }

    /**
     * Counterpart of setOwnerPost that shows both the thumbnail and the name.
     */
    public void setOthersPost() {
        if (mUserThumbnail != null)
            mUserThumbnail.setVisibility(View.VISIBLE);
        if (mUserName != null)
            mUserName.setVisibility(View.VISIBLE);

        // A retalk keeps its current bubble corner.
        if (mPost.isRTPost()) return;
        changePostCorner(false);
    }

    /**
     * 吹き出しのコーナーを変更する
     *
     * @param isOwnerMode true:自分の投稿の場合
     */
    private void changePostCorner(boolean isOwnerMode) {
        // Only these four types change corner, and only when the content view is a
        // PostBackgroundLayout.
        if ((mViewType == PostViewType.MULTI_PHOTO || mViewType == PostViewType.MULTI_VIDEO ||
                mViewType == PostViewType.TEXT || mViewType == PostViewType.COMMENT) &&
                mPostContent instanceof PostBackgroundLayout) {
            ((PostBackgroundLayout) mPostContent).changeCorner(isOwnerMode);
        }
    }

    public NGGPost getPost() {
        return mPost;
    }

    /**
     * Unlike the other setters, this does no null checks, so all three header views must exist.
     */
    public void setVisibilityPostInfo(int visibilityPostInfo) {
        mUserName.setVisibility(visibilityPostInfo);
        mUserThumbnail.setVisibility(visibilityPostInfo);
        mUpdateTime.setVisibility(visibilityPostInfo);
    }

    public PostViewType getViewType() {
        return mViewType;
    }

    /**
     * Links are added after the text is set and are scoped to the bound post's talk id, so mPost
     * must already be set.
     */
    public void setText(TextView v, String text) {
        v.setText(text);
        LinkUtil.addLink(v, mPost.getTalkId());
    }

    /**
     * Gives direct children of the news layout, or else of the content, a long-click listener so
     * presses on inner views still reach onLongClick. Deeper descendants are not covered.
     */
    private void setItemClickEvent() {
        if (mPostContent != null) {
            ViewGroup group = null;
            if (mNewsLayout != null && mNewsLayout instanceof ViewGroup) {
                group = (ViewGroup) mNewsLayout;
            } else if (mPostContent instanceof ViewGroup) {
                group = (ViewGroup) mPostContent;
            }
            if (group != null) {
                for (int i = 0, size = group.getChildCount(); i < size; ++i) {
                    View child = group.getChildAt(i);
                    child.setLongClickable(true);
                    child.setOnLongClickListener(this);
                }
            }
            mPostContent.setOnClickListener(this);
        }
    }

    /**
     * 時間を設定
     */
    private void setPostTime() {
        // On an early return, the previous bind's time text is left in place.
        if (mPost == null || mPost.getTime() == null || mUpdateTime == null) return;
        // The time is hidden while the post is sending or has failed.
        mUpdateTime.setVisibility(mPost.isError() || mPost.isSending() ? View.INVISIBLE : View.VISIBLE);
        Calendar calendar = Calendar.getInstance();
        mDate.setTime(mPost.getTime().getTime());
        calendar.setTime(mDate);
        // The hour is not padded but the minute is, e.g. 9:05 gives "9:05" and 14:30 gives
        // "14:30".
        String time = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE));
        mUpdateTime.setText(time);
    }

    /**
     * 拍手ボタンを設定
     */
    private void setClapButton() {
        if (mClapButton == null || mPost == null) return;
        Long good;
        // A retalk shows its root's clap count; a missing root counts as 0.
        if (mPost.isRTPost()) {
            NGGPost retalkPost = mPost.getRootPost();
            good = retalkPost == null ? null : retalkPost.getGood();
        } else {
            good = mPost.getGood();
        }
        // On bind, the fade-fly view is updated without the effect.
        if (mClapButton instanceof FadeFlyTextView)
            setCount((FadeFlyTextView) mClapButton, good == null ? 0 : good, false);
        else
            setCount(mClapButton, good == null ? 0 : good);

        mClapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 送信中ではない
                if (!(mPost.isSending() || mPost.isError())) {
                    // The count is raised locally before the owner is notified through onLike.
                    clapCountUp(mClapButton);
                    AnswersLogManager.getInstance().sendLikeReaction("talkroom");

                    mCallbacks.onLike(mPost);
                }
            }
        });
    }

    /**
     * 拍手ボタンにカウントをセット
     *
     * @param clapButton        拍手ボタン
     * @param clapCount         拍手のカウント
     * @param enableEffect      エフェクトを有効にする場合true
     */
    public void setCount(FadeFlyTextView clapButton, long clapCount, boolean enableEffect) {
        if (clapButton == null) return;
        // Count above 0: drawable padding dp4 and left padding dp6. Count of 0: drawable padding 0
        // and left padding dp11. Only the left padding changes.
        clapButton.setCompoundDrawablePadding(clapCount > 0 ? clapButton.getContext().getResources().getDimensionPixelOffset(R.dimen.dp4) : 0);
        clapButton.setPadding(clapCount > 0 ? clapButton.getContext().getResources().getDimensionPixelOffset(R.dimen.dp6) : clapButton.getContext().getResources().getDimensionPixelOffset(R.dimen.dp11),
                clapButton.getPaddingTop(), clapButton.getPaddingRight(), clapButton.getPaddingBottom());
        clapButton.setAnimateLastLetter(enableEffect);
        if (enableEffect) {
            clapButton.animateText(clapCount > 0 ? StringUtil.delimitDigits(String.valueOf(clapCount)) : "");
        } else {
            // Without the effect, the text animates only if it differs from what is shown; e.g.
            // count 5 while "5" is shown is just redrawn.
            if (!(clapCount > 0 ? StringUtil.delimitDigits(String.valueOf(clapCount)) : "").equals(clapButton.getText())) {
                clapButton.animateText(clapCount > 0 ? StringUtil.delimitDigits(String.valueOf(clapCount)) : "");
            } else {
                clapButton.drawText(clapCount > 0 ? StringUtil.delimitDigits(String.valueOf(clapCount)) : "");
            }
        }
        // Retalk and comment buttons also use setCount, but only the clap button's value is kept
        // in mClapCount.
        if (clapButton == mClapButton) mClapCount = (int) clapCount;
    }

    /**
     * 拍手ボタンにカウントをセット
     *
     * @param clapButton        拍手ボタン
     * @param clapCount         拍手のカウント
     */
    public void setCount(TextView clapButton, long clapCount) {
        if (clapButton == null) return;
        // A zero or negative count shows empty text.
        clapButton.setText(clapCount > 0 ? StringUtil.delimitDigits(String.valueOf(clapCount)) : "");
        clapButton.setCompoundDrawablePadding(clapCount > 0 ? clapButton.getContext().getResources().getDimensionPixelOffset(R.dimen.dp4) : 0);
        clapButton.setPadding(clapCount > 0 ? clapButton.getContext().getResources().getDimensionPixelOffset(R.dimen.dp6) : clapButton.getContext().getResources().getDimensionPixelOffset(R.dimen.dp11),
                clapButton.getPaddingTop(), clapButton.getPaddingRight(), clapButton.getPaddingBottom());
        if (clapButton == mClapButton) mClapCount = (int) clapCount;
    }

    /**
     * 拍手ボタンのカウントアップ
     *
     * @param clapButton 拍手ボタン
     */
    public void clapCountUp(TextView clapButton) {
        // mClapCount is re-read from the clap button's text when that text is non-empty. If
        // parsing throws, the error is logged and the stored value is used. The finally block
        // always increments and writes back, e.g. text "7" shows 8 and sets good to 8.
        try {
            if (mClapButton.getText() != null && !TextUtils.isEmpty(mClapButton.getText().toString())) {
                mClapCount = Integer.parseInt(mClapButton.getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (clapButton instanceof FadeFlyTextView)
                setCount((FadeFlyTextView) clapButton, ++mClapCount, true);
            else setCount(clapButton, ++mClapCount);
            if(mPost!=null) {
                // A retalk with a root updates the root's count; otherwise the post itself is
                // updated.
                NGGPost target = mPost.isRTPost() && mPost.getRootPost() != null ? mPost.getRootPost() : mPost;
                target.setGood((long) mClapCount);
            }
        }
    }

    /**
     * リトークボタンを設定
     *
     * @param retalkView the reTalk callback
     */
    private void setReTalkButton(final ReTalkView retalkView) {
        // Skips when no post is bound or this layout has no retalk button.
        if (mPost == null || mReTalkButton == null) return;
        Long count;
        if (mPost.isRTPost()) {
            final NGGPost retalkPost = mPost.getRootPost();
            // If a retalk's original is missing, the listener is cleared and the count is left untouched.
            if (retalkPost == null) {
                itemView.findViewById(R.id.post_retalk_button).setOnClickListener(null);
                return;
            }

            // リトーク情報
            count = retalkPost.getRtCount();

            // For a retalk, the dialog opens on the root post.
            itemView.findViewById(R.id.post_retalk_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReTalkDialog(v.getContext(), retalkPost, retalkView);
                }
            });
        } else {
            // リトーク情報
            count = mPost.getRtCount();

            itemView.findViewById(R.id.post_retalk_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReTalkDialog(v.getContext(), mPost, retalkView);
                }
            });
        }
        // A null count becomes 0, which shows empty text.
        setCount(mReTalkButton, count == null ? 0 : count);
    }

    /**
     * コメントボタンを設定
     */
    private void setCommentButton() {
        if (mPost == null || mCommentButton == null) return;
        Long count;
        if (mPost.isRTPost()) {
            // リトーク情報
            NGGPost retalkPost = mPost.getRootPost();
            count = retalkPost == null ? null : retalkPost.getCommentCount();
        } else {
            count = mPost.getCommentCount();
        }
        // The target is resolved at click time; a retalk opens the root post's detail.
        mCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnswersLogManager.getInstance().sendCommentReaction("talkroom");
                PostDetailActivity.launchActivityWithLatestComment(mCommentButton.getContext(),
                        mPost.isRTPost() ? mPost.getRootPost() : mPost);
            }
        });
        setCount(mCommentButton, count == null ? 0 : count);
    }

    /**
     * リトークを表示
     */
    private void showReTalkDialog(Context context, NGGPost retalkPost, ReTalkView retalkView) {
        // The check reads mPost's state, not the post passed in.
        if (mPost.isSending() || mPost.isError()) return;

        new ReTalkDialog.Builder(context)
                .from(retalkPost, retalkPost.isNews())
                .setListener(retalkView)
                .show();

        // The callback gets the shown post, not the root passed to the dialog.
        if (mCallbacks != null)
            mCallbacks.clickRTButton(mPost);
    }

    /**
     * Clears a retalk's original sender, for an original with no sender, so that a recycled row
     * shows neither the earlier name and picture nor opens the earlier profile.
     */
    protected static void clearRootPostUser(TextView userName, SimpleDraweeView userThumbnail) {
        // Passing a null URI clears the shown image.
        userName.setText("");
        userName.setOnClickListener(null);
        userThumbnail.setImageURI((Uri) null);
        userThumbnail.setOnClickListener(null);
    }

    /**
     * ユーザーのサムネイルを設定
     *
     * @param sdvUserThumbnail  ユーザーのサムネイル
     * @param thumbnail         サムネイルを表すURL
     */
    private void setUserThumbnail(SimpleDraweeView sdvUserThumbnail, String thumbnail) {
        // An empty URL keeps the previous image but still sets the click listener.
        if (sdvUserThumbnail == null) return;
        if (!TextUtils.isEmpty(thumbnail))
            sdvUserThumbnail.setImageURI(Uri.parse(thumbnail));

        // The profile opened is the sender of mPost at click time.
        sdvUserThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabProfileActivity.launchActivityWithUserId(v.getContext(), mPost.getSender(), "talkroom");
            }
        });
    }

    /**
     * ユーザー名を設定
     *
     * @param userName   ユーザー名のテキストビュー
     * @param user       設定するユーザーの情報
     */
    private void setUserName(TextView userName, final NGGUser user) {
        if (userName == null) return;
        // Retalks append the label_retalk_user string to the sender's name.
        userName.setText(user.getName() +
                (mPost.isRTPost() ? itemView.getContext().getString(R.string.label_retalk_user) : ""));
        userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabProfileActivity.launchActivityWithUserId(v.getContext(), mPost.getSender(), "talkroom");
            }
        });
    }

    @Override
    public void onClick(final View v) {
        // While sending, taps on the state icon are ignored here. Menu ids follow ArrayAdapter,
        // where id equals position: 0 deletes the post and 1 resends it.
        if (v == mPostState && !mPost.isSending()) {
            final Context context = v.getContext();
            final ListView listView = new ListView(context);
            final String[] items = context.getResources().getStringArray(R.array.array_error_post);
            listView.setAdapter(new ArrayAdapter<>(context, R.layout.item_list_dialog_default, Arrays.asList(items)));
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DefaultDialogTheme);
            builder.setView(listView);
            final AlertDialog dialog = builder.create();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull AdapterView<?> parent, @NonNull View view, int position, long id) {
                    if (id == 0) {
                        mCallbacks.onDelete(mPost);
                        dialog.dismiss();
                    } else if (id == 1) {
                        // The post is marked sending and the icon refreshed right away, so the
                        // spinner replaces the alert without waiting for the owner.
                        mPost.setSending();
                        mCallbacks.onResend(mPost);
                        setPostState();
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } else if (v == mUserName || v == mUserThumbnail) {
            TabProfileActivity.launchActivityWithUserId(v.getContext(), mPost.getSender(), "talkroom");
        } else if (v == mPostContent) {
            // Tapping the content opens the post that the retalk points to.
            openRootPost();
        } else if (v == itemView.findViewById(R.id.post_detail_button)) {
            // 投稿の詳細
            if (mCallbacks != null) {
                mCallbacks.onOpenDetail(mPost.isRTPost() ? mPost.getRootPost() : mPost);
            }
        } else {
            // Any other source, such as the content's parent, counts as a generic row tap.
            if (mCallbacks != null) {
                mCallbacks.onClickPostView();
            }
        }
    }

    /**
     * 元の投稿を表示
     */
    public void openRootPost() {
        // Root posts in the same talk are reached through goToPost. Root posts in another talk
        // open that talk's timeline. The post id is cast to int in both cases.
        if(mPost == null) return;
        NGGPost rootPost = mPost.getRootPost();
        if (rootPost == null || rootPost.getTalkId() == null) return;
        if (mPost.getTalkId().equals(rootPost.getTalkId())) {
            mCallbacks.goToPost((int) rootPost.getPostId());
        } else {
            BaseTimeLineActivity.launchActivityByPostId(
                    itemView.getContext(), rootPost.getTalkId(), (int) rootPost.getPostId(), "talkroom");
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // No menu for posts that are failed or still sending. Returning false leaves the event
        // unconsumed.
        if (mPost == null || mPost.isError() || mPost.isSending()) return false;
        PostMenuDialog dialog = new PostMenuDialog(v.getContext(), mPost);

        // The delete listener acts on mPost, the currently bound post.
        dialog.setOnPostDeleteListener(new PostMenuDialog.OnPostDeleteListener() {
            @Override
            public void onDelete(NGGPost post) {
                mCallbacks.onDelete(mPost);
            }
        });
        return false;
    }

    /**
     * Only mClapCount is refreshed here; no view text changes.
     */
    public void updatePostInfo(NGGPost post) {
        if (post == null) return;
        mClapCount = post.getGood() == null ? 0 : post.getGood().intValue();
    }

    /**
     * A running spinner is ended first, so the new state starts from a stopped animator.
     */
    public void setPostState() {
        if (mPostState == null) return;
        Context context = mPostState.getContext();

        if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
            mAnimatorSet.end();
        }

        // Sending shows the spinner with a dp8 right margin; a failed post shows the alert with
        // dp8 padding. Any other combination, including both flags set, hides the icon.
        if (isSending() && !isSendError()) {
            mPostState.setImageResource(R.drawable.post_sending_mark);
            mPostState.setVisibility(View.VISIBLE);

            ((RelativeLayout.LayoutParams) mPostState.getLayoutParams()).setMargins(0, 0, context.getResources().getDimensionPixelOffset(R.dimen.dp8), 0);
            mPostState.setPadding(0, 0, 0, 0);
            animatePostState();
        } else if (!isSending() && isSendError()) {
            mPostState.setImageResource(R.drawable.talk_alert_img);
            mPostState.setVisibility(View.VISIBLE);

            ((RelativeLayout.LayoutParams) mPostState.getLayoutParams()).setMargins(0, 0, 0, 0);
            mPostState.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.dp8), context.getResources().getDimensionPixelOffset(R.dimen.dp8),
                    context.getResources().getDimensionPixelOffset(R.dimen.dp8), 0);
        } else {
            mPostState.setVisibility(View.GONE);
        }
    }

    /**
     * One full linear turn per second, repeating until setPostState ends it. It is built once and
     * restarted on each call.
     */
    public void animatePostState() {
        if (mPostState != null) {
            if (mAnimatorSet == null) {
                mAnimatorSet = new AnimatorSet();
                ObjectAnimator rotate = ObjectAnimator.ofFloat(mPostState, "rotation", 0f, 360f);
                rotate.setDuration(1000);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setRepeatCount(ObjectAnimator.INFINITE);
                mAnimatorSet.play(rotate);
            }
            mAnimatorSet.start();
        }
    }

    /**
     * Both state getters need mPost to be bound.
     */
    public boolean isSending() {
        return mPost.isSending();
    }

    public boolean isSendError() {
        return mPost.isError();
    }

    /**
     * Subclasses fill in the content specific to their view type.
     */
    public abstract void bind(NGGPost post);

    /**
     * Implemented by the holder's owner to carry out actions the holder cannot do itself.
     */
    public interface PostCallbacks {
        void onResend(NGGPost post);

        void onDelete(NGGPost post);

        void goToPost(int postId);

        void clickRTButton(NGGPost retalkPost);

        void onOpenDetail(NGGPost post);

        /**
         * Called after the local clap count has already been raised.
         */
        void onLike(NGGPost mPost);

        void onClickPostView();
    }
}
