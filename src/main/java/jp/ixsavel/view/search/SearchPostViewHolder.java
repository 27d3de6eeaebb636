/*
 * Shows one post row in the search results and turns taps on its parts into navigation or bus
 * events. bind takes a post and the text to display, then overwrites the per-row state that
 * onClick reads later: mPost, mTalkId, mUserId and mClapCount. It also fills in the sender, the
 * talk, the counters and an optional image. setCount formats each counter, and for the clap view
 * it keeps mClapCount equal to the value shown. clapCountUp raises that value by one and writes
 * the new total back into the post before the clap event is posted.
 */
package jp.ixsavel.view.search;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.reset.model.event.SearchPostClapEvent;
import jp.ixsavel.reset.model.event.SearchPostRetalkEvent;
import jp.ixsavel.reset.model.event.SearchedPostClickEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.utils.UrlUtil;
import jp.ixsavel.view.activity.PostDetailActivity;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;

public class SearchPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView mUserName;
    private TextView mTalkName;
    private TextView mPostText;
    private TextView mPostClapCount;
    private TextView mPostRTCount;
    private TextView mCommentCount;
    private TextView mPostUpdateTime;
    private ImageView mVideoPlayButton;
    private SimpleDraweeView mPostImage;
    private SimpleDraweeView mPostUserThumbnail;
    private ImageView mOfficialMark;

    /**
     * Post from the last bind. The clap, retalk, comment, image and timeline actions all act on
     * it, and clapCountUp changes its good count in place.
     */
    private NGGPost mPost;
    /**
     * Clap total last shown in the clap view. setCount sets it and clapCountUp increments it.
     */
    private int mClapCount = 0;
    /**
     * A null or empty talk id turns off the image and timeline taps. A tap that reaches the last
     * branch of onClick then does nothing.
     */
    private String mTalkId;
    /**
     * A null or empty user id turns off the profile tap. A tap on the name or thumbnail then falls
     * through to the timeline branch of onClick.
     */
    private String mUserId;

    public SearchPostViewHolder(View itemView) {
        super(itemView);
        // The row and each tappable child share this holder as their listener, and onClick tells
        // them apart by view identity.
        itemView.setOnClickListener(this);
        mUserName = (TextView) itemView.findViewById(R.id.searched_post_user_name);
        mUserName.setOnClickListener(this);
        mTalkName = (TextView) itemView.findViewById(R.id.searched_post_talk_name);
        mPostText = (TextView) itemView.findViewById(R.id.searched_post_text);

        mPostClapCount = (TextView) itemView.findViewById(R.id.searched_post_clap_button);
        mPostClapCount.setOnClickListener(this);
        mPostRTCount = (TextView) itemView.findViewById(R.id.searched_post_retalk_button);
        mPostRTCount.setOnClickListener(this);
        mCommentCount = (TextView) itemView.findViewById(R.id.searched_post_comment_button);
        mCommentCount.setOnClickListener(this);
        mPostUpdateTime = (TextView) itemView.findViewById(R.id.searched_post_update_time);

        mVideoPlayButton = (ImageView) itemView.findViewById(R.id.searched_post_movie_play_button);
        mVideoPlayButton.setOnClickListener(this);
        mPostImage = (SimpleDraweeView) itemView.findViewById(R.id.searched_post_image);
        mPostImage.setOnClickListener(this);

        mPostUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.searched_post_user_thumbnail);
        mPostUserThumbnail.setOnClickListener(this);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);
    }

    public void bind(Pair<NGGPost, String> pair) {
        mPost = pair.first;
        String postText = pair.second;
        NGGTalk talk = mPost.getTalk();
        NGGUser postSender = mPost.getPostSenderSafeWay();

        if (!TextUtils.isEmpty(postText)) {
            Spanned postTextSpan = Html.fromHtml(postText);
            // If the parsed HTML has no text, the raw text is shown with only its <b> tags
            // removed.
            mPostText.setText(TextUtils.isEmpty(postTextSpan) ? removeTag(postText) : postTextSpan);
            mPostText.setVisibility(View.VISIBLE);
        } else {
            mPostText.setVisibility(View.GONE);
        }
        // Reset before setCount runs, so a post whose clap count is null does not keep the
        // previous row's total.
        mClapCount = 0;
        // With a null talk, mTalkId and the talk name are cleared so nothing from the previous bind
        // of this recycled holder remains.
        if (talk != null) {
            mTalkId = talk.getTalkId();
            mTalkName.setText(TextUtils.isEmpty(talk.getName()) ? "" : talk.getName());
        } else {
            mTalkId = null;
            mTalkName.setText("");
        }
        // With a null sender, mUserId, the name, the mark and the thumbnail are cleared.
        if (postSender != null) {
            mUserId = postSender.getUserId();
            mUserName.setText(postSender.getName());
            mOfficialMark.setVisibility(postSender.isOfficial() ? View.VISIBLE : View.GONE);
            Uri uri;
            if (TextUtils.isEmpty(postSender.getThumbnail())) {
                uri = Uri.parse("");
            } else {
                uri = Uri.parse(postSender.getThumbnail());
            }
            mPostUserThumbnail.setImageURI(uri);
        } else {
            mUserId = null;
            mUserName.setText("");
            mOfficialMark.setVisibility(View.GONE);
            mPostUserThumbnail.setImageURI(Uri.parse(""));
        }
        mPostUpdateTime.setText(DateParseUtil.toTimeOrDay(itemView.getContext(), mPost.getTime().getTime()));
        setCount(mPostClapCount, mPost.getGood());
        setCount(mPostRTCount, mPost.getRtCount());
        setCount(mCommentCount, mPost.getCommentCount());
        // post types 7 and 8 carry an image (8 is a movie)
        switch (mPost.getPostType()) {
            case 7:
            case 8:
                // The image container is shown only when the image string is non-empty and UrlUtil
                // accepts it as a URL.
                if (TextUtils.isEmpty(mPost.getImage()) || !UrlUtil.isUrl(mPost.getImage())) {
                    itemView.findViewById(R.id.searched_post_image_container).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.searched_post_image_container).setVisibility(View.VISIBLE);
                    mPostImage.setImageURI(Uri.parse(mPost.getImage()));
                }
                break;
            default:
                itemView.findViewById(R.id.searched_post_image_container).setVisibility(View.GONE);
        }
        // The play button depends only on the type, not on whether the image container is visible.
        mVideoPlayButton.setVisibility(mPost.getPostType() == 8 ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes only the exact lowercase <b> and </b> tags, and leaves all other markup as it is.
     */
    private String removeTag(String postText) {
        return postText
                .replaceAll("<b>", "")
                .replaceAll("</b>", "");
    }

    /**
     * A null, zero or negative count gives blank text, no drawable padding and a dp11 left
     * padding. A positive count gives the text from delimitDigits, a dp4 drawable gap and a dp6
     * left padding. The top, right and bottom padding are kept.
     */
    public void setCount(TextView textView, Long digit) {
        if (textView == null) {
            return;
        }
        CharSequence text = digit != null && digit > 0 ? StringUtil.delimitDigits(String.valueOf(digit)) : "";
        textView.setText(text);
        textView.setCompoundDrawablePadding(digit != null && digit > 0 ?
                textView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp4) : 0);
        textView.setPadding(digit != null && digit > 0 ?
                        textView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp6) :
                        textView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp11),
                textView.getPaddingTop(),
                textView.getPaddingRight(),
                textView.getPaddingBottom()
        );
        // For the clap view, a count of 0 resets mClapCount to 0 and a null count leaves it
        // unchanged. For example, a count of 12 sets mClapCount to 12.
        if (textView == mPostClapCount && digit != null) {
            mClapCount = (int) (long) digit;
        }
    }

    @Override
    public void onClick(View v) {
        // Branches are tested in order, so a clap, retalk or comment tap never reaches the
        // profile, image or timeline branches.
        if (v == mPostClapCount) {
            // The count goes up before the event is posted, so the event carries a post whose good
            // count already includes this clap.
            clapCountUp(mPostClapCount);
            BusProvider.getInstance().post(new SearchPostClapEvent(mPost));
        } else if (v == mPostRTCount) {
            BusProvider.getInstance().post(new SearchPostRetalkEvent(mPost));
        } else if (v == mCommentCount) {
            AnswersLogManager.getInstance().sendCommentReaction("search");
            PostDetailActivity.launchActivityForSearch(v.getContext(), mPost);
        } else if ((v == mUserName || v == mPostUserThumbnail) && !TextUtils.isEmpty(mUserId)) {
            TabProfileActivity.launchActivityWithUserId(v.getContext(), mUserId, "search");
        } else if ((v == mPostImage || v == mVideoPlayButton) && !TextUtils.isEmpty(mTalkId)) {
            ImageFlickActivity.launchActivityFromSearch(v.getContext(), mTalkId, (int)mPost.getPostId());
        } else if (!TextUtils.isEmpty(mTalkId) && mPost != null) {
            BusProvider.getInstance().post(new SearchedPostClickEvent(mTalkId));
            BaseTimeLineActivity.launchActivityByPostId(v.getContext(), mTalkId, (int)mPost.getPostId(), "search");
        }
    }

    /**
     * The base value is read back from the clap view's text. Text that is empty or does not parse
     * leaves mClapCount as the last setCount stored it. For example, shown text "3" gives a
     * display of 4 and sets the post's good count to 4. Blank text after a bind with no claps
     * gives 1.
     */
    public void clapCountUp(final TextView clapCount) {
        try {
            if (mPostClapCount.getText() != null && !TextUtils.isEmpty(mPostClapCount.getText().toString()))
                mClapCount = Integer.parseInt(mPostClapCount.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This is in finally, so the increment, the display update and the post update run
            // even when parsing threw.
            setCount(clapCount, (long) ++mClapCount);
            if (mPost != null) mPost.setGood((long) mClapCount);
        }
    }
}
