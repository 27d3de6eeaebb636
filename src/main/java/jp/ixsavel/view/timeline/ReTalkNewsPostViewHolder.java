/*
 * Binds a repost row whose root post is a news item: the root author, the root talk name, and a
 * news card with thumbnail, title and a shortened opening taken from a BodyType9 body. The holder
 * always uses the RT_NEWS view type. The bound BodyType9 is kept in mNews, so the click handler
 * can later hand its URL and title to WebViewActivity. That handler overrides the inherited one
 * for the three card views only, and other clicks fall through to the superclass.
 */
package jp.ixsavel.view.timeline;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.WebViewActivity;

/**
 * ニュース（リポスト）メッセージ用
 */

public class ReTalkNewsPostViewHolder extends PostViewHolder implements View.OnClickListener {

    private SimpleDraweeView mNewsThumbnail;
    private TextView mNewsTitle;
    private TextView mNewsOpening;
    /**
     * The last BodyType9 bound, read later by onClick. bind assigns it before attaching the card
     * listeners, so a tap sees the item that set them.
     */
    private BodyDto.BodyType9 mNews;
    private TextView mRootPostUserName;
    private SimpleDraweeView mRootPostUserThumbnail;
    private ImageView mOfficialMark;

    /**
     * Last news image URL loaded into mNewsThumbnail. It is reset to null when the item has no
     * image, so the next image is always fetched.
     */
    private String mCurrentImageUrl;

    private TextView mRootPostTalkName;

    public ReTalkNewsPostViewHolder(View itemView, PostCallbacks callbacks) {
        super(itemView, PostViewType.RT_NEWS, callbacks);
        mRootPostUserName = (TextView) itemView.findViewById(R.id.root_post_user_name);
        mRootPostUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.root_post_user_thumbnail);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);

        mNewsThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.post_news_thumbnail);
        mNewsTitle = (TextView) itemView.findViewById(R.id.post_news_title);
        mNewsOpening = (TextView) itemView.findViewById(R.id.post_news_opening);
        mRootPostTalkName = (TextView) itemView.findViewById(R.id.root_post_talk_name);
    }

    @Override
    public void bind(NGGPost post) {
        // A missing root post returns before any view is changed.
        final NGGPost rootPost = post.getRootPost();
        // rootPostがnullの時は表示しない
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
            // INVISIBLE keeps the mark's layout space whether or not the user is official.
            mOfficialMark.setVisibility(retalkUser.isOfficial() ? View.VISIBLE : View.INVISIBLE);
            mRootPostUserThumbnail.setImageURI(Uri.parse(TextUtils.isEmpty(retalkUser.getThumbnail()) ? "" : retalkUser.getThumbnail()));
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
        List<BodyDto.BaseBodyType> bodyList = rootPost.getBodyList();
        if (bodyList == null) {
            return;
        }
        // Each BodyType9 overwrites the card in turn, so the last one wins. An empty url returns
        // from bind at once, leaving any later bodies and the rest of the card unbound.
        for (BodyDto.BaseBodyType baseBody : bodyList) {
            if (baseBody instanceof BodyDto.BodyType9) {
                mNews = (BodyDto.BodyType9) baseBody;
                if (TextUtils.isEmpty(mNews.url)) {
                    return;
                }
                // FOCUS_CROP with focus point (0, 0) crops toward the top-left corner, so that
                // part of the image stays visible.
                mNewsThumbnail.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
                mNewsThumbnail.getHierarchy().setActualImageFocusPoint(new PointF(0.0f, 0.0f));
                mNewsThumbnail.setOnClickListener(this);
                // With no image, the view is cleared and hidden, and the cached URL is dropped.
                if (TextUtils.isEmpty(mNews.image)) {
                    mNewsThumbnail.setImageURI("");
                    mCurrentImageUrl = null;
                    mNewsThumbnail.setVisibility(View.GONE);
                } else {
                    mNewsThumbnail.setVisibility(View.VISIBLE);
                    if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(mNews.image)) {
                        ImageUtil.loadImageWithMaxSize(mNews.image, mNewsThumbnail, mNews.imageWidth, mNews.imageHeight);
                    }
                    mCurrentImageUrl = mNews.image;
                    // The height is capped at the width, so the box is never taller than square.
                    // For example, 400x600 becomes 400x400, while 600x400 stays 600x400.
                    ImageUtil.resizeView(mNewsThumbnail, mNews.imageWidth, mNews.imageHeight > mNews.imageWidth ? mNews.imageWidth : mNews.imageHeight, false);
                }
                mNewsTitle.setText(mNews.title);
                mNewsTitle.setOnClickListener(this);
                String opening = mNews.detail;
                if (TextUtils.isEmpty(opening)) {
                    mNewsOpening.setVisibility(View.GONE);
                } else {
                    mNewsOpening.setVisibility(View.VISIBLE);
                    // Text longer than 60 characters is cut to its first 59, and "..." is appended
                    // in every non-empty case. For example, 100 characters gives 62, and 20
                    // characters gives 23.
                    if (opening.length() > 60) {
                        opening = opening.substring(0, 59);
                    }
                    opening = opening + "...";
                    mNewsOpening.setText(opening);
                    mNewsOpening.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, so only the three news views open the article.
        if (v == mNewsOpening || v == mNewsTitle || v == mNewsThumbnail) {
            openWebView(mNews, getPost());
        } else {
            super.onClick(v);
        }
    }

    private void openWebView(BodyDto.BodyType9 news, NGGPost post) {
        Context context = itemView.getContext();
        // For post type 5, the root post supplies the second talk id, the second post id, the
        // local id and the talk thumbnail. If that root post is null, nothing opens.
        if (post.getPostType() == 5) {
            NGGPost rootPost = post.getRootPost();
            if (rootPost != null) {
                NGGTalk postTalk = rootPost.getPostTalk();
                // The first talk id comes from the holder's current post, not the root post.
                WebViewActivity.launchActivityForNews(context, news.url, getPost().getTalkId(), rootPost.getTalkId(),
                        (int) post.getPostId(), (int) rootPost.getPostId(), rootPost.getLocalId(),
                        (postTalk != null ? postTalk.getThumbnail() : null), news.title);
            }
        } else {
            // Otherwise the talk is loaded by the post's own talk id through TalkModelHandler. The
            // same talk id and the same post id then fill both pairs of id arguments.
            NGGTalk talk = new TalkModelHandler(context).getTalk(post.getTalkId());
            WebViewActivity.launchActivityForNews(context, news.url, talk.getTalkId(), talk.getTalkId(),
                    (int) post.getPostId(), (int) post.getPostId(), post.getLocalId(), talk.getThumbnail(), news.title);

        }
    }

}
