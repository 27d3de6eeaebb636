/*
 * Shows the talk owner's thumbnail, name and official mark along with a follow button tinted in
 * the talk's color. After construction inflates the layout, setView must be called with a talk and
 * a callback. setView stores the owner, talk id and callback and picks one of two modes: an
 * add-to-home prompt when the owner is followed but the talk is not, or a plain owner label with a
 * follow toggle. Clicks on the name, thumbnail or row open the owner's profile and are logged.
 * Clicks on the follow button go to the callback, with the owner's follow state at click time.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.TabProfileActivity;

/**
 * トーク画面における台主とフォロー回りの描画や処理を行う
 */
public class TalkOwnerFollowView extends FrameLayout implements View.OnClickListener {

    /**
     * Starts as app_red in init and is replaced in setView by the talk's own color when one is
     * set.
     */
    private int mTalkColor;
    /**
     * Stays null until setView runs, and stays null if the talk has no owner; onClick does nothing
     * while it is null.
     */
    private NGGUser mOwner;
    private ImageView mOfficialMark;
    private TextView mOwnerName;
    private SimpleDraweeView mOwnerThumbnail;
    private FollowButton mFollowButton;
    private View mInflateView;
    private TalkOwnerFollowCallback mTalkOwnerFollowCallback;
    private String mTalkId;
    private TextView mTalkOwnerText;

    /**
     * 台主とフォロー回りのクリック処理を親Viewに伝えるインターフェース
     */
    public interface TalkOwnerFollowCallback {
        /**
         * isRegisteredFollow is true when the owner was already followed at click time, false when
         * the tap is a new follow.
         */
        void onFollow(String userId, boolean isRegisteredFollow, String talkId);
    }

    public TalkOwnerFollowView(Context context) {
        this(context, null);
    }

    public TalkOwnerFollowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TalkOwnerFollowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 台主とフォロー回りを初期化する
     */
    private void init(Context context) {
        // Inflated with no parent, so the layout root's layout_ attributes are dropped and addView
        // in this method applies FrameLayout's default params.
        mInflateView = LayoutInflater.from(context).inflate(R.layout.view_talk_follow_header, null, false);
        mInflateView.setOnClickListener(this);
        mOwnerThumbnail = (SimpleDraweeView) mInflateView.findViewById(R.id.talk_owner_thumbnail);
        mOwnerThumbnail.setOnClickListener(this);
        mOfficialMark = (ImageView) mInflateView.findViewById(R.id.official_mark);
        mOwnerName = (TextView) mInflateView.findViewById(R.id.talk_owner_name);
        mOwnerName.setOnClickListener(this);
        mFollowButton = (FollowButton) mInflateView.findViewById(R.id.talk_follow_button);
        mFollowButton.setOnClickListener(this);
        mTalkOwnerText = (TextView) mInflateView.findViewById(R.id.talk_owner_text);
        mTalkColor = ContextCompat.getColor(getContext(), R.color.app_red);
        addView(mInflateView);
    }

