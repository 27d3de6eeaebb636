/*
 * Fills a timeline row that reposts a text post: the root post's sender, talk name and body text
 * with links, followed by either a compact tweet or an open graph preview. bind stores the row's
 * post in mPost, which loadOpenGraphData later reads to fetch preview data for the root post, so
 * bind must run first. setTweet and loadOpenGraphData use complementary tests, so preview data is
 * fetched only when the open graph view is the one shown. clear resets the open graph view.
 */
package jp.ixsavel.view.timeline;

import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.twitter.sdk.android.tweetui.CompactTweetView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.component.OpenGraphView;

public class ReTalkTextPostViewHolder extends PostViewHolder implements OpenGraphView.OGViewHolder {
    private TextView mRootPostUserName;
    private SimpleDraweeView mRootPostUserThumbnail;
    private ImageView mOfficialMark;
    private TextView mPostText;
    private OpenGraphView mOgView;
    /**
     * Created on the first tweet and reused afterwards, moved between binds with removeAllViews
     * and addView.
     */
    private CompactTweetView mTweetView;
    private LinearLayout mTweetContainer;
    private TextView mRootPostTalkName;

    /**
     * The last post passed to bind, null until then; loadOpenGraphData reads its root post.
     */
    private NGGPost mPost;

    public ReTalkTextPostViewHolder(View itemView, PostViewType postViewType, PostCallbacks callbacks) {
        super(itemView, postViewType, callbacks);
        mRootPostUserName = (TextView) itemView
                .findViewById(R.id.root_post_user_name);
        mRootPostUserThumbnail = (SimpleDraweeView) itemView
                .findViewById(R.id.root_post_user_thumbnail);
        mOfficialMark = (ImageView) itemView
                .findViewById(R.id.official_mark);
        mPostText = (TextView) itemView
                .findViewById(R.id.post_text);

        mPostText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRootPost();
            }
        });
        mOgView = (OpenGraphView) itemView
                .findViewById(R.id.open_graph_view);

        mTweetContainer = (LinearLayout) itemView
                .findViewById(R.id.tweet_container);
        mRootPostTalkName = (TextView) itemView.findViewById(R.id.root_post_talk_name);
    }

    @Override
    public void bind(NGGPost post) {

        // mPost is set before the null check, so binding null also makes loadOpenGraphData do
        // nothing.
        mPost = post;
        if (mPost == null) {
            return;
        }

        final NGGPost rootPost = post.getRootPost();
        // A missing root post stops here with no view changed, and loadOpenGraphData also skips
        // such a post.
        if (rootPost == null) {
            return;
        }
        final NGGUser retalkUser = rootPost.getPostSenderSafeWay();

        if (retalkUser != null) {
            mRootPostUserName.setText(retalkUser.getName());
            mRootPostUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabProfileActivity.launchActivityWithUserId(v.getContext(), retalkUser.getUserId(), "talkroom");
                }
            });
            mOfficialMark
                    .setVisibility(retalkUser.isOfficial() ? View.VISIBLE
                            : View.INVISIBLE);
            if (retalkUser.getThumbnail() != null) {
                mRootPostUserThumbnail
                        .setImageURI(Uri.parse(retalkUser.getThumbnail()));
            }
            mRootPostUserThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabProfileActivity.launchActivityWithUserId(v.getContext(), retalkUser.getUserId(), "talkroom");
                }
            });
        } else {
            clearRootPostUser(mRootPostUserName, mRootPostUserThumbnail);
            mOfficialMark.setVisibility(View.INVISIBLE);
        }
        mRootPostTalkName.setText(rootPost.getTalk() == null ? "" : rootPost.getTalk().getName());
        // The whole root body list is rendered, including its first element.
        SpannableStringBuilder sb = SpannableUtil.getPostType1SpannableStringBuilder(itemView.getContext(), rootPost.getBodyList());
        // One emptiness test drives both the margin and the visibility: empty text hides the text
        // view and puts the tweet or preview flush at the top.
        boolean isEmpty = TextUtils.isEmpty(sb);
        setMargin(isEmpty);
        mPostText.setText(sb, TextView.BufferType.SPANNABLE);
        mPostText.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        // The link handler uses the talk id of the row's own post and opens the root post after
        // the default LinkUtil handling.
        boolean isLinkAdded = LinkUtil.addLink(
                mPostText, getPost().getTalkId(), new LinkUtil.OnClickListener() {
                    @Override
                    public void onClicked() {
                        super.onClicked();
                        openRootPost();
                    }
                });
        setTweet(rootPost);

        // 新しく"url_base64"を取得した場合
        if (isLinkAdded && rootPost.getUrlBase64() == null) {
            rootPost.updateUrlBase64();
        }
    }

    private void setTweet(NGGPost post) {
        // A null twitter flag counts as false, so the tweet branch needs the flag to be true and a
        // tweet to be present.
        if (post.getTwitterFlag() != null && post.getTwitterFlag() &&
                post.getTweet() != null) {
            mOgView.setVisibility(View.GONE);
            mTweetContainer.setVisibility(View.VISIBLE);
            // The reused tweet view is still a child of this container from the previous bind, and
            // Android throws when a view that already has a parent is added again, so the
            // container is emptied first.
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

    /**
     * The casts assume both views sit in a LinearLayout in this row's layout.
     */
    private void setMargin(boolean isEmpty) {
        if (mOgView == null || mTweetContainer == null) {
            return;
        }

        LinearLayout.LayoutParams tweetLayoutParams = (LinearLayout.LayoutParams) mTweetContainer.getLayoutParams();
        LinearLayout.LayoutParams ogLayoutParams = (LinearLayout.LayoutParams) mOgView.getLayoutParams();
        Resources resources = itemView.getContext().getResources();
        int margin = resources.getDimensionPixelOffset(R.dimen.dp12);

        // With text, the top margin of both views is the R.dimen.dp12 offset in pixels; with empty
        // text it is 0.
        margin = isEmpty ? 0 : margin;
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
        if (mPost == null) {
            return;
        }

        NGGPost rootPost = mPost.getRootPost();
        // Preview data is loaded for the root post only when setTweet would show the open graph
        // view; the request uses the row post's talk id.
        if (mOgView != null && rootPost !=  null &&
                (rootPost.getTwitterFlag() == null || !rootPost.getTwitterFlag() ||
                rootPost.getTweet() == null)) {
            mOgView.loadOpenGraphData(mPost.getTalkId(), mPost.getRootPost());
        }
    }
}
