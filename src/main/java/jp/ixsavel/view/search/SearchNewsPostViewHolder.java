/*
 * Row holder for a news post found by search. It shows the title, body text, talk name, sender,
 * time, three counts and an optional news image. bind stores the post, its talk and the sender's
 * user id in fields that onClick reads later, so a tap acts on the most recently bound post. A tap
 * on the sender opens their profile. A tap on the clap count raises it locally and posts a clap
 * event, the retalk count posts a retalk event, and the comment count opens the post detail. Any
 * other registered view opens the news url in a web view after posting a click event.
 */
package jp.ixsavel.view.search;

import android.graphics.PointF;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.reset.model.event.SearchPostClapEvent;
import jp.ixsavel.reset.model.event.SearchPostRetalkEvent;
import jp.ixsavel.reset.model.event.SearchedPostClickEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.utils.UrlUtil;
import jp.ixsavel.view.activity.PostDetailActivity;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.WebViewActivity;

public class SearchNewsPostViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener{

    /**
     * Set by bind and read by onClick. Of the onClick branches that use it, only the fall-through
     * branch checks it for null.
     */
    private NGGPost mPost;
    private NGGTalk mTalk;
    /**
     * Set to null when the post has no sender, which turns taps on the name and thumbnail into
     * no-ops.
     */
    private String mUserId;
    /**
     * Mirrors the clap count on screen. It is reset at each bind, then updated by setCount when
     * the good count is non-null.
     */
    private int mClapCount = 0;

    private TextView mNewsTitle;
    private TextView mNewsText;
    private TextView mNewsTalkName;
    private TextView mNewsUpdateTime;
    private TextView mNewsUserName;
    private SimpleDraweeView mNewsUserThumbnail;
    private ImageView mOfficialMark;
    private SimpleDraweeView mNewsImage;
    private TextView mPostClapCount;
    private TextView mPostRTCount;
    private TextView mCommentCount;

    public SearchNewsPostViewHolder(View v) {
        super(v);
        v.setOnClickListener(this);
        mNewsTitle = (TextView) v.findViewById(R.id.searched_news_post_title);
        mNewsTitle.setOnClickListener(this);
        mNewsText = (TextView) v.findViewById(R.id.searched_news_post_text);
        mNewsText.setOnClickListener(this);
        mNewsUserName = (TextView) v.findViewById(R.id.searched_news_user_name);
        mNewsUserName.setOnClickListener(this);
        mNewsTalkName = (TextView) v.findViewById(R.id.searched_news_talk_name);
        mNewsTalkName.setOnClickListener(this);
        mNewsUpdateTime = (TextView) v.findViewById(R.id.searched_news_update_time);
        mNewsUpdateTime.setOnClickListener(this);
        mNewsUserThumbnail = (SimpleDraweeView) v.findViewById(R.id.searched_news_user_thumbnail);
        mNewsUserThumbnail.setOnClickListener(this);
        mOfficialMark = (ImageView) v.findViewById(R.id.official_mark);
        mNewsImage = (SimpleDraweeView) v.findViewById(R.id.searched_news_post_image);
        mNewsImage.setOnClickListener(this);
        mPostClapCount = (TextView) v.findViewById(R.id.searched_post_clap_button);
        mPostClapCount.setOnClickListener(this);
        mPostRTCount = (TextView) v.findViewById(R.id.searched_post_retalk_button);
        mPostRTCount.setOnClickListener(this);
        mCommentCount = (TextView) v.findViewById(R.id.searched_post_comment_button);
        mCommentCount.setOnClickListener(this);
    }

    public void bind(Pair<NGGPost,String> postData) {
        // A null pair returns before any field is touched, so the holder keeps the previous post's
        // text and fields.
        if(postData == null)
            return;

        mPost = postData.first;
        String messageText = postData.second;
        mTalk = mPost.getTalk();
        NGGUser sender = mPost.getPostSenderSafeWay();

        mNewsTitle.setText(mPost.getNewsTitle());
        if (!TextUtils.isEmpty(messageText)) {
            // Html.fromHtml renders markup such as <b>. If the rendered text is empty, removeTag
            // strips only <b> and </b> from the raw text and that result is shown instead.
            CharSequence parser = Html.fromHtml(messageText);
            mNewsText.setText(TextUtils.isEmpty(parser) ? removeTag(messageText) : parser);
            mNewsText.setVisibility(View.VISIBLE);
        } else {
            mNewsText.setVisibility(View.GONE);
        }

        // Zeroed before setCount runs, so a post with a null good count does not inherit the clap
        // count of the previously bound post.
        mClapCount = 0;
        // The talk name is only set when present, so a recycled holder keeps the old name
        // otherwise; with no sender, mUserId, the name, the mark and the thumbnail are cleared.
        if (mTalk!=null && !TextUtils.isEmpty(mTalk.getName())) {
            mNewsTalkName.setText(mTalk.getName());
        }
        if (sender!=null) {
            mUserId = sender.getUserId();
            mNewsUserName.setText(TextUtils.isEmpty(sender.getName())?"":sender.getName());
            mOfficialMark.setVisibility(sender.isOfficial()?View.VISIBLE:View.GONE);
            // A missing thumbnail is passed as a Uri parsed from an empty string rather than as
            // null.
            Uri avatarUri = Uri.parse(TextUtils.isEmpty(sender.getThumbnail())? "": sender.getThumbnail());
            mNewsUserThumbnail.setImageURI(avatarUri);
        } else {
            mUserId = null;
            mNewsUserName.setText("");
            mOfficialMark.setVisibility(View.GONE);
            mNewsUserThumbnail.setImageURI(Uri.parse(""));
        }

        // Each count goes through setCount; for the clap view, setCount also copies the value into
        // mClapCount.
        setCount(mPostClapCount, mPost.getGood());
        setCount(mPostRTCount, mPost.getRtCount());
        setCount(mCommentCount, mPost.getCommentCount());

        mNewsUpdateTime.setText(
                DateParseUtil.toTimeOrDay(itemView.getContext(), mPost.getTime().getTime()));
        // post type 9 is a news post
        if (mPost.getPostType() == 9
                && !TextUtils.isEmpty(mPost.getNewsImage())
                && UrlUtil.isUrl(mPost.getNewsImage())) {
            // When any check fails, the whole image container is hidden rather than just the image
            // view, so the row collapses when there is no usable image url.
            itemView.findViewById(R.id.searched_news_post_image_container).setVisibility(View.VISIBLE);
            mNewsImage.setImageURI(Uri.parse(mPost.getNewsImage()));
        } else {
            itemView.findViewById(R.id.searched_news_post_image_container).setVisibility(View.GONE);
        }

        // Focus crop with focus point (0,0) anchors the image at its top-left corner, so cropping
        // trims the right and bottom. It is applied on every bind, even when the container is
        // hidden.
        mNewsImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
        mNewsImage.getHierarchy().setActualImageFocusPoint(new PointF(0f, 0f));
    }

