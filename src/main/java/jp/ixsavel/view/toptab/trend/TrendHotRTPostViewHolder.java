/*
 * Binds one trend row holding up to two posts side by side. Each half shows either an image with a
 * mask and white text, or a text-only style with dark text. The row background turns gray only
 * when both halves are text-only. setLeftView and setRightView write the mLeftOnlyText and
 * mRightOnlyText flags, which bind then reads, so both halves must be set before the background is
 * chosen. Taps on either half or on the outer container all go to handleClick, which resolves the
 * post from the last bound item and opens either the news web view or the talk timeline.
 */
package jp.ixsavel.view.toptab.trend;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.model.view.dto.HotRTPostDto;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.WebViewActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.listener.OnSingleClickListener;

public class TrendHotRTPostViewHolder extends RecyclerView.ViewHolder {

    /**
     * Outer row container; its click also goes through handleClick, and its background is the one
     * bind turns gray or white.
     */
    private final View mSuperContainer;

    /**
     * Left component
     */
    private final View mLeftContainerView;
    private final SimpleDraweeView mLeftImage;
    private final View mLeftMaskBackgroundView;
    private final SimpleDraweeView mLeftTalkThumb;
    private final TextView mLeftTalkNameTextView;
    private final ImageView mLeftVideoMarkImageView;
    private final TextView mLeftPostTextView;
    /**
     * Set by setLeftView when a left post exists; bind sets it to false, as a new holder has it,
     * for a row without a left post.
     */
    private boolean mLeftOnlyText;

    /**
     * Right component
     */
    private final View mRightContainerView;
    private final SimpleDraweeView mRightImage;
    private final View mRightMaskBackgroundView;
    private final SimpleDraweeView mRightTalkThumb;
    private final TextView mRightTalkNameTextView;
    private final ImageView mRightVideoMarkImageView;
    private final TextView mRightPostTextView;
    /**
     * Right-half counterpart of mLeftOnlyText; both flags must be true for the gray row
     * background.
     */
    private boolean mRightOnlyText;


    /**
     * Last item passed to bind and null until the first bind; handleClick reads it at tap time to
     * map the tapped view back to a post.
     */
    private HotRTPostDto mHotRTPostDto;

