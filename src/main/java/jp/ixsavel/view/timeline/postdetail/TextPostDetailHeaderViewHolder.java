/*
 * Fills the post detail header for a text post. bind runs the base class init, then builds the
 * styled body text and adds links to it. Below the text it shows either an embedded tweet or an
 * Open Graph preview, never both. The tweet view is created once and reused across binds.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.tweetui.CompactTweetView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.view.component.OpenGraphView;

public class TextPostDetailHeaderViewHolder extends BasePostDetailHeaderViewHolder{


    private TextView mPostText;
    // OGP
    private OpenGraphView mOgView;
    //Tweet View
    private LinearLayout mTweetContainer;
    private CompactTweetView mTweetView;

    public TextPostDetailHeaderViewHolder(View itemView) {
        super(itemView);
        mPostText = (TextView) itemView.findViewById(R.id.post_text);
        // OGP
        mOgView = (OpenGraphView) itemView.findViewById(R.id.open_graph_view);
        //For twitter
        mTweetContainer = (LinearLayout) itemView.findViewById(R.id.tweet_container);
    }

    public void bind(NGGPost post) {
        init(post);
        // The styled text comes from the post's body list. Its plain string decides visibility, so
        // an empty body hides the text view entirely.
        SpannableStringBuilder spannableStringBuilder =
                SpannableUtil.getPostType1SpannableStringBuilder(itemView.getContext(), post.getBodyList());

        String postText = spannableStringBuilder.toString();
        mPostText.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        mPostText.setVisibility(TextUtils.isEmpty(postText) ? View.GONE : View.VISIBLE);
        // When adding links reports true and the post has no base64 URL yet, the post computes it
        // once. Later binds of the same post skip this step.
        if (LinkUtil.addLink(mPostText, post.getTalkId()) && post.getUrlBase64() == null) {
            post.updateUrlBase64();
        }
        //Tweet or OGP
        if (post.getTwitterFlag() != null && post.getTwitterFlag() && post.getTweet() != null) {
            // The tweet view is made lazily on the first tweet bind. After that, only its tweet is
            // swapped.
            if (mTweetView == null) {
                mTweetView = new CompactTweetView(itemView.getContext(), post.getTweet());
            } else {
                mTweetView.setTweet(post.getTweet());
            }
            // The reused tweet view may already sit in this container. Removing all children first
            // prevents the error thrown when a view that already has a parent is added again.
            mTweetContainer.removeAllViews();
            mTweetContainer.addView(mTweetView);
            mTweetContainer.setVisibility(View.VISIBLE);
            mOgView.setVisibility(View.GONE);
        } else {
            // With no tweet, the Open Graph view takes the space. Its layout is chosen by whether
            // the post is a shared Open Graph post, and it then loads the preview data for this
            // talk and post.
            mTweetContainer.setVisibility(View.GONE);
            mOgView.setVisibility(View.VISIBLE);
            mOgView.changeView(post.isSharedOpenGraphPost());
            mOgView.loadOpenGraphData(post.getTalkId(), post);
        }
    }
}