    /**
     * Only lowercase <b> and </b> are removed and other tags stay: "<b>Tokyo</b> news" becomes
     * "Tokyo news".
     */
    private String removeTag (String srcText) {
        String outcome = srcText.replaceAll("<b>", "");
        return outcome.replaceAll("</b>", "");
    }

    /**
     * A null, zero or negative count shows blank text with no drawable padding and a dp11 left
     * padding. A positive count shows its digits through delimitDigits, with dp4 drawable padding
     * and dp6 left padding. Top, right and bottom padding are kept.
     */
    public void setCount (TextView textView, Long count) {
        if (textView == null) return;
        textView.setText((count != null && count > 0) ? StringUtil.delimitDigits(String.valueOf(count)) : "");
        textView.setCompoundDrawablePadding((count != null && count > 0) ?
                textView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp4) : 0);
        textView.setPadding((count != null && count > 0) ?
                        textView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp6) :
                        textView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp11),
                textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
        // Only the clap view updates mClapCount, and a null count leaves it unchanged, which is 0
        // right after bind.
        if (textView == mPostClapCount && count != null) {
            mClapCount = count.intValue();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mNewsUserName || v == mNewsUserThumbnail) {
            // A post with no sender leaves mUserId null, so a tap on the name or avatar does
            // nothing.
            if (TextUtils.isEmpty(mUserId)) return;
            TabProfileActivity.launchActivityWithUserId(v.getContext(), mUserId, "search");
        } else if (v == mPostClapCount) {
            // The count rises on screen first, so the event carries mPost with its good value
            // already set to the new count.
            clapCountUp(mPostClapCount);
            BusProvider.getInstance().post(
                    new SearchPostClapEvent(mPost));
        } else if (v == mPostRTCount) {
            BusProvider.getInstance().post(
                    new SearchPostRetalkEvent(mPost));
        } else if (v == mCommentCount) {
            PostDetailActivity.launchActivityForSearch(v.getContext(), mPost);
        } else {
            // Without a talk id or a news url there is nothing to open, so the tap is ignored and
            // no click event is posted.
            if (mTalk == null || TextUtils.isEmpty(mTalk.getTalkId()) || mPost == null || TextUtils.isEmpty(mPost.getNewsUrl())) {
                return;
            }
            BusProvider.getInstance().post(
                    new SearchedPostClickEvent(mPost.getTalkId()));
            // The talk id and the post id are each passed twice; the post id is cast to int, which
            // keeps only its low 32 bits.
            WebViewActivity.launchActivityForNews(itemView.getContext(),
                    mPost.getNewsUrl(), mTalk.getTalkId(),
                    mTalk.getTalkId(), (int)mPost.getPostId(), (int)mPost.getPostId(),
                    mPost.getLocalId(), mTalk.getThumbnail(), TextUtils.isEmpty(mPost.getNewsTitle())? "" : mPost.getNewsTitle());
        }
    }

    public void clapCountUp (TextView textView) {
        try {
            // The displayed text is parsed back, so the increment starts from what is shown. Blank
            // text, as for a zero count, skips parsing and goes from 0 to 1. Text with separators
            // or other non-digits makes parseInt throw; the exception is printed and mClapCount
            // keeps its earlier value.
            if (mPostClapCount.getText() != null && !TextUtils.isEmpty(mPostClapCount.getText().toString())) {
                mClapCount = Integer.parseInt(mPostClapCount.getText().toString());
            }
        } catch (Exception E) {
            E.printStackTrace();
        } finally {
            // The finally block runs whether or not parsing succeeded, so each tap adds one, shows
            // the new count through setCount, and writes it back to mPost.
            setCount(textView, (long) ++mClapCount);
            if (mPost != null)
                mPost.setGood(((long) mClapCount));
        }
    }
}