    public TrendHotRTPostViewHolder(View itemView) {
        super(itemView);

        mSuperContainer = itemView.findViewById(R.id.super_container);
        // Row height is half the screen width; for example, a 1080px-wide screen gives a
        // 540px-tall row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewUtil.getScreenWidth() / 2);
        mSuperContainer.setLayoutParams(params);

        mLeftContainerView = itemView.findViewById(R.id.left_post_container);
        mLeftImage = itemView.findViewById(R.id.left_background_image_view);
        mLeftMaskBackgroundView = itemView.findViewById(R.id.left_mask_background_view);
        mLeftTalkThumb = itemView.findViewById(R.id.left_talk_thumbnail);
        mLeftTalkNameTextView = itemView.findViewById(R.id.left_talk_name_text_view);
        mLeftVideoMarkImageView = itemView.findViewById(R.id.left_video_mark_image_view);
        mLeftPostTextView = itemView.findViewById(R.id.left_post_text_view);

        mRightContainerView = itemView.findViewById(R.id.right_post_container);
        mRightImage = itemView.findViewById(R.id.right_background_image_view);
        mRightMaskBackgroundView = itemView.findViewById(R.id.right_mask_background_view);
        mRightTalkThumb = itemView.findViewById(R.id.right_talk_thumbnail);
        mRightTalkNameTextView = itemView.findViewById(R.id.right_talk_name_text_view);
        mRightVideoMarkImageView = itemView.findViewById(R.id.right_video_mark_image_view);
        mRightPostTextView = itemView.findViewById(R.id.right_post_text_view);

        // A tap on the outer container also reaches handleClick, where any view other than the
        // left container resolves to the right post.
        mSuperContainer.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                handleClick(v);
            }
        });
    }

    /**
     * Each half is shown, or set INVISIBLE so it keeps its space, depending on whether its post
     * exists; a missing half resets its text-only flag so it cannot make the background gray.
     */
    public void bind(HotRTPostDto item) {
        this.mHotRTPostDto = item;
        if (mHotRTPostDto.leftPost != null) {
            mLeftContainerView.setVisibility(View.VISIBLE);
            setLeftView(mHotRTPostDto.leftPost);
        } else {
            mLeftContainerView.setVisibility(View.INVISIBLE);
            mLeftOnlyText = false;
        }

        if (mHotRTPostDto.rightPost != null) {
            mRightContainerView.setVisibility(View.VISIBLE);
            setRightView(mHotRTPostDto.rightPost);
        } else {
            mRightContainerView.setVisibility(View.INVISIBLE);
            mRightOnlyText = false;
        }

        // Runs after both halves are set because it reads the flags they write; for example, a row
        // with one missing half is white, since that half's flag was reset to false.
        mSuperContainer.setBackgroundColor(mLeftOnlyText && mRightOnlyText ?
                ContextCompat.getColor(itemView.getContext(), R.color.background_gray) : Color.WHITE);
    }

    /**
     * Fills the left half from one post: image or text-only styling, the body text, and the sender
     * thumbnail and name. Both styling branches set visibility and text colors, so a recycled
     * holder keeps nothing of the previous post's style.
     */
    private void setLeftView(NGGPost post) {
        if (post == null) {
            return;
        }

        // The listener is replaced on each bind and does not capture the post; handleClick reads
        // mHotRTPostDto when the tap happens.
        mLeftContainerView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                handleClick(v);
            }
        });
        // News posts use their news image and other posts their thumbnail; only a null URL counts
        // as no image, so an empty string still takes the image branch.
        String imgUrl = post.isNews() ? post.getNewsImage() : post.getThumbnail();
        mLeftVideoMarkImageView.setVisibility(post.isVideoPostWithRTPost() ?
                View.VISIBLE : View.INVISIBLE);
        Context context = itemView.getContext();
        if (imgUrl == null) {
            mLeftOnlyText = true;
            mLeftImage.setVisibility(View.INVISIBLE);
            mLeftMaskBackgroundView.setVisibility(View.INVISIBLE);

            int textColor = ContextCompat.getColor(context, R.color.text_black);
            mLeftTalkNameTextView.setTextColor(textColor);
            mLeftPostTextView.setTextColor(textColor);
        } else {
            // With an image present, the background image and mask are shown and both texts turn
            // white.
            mLeftOnlyText = false;
            mLeftImage.setVisibility(View.VISIBLE);
            // The image is requested at the image view's current width and height.
            ImageUtil.loadImageWithSize(imgUrl, mLeftImage, mLeftImage.getWidth(), mLeftImage.getHeight());
            mLeftMaskBackgroundView.setVisibility(View.VISIBLE);

            mLeftTalkNameTextView.setTextColor(Color.WHITE);
            mLeftPostTextView.setTextColor(Color.WHITE);
        }

        // News posts show their news title; other posts show their body list, turned into styled
        // text by SpannableUtil.
        CharSequence body = post.isNews() ? post.getNewsTitle() :
                SpannableUtil.getPostType1SpannableStringBuilder(context, post.getBodyList());
        mLeftPostTextView.setText(body);

        // With no sender, the thumbnail and name are cleared.
        NGGUser sender = post.getPostSenderSafeWay();
        if (sender == null) {
            mLeftTalkThumb.setImageURI("");
            mLeftTalkNameTextView.setText(null);
            return;
        }
        if (sender.getThumbnail() != null) {
            // The sender avatar is loaded as a dp38 square, using the same pixel size for width
            // and height.
            int thumbSize = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.dp38);
            ImageUtil.loadImageWithSize(sender.getThumbnail(), mLeftTalkThumb, thumbSize, thumbSize);
        } else {
            mLeftTalkThumb.setImageURI("");
        }
        mLeftTalkNameTextView.setText(sender.getName());
    }

    /**
     * Mirror of setLeftView for the right half; it writes mRightOnlyText and the right-hand views
     * in the same steps.
     */
    private void setRightView(NGGPost post) {
        if (post == null) {
            return;
        }
        mRightContainerView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                handleClick(v);
            }
        });
        String imgUrl = post.isNews() ? post.getNewsImage() : post.getThumbnail();
        mRightVideoMarkImageView.setVisibility(post.isVideoPostWithRTPost() ?
                View.VISIBLE : View.INVISIBLE);
        Context context = itemView.getContext();
        if (imgUrl == null) {
            mRightOnlyText = true;
            mRightImage.setVisibility(View.INVISIBLE);
            mRightMaskBackgroundView.setVisibility(View.INVISIBLE);

            int textColor = ContextCompat.getColor(context, R.color.text_black);
            mRightTalkNameTextView.setTextColor(textColor);
            mRightPostTextView.setTextColor(textColor);
        } else {
            mRightOnlyText = false;
            mRightImage.setVisibility(View.VISIBLE);
            ImageUtil.loadImageWithSize(imgUrl, mRightImage, mRightImage.getWidth(), mRightImage.getHeight());
            mRightMaskBackgroundView.setVisibility(View.VISIBLE);

            mRightTalkNameTextView.setTextColor(Color.WHITE);
            mRightPostTextView.setTextColor(Color.WHITE);
        }
        CharSequence body = post.isNews() ? post.getNewsTitle() :
                SpannableUtil.getPostType1SpannableStringBuilder(context, post.getBodyList());
        mRightPostTextView.setText(body);

        NGGUser sender = post.getPostSenderSafeWay();
        if (sender == null) {
            mRightTalkThumb.setImageURI("");
            mRightTalkNameTextView.setText(null);
            return;
        }
        if (sender.getThumbnail() != null) {
            int thumbSize = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.dp38);
            ImageUtil.loadImageWithSize(sender.getThumbnail(), mRightTalkThumb, thumbSize, thumbSize);
        } else {
            mRightTalkThumb.setImageURI("");
        }
        mRightTalkNameTextView.setText(sender.getName());
    }

    /**
     * Opens the tapped post. A news post that has a talk and a non-empty news URL opens in the web
     * view; every other post opens the talk timeline by post id, with source "trend".
     */
    private void handleClick(View view) {
        // Ignores taps that come before the first bind, and rows with neither post.
        if (mHotRTPostDto != null && (mHotRTPostDto.leftPost != null || mHotRTPostDto.rightPost != null)) {
            // Only the left container maps to the left post; the right container and the outer
            // container both map to the right post.
            NGGPost post = view == mLeftContainerView ? mHotRTPostDto.leftPost :
                    mHotRTPostDto.rightPost;
            // A tap on the empty half of the row reaches the outer container
            if (post == null) {
                return;
            }
            NGGTalk talk = post.getTalk();
            // All three conditions are needed for the web view; a news post with no talk or with
            // an empty URL falls back to the timeline.
            if (post.isNews() && talk != null && !TextUtils.isEmpty(post.getNewsUrl())) {
                // The talk id and post id are each passed twice, the post id cast to int, and the
                // talk's thumbnail is passed along.
                WebViewActivity.launchActivityForNews(
                        view.getContext(),
                        post.getNewsUrl(),
                        post.getTalkId(),
                        post.getTalkId(),
                        (int) post.getPostId(),
                        (int) post.getPostId(),
                        null,
                        talk.getThumbnail(),
                        "");
            } else {
                BaseTimeLineActivity.launchActivityByPostId(
                        view.getContext(),
                        post.getTalkId(),
                        (int) post.getPostId(),
                        "trend");
            }
        }
    }
}
