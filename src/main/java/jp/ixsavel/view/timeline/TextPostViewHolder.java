/*
 * Fills a timeline row for a plain text post: the body text with links, followed by either a
 * compact tweet or an open graph preview. bind stores the post in mPost, which setMargin and
 * loadOpenGraphData both read, so bind must run before either. A link tap opens the post's detail
 * through the callbacks, and preview data is loaded only when no tweet is shown.
 */
package jp.ixsavel.view.timeline;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.twitter.sdk.android.tweetui.CompactTweetView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.view.component.OpenGraphView;

public class TextPostViewHolder extends PostViewHolder implements OpenGraphView.OGViewHolder {
    public TextView mPostTextView;
    public OpenGraphView mOgView;
    private CompactTweetView mTweetView;
    private LinearLayout mTweetContainer;
    private NGGPost mPost;

    public TextPostViewHolder(View itemView, PostViewType postViewType, PostCallbacks callbacks) {
        super(itemView, postViewType, callbacks);
        mPostTextView = (TextView) itemView.findViewById(R.id.post_text);
        mOgView = (OpenGraphView) itemView.findViewById(R.id.open_graph_view);
        mTweetContainer = (LinearLayout) itemView.findViewById(R.id.tweet_container);
    }

    @Override
    public void bind(NGGPost post) {
        // mPost must be set before setMargin below, which reads it to check for a repost.
        mPost = post;
        SpannableStringBuilder sb = SpannableUtil.getPostType1SpannableStringBuilder(itemView.getContext(), post.getBodyList());
        mPostTextView.setText(sb, TextView.BufferType.SPANNABLE);
        boolean isEmpty = TextUtils.isEmpty(sb);
        mPostTextView.setVisibility(isEmpty ? View.GONE: View.VISIBLE);
        setMargin(isEmpty);
        setTweet(post);
        if (LinkUtil.addLink(mPostTextView, mPost.getTalkId(), new LinkUtil.OnClickListener() {
            @Override
            public void onClicked() {
                super.onClicked();
                mCallbacks.onOpenDetail(mPost);
            }
        })) {
            // 新しく"url_base64"を取得した場合
            if (post.getUrlBase64() == null) {
                post.updateUrlBase64();
            }
        }
    }

    private void setTweet(NGGPost post) {
        // A null twitter flag counts as false; only a true flag with a tweet present shows the
        // tweet.
        if (post.getTwitterFlag() != null && post.getTwitterFlag() &&
                post.getTweet() != null) {
            mOgView.setVisibility(View.GONE);
            mTweetContainer.setVisibility(View.VISIBLE);
            // The reused tweet view is still attached to this container from the previous bind, so
            // it is removed before being added again.
            mTweetContainer.removeAllViews();
            if (mTweetView == null) {
                mTweetView = new CompactTweetView(itemView.getContext(), post.getTweet());
            } else {
                mTweetView.setTweet(post.getTweet());
            }
            mTweetContainer.addView(mTweetView);
        } else {
            mTweetContainer.setVisibility(View.GONE);
            mOgView.changeView(post.isSharedOpenGraphPost());
            mOgView.setVisibility(View.VISIBLE);
        }
    }

    private void setMargin(boolean isEmpty) {
        if (mOgView == null || mTweetContainer == null) {
            return;
        }

        // Unlike the repost holder, both views are expected in a RelativeLayout here.
        RelativeLayout.LayoutParams tweetLayoutParams = (RelativeLayout.LayoutParams) mTweetContainer.getLayoutParams();
        RelativeLayout.LayoutParams ogLayoutParams = (RelativeLayout.LayoutParams) mOgView.getLayoutParams();
        Resources resources = itemView.getContext().getResources();
        int margin = resources.getDimensionPixelOffset(R.dimen.dp12);

        // Empty text drops the top margin only for a non-repost: empty and not RT gives 0, empty
        // and RT keeps the dp12 offset, and any text keeps it.
        margin = isEmpty && !mPost.isRTPost() ? 0 : margin;
        tweetLayoutParams.setMargins(0, margin, 0, 0);
        ogLayoutParams.setMargins(0, margin, 0, 0);

        mTweetContainer.setLayoutParams(tweetLayoutParams);
        mOgView.setLayoutParams(ogLayoutParams);
    }

    @Override
    public void clear() {
        if (mOgView == null) {
            return;
        }

        mOgView.clear();
    }

    @Override
    public void loadOpenGraphData() {
        // This test is the negation of setTweet's, so preview data is fetched only while the open
        // graph view is shown.
        if (mOgView != null && mPost != null &&
                (mPost.getTwitterFlag() == null || !mPost.getTwitterFlag() || mPost.getTweet() == null)) {
            mOgView.loadOpenGraphData(mPost.getTalkId(), mPost);
        }
    }
}