    /**
     * 台主とフォロー回りを描画する
     */
    public void setView(NGGTalk talk, TalkOwnerFollowCallback talkOwnerFollowCallback) {
        mTalkOwnerFollowCallback = talkOwnerFollowCallback;
        mTalkId = talk.getTalkId();
        mOwner = talk.getTalkOwner();
        // The callback and talk id are still stored, but nothing is drawn, and clicks are ignored
        // because mOwner is null.
        if (mOwner == null) return;

        // A talk without its own UI setting gets a default one built from its talk code.
        TalkUiSetting uiSetting = talk.getTalkUiSetting() != null ? talk.getTalkUiSetting() :
                TalkModelHandler.createDefaultTalkUiSetting(talk.getTalkCode());
        // トーク画面のカラー設定
        mTalkColor = uiSetting.color != null ? uiSetting.color.rgba.getColor() :
                ContextCompat.getColor(getContext(), R.color.app_red);

        // 台主をフォロー済みでトークを未フォローの場合はホーム追加ボタンを表示する
        if (mOwner.getFollow() != null && mOwner.getFollow() && talk.getFollow() != null &&
                !talk.getFollow()) {
            // The branch is only reached when the talk's follow flag is false, so the button is
            // shown unselected with the add-to-home label.
            mFollowButton.setSelected(talk.getFollow() != null ? talk.getFollow() : false, R.string
                    .label_talk_add_home_popup, mTalkColor);
            // The prompt text includes the owner's name, so the separate name view is hidden
            // below.
            String template = getResources().getString(R.string.label_add_home_button, mOwner
                    .getName());
            mTalkOwnerText.setText(template);
            mTalkOwnerText.setMaxLines(2);
            mTalkOwnerText.setPadding(0, 0, 24, 0);
            mOwnerName.setVisibility(View.GONE);
        } else {
            mFollowButton.setSelected(mOwner.getFollow() != null ? mOwner.getFollow() : false, mTalkColor);
            // The follow button is hidden when the logged-in user is the owner, since there is no
            // one else to follow.
            if (UserUtil.loadLoginUserId(mOwnerThumbnail.getContext()).equals(mOwner.getUserId())) {
                mFollowButton.setVisibility(View.GONE);
            }
            mTalkOwnerText.setText(mTalkOwnerText.getContext().getResources().getString(R.string
                    .label_common_owner));
            mOwnerName.setVisibility(VISIBLE);
            mOwnerName.setText(mOwner.getName());
            mOfficialMark.setVisibility(mOwner.isOfficial() ? View.VISIBLE : View.GONE);
        }
        if (mOwner.getThumbnail() != null)
            mOwnerThumbnail.setImageURI(Uri.parse(mOwner.getThumbnail()));
        ViewUtil.setTextViewStateListDrawableColor(mFollowButton, mTalkColor, Color
                .TRANSPARENT);
        // Only a StateListDrawable background is recolored with the talk color; any other
        // background keeps its layout colors.
        if (mFollowButton.getBackground() instanceof StateListDrawable) {
            ViewUtil.setGradientDrawableColor((StateListDrawable) mFollowButton.getBackground(),
                    mTalkColor, getContext().getResources().getDimensionPixelOffset(R.dimen.dp1),
                    Color.WHITE, Color.TRANSPARENT);
            ViewUtil.setGradientDrawableColor((StateListDrawable) mFollowButton.getBackground(),
                    mTalkColor, 0, mTalkColor, 1);
        }
    }

    @Override
    public void onClick(View v) {
        if (mOwner == null || TextUtils.isEmpty(mOwner.getUserId())) {
            return;
        }
        // The name, thumbnail and whole inflated row all open the owner's profile.
        if (v == mOwnerName || v == mOwnerThumbnail || v == mInflateView) {
            TabProfileActivity.launchActivityWithUserId(v.getContext(), mOwner.getUserId(), "talkroom");
            LogTrackingManager.getManager(v.getContext()).logTrackingClickWithUserId(v.getContext(),
                    mOwner.getUserId(), "talk", "talk");
        } else if (v == mFollowButton) {
            // Example: owner followed and talk not followed, so the button reads as add-to-home; a
            // tap sends onFollow(ownerId, true, talkId) and leaves the button unchanged here.
            if (mOwner.getFollow() != null && mOwner.getFollow()) {
                if (mTalkOwnerFollowCallback != null)
                    mTalkOwnerFollowCallback.onFollow(mOwner.getUserId(), true, mTalkId);
            } else {
                // For a new follow, the button is shown selected before the callback runs, without
                // waiting on any result.
                mFollowButton.setSelected(true, mTalkColor);
                if (mTalkOwnerFollowCallback != null)
                    mTalkOwnerFollowCallback.onFollow(mOwner.getUserId(), false, mTalkId);
            }
        }
    }
}
