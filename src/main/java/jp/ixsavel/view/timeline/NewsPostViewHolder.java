/*
 * Binds a news post whose first body carries a title, image and article url. bind stores that body
 * in mNews, and the content area, thumbnail and title share one click behaviour that reads mNews
 * at click time and opens the article in WebViewActivity. For post type 5 the ids and thumbnail
 * come from the root post and its talk; otherwise the talk is fetched through TalkModelHandler and
 * the activity opens when it arrives.
 */
package jp.ixsavel.view.timeline;

import android.content.Context;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.view.activity.WebViewActivity;

public class NewsPostViewHolder extends PostViewHolder {

    private SimpleDraweeView mNewsThumbnail;
    private TextView mNewsTitle;
    // last loaded thumbnail url, used to skip reloading the same image
    private String mCurrentImageUrl;
    /**
     * News body of the current bind; null after a bind with no bodies, which makes every click
     * listener do nothing.
     */
    private BodyDto.BodyType9 mNews;

    public NewsPostViewHolder(View itemView, PostCallbacks callbacks) {
        super(itemView, PostViewType.NEWS, callbacks);
        mNewsThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.post_news_thumbnail);
        mNewsTitle = (TextView) itemView.findViewById(R.id.post_news_title);

        // The content listener is attached once; the thumbnail and title get new listeners per
        // bind, and all of them read mNews when clicked.
        itemView.findViewById(R.id.post_content).setOnClickListener(new OpenWebClickListener());
    }

    @Override
    public void bind(NGGPost post) {
        List<BodyDto.BaseBodyType> bodyList = post.getBodyList();
        // An empty body list clears mNews, so a later click does nothing instead of opening a
        // previous post's article.
        if (bodyList == null || bodyList.size() <= 0) {
            mNews = null;
            return;
        }

        // Expects the first body to be a BodyType9; any other type throws ClassCastException.
        mNews = ((BodyDto.BodyType9) bodyList.get(0));
        mNewsThumbnail.setOnClickListener(new OpenWebClickListener());

        // FOCUS_CROP with focus point (0, 0) keeps the top-left corner of the image in view when
        // it is cropped.
        mNewsThumbnail.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
        mNewsThumbnail.getHierarchy().setActualImageFocusPoint(new PointF(0.0f, 0.0f));
        // A null or empty image clears the picture, forgets the url so the next non-empty image
        // always loads, and hides the view.
        if(TextUtils.isEmpty(mNews.image)) {
            mNewsThumbnail.setImageURI("");
            mCurrentImageUrl = null;
            mNewsThumbnail.setVisibility(View.GONE);
        } else {
            mNewsThumbnail.setVisibility(View.VISIBLE);
            if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(mNews.image)) {
                ImageUtil.loadImageWithMaxSize(mNews.image, mNewsThumbnail,
                        mNews.imageWidth, mNews.imageHeight);
            }
            mCurrentImageUrl = mNews.image;
            // Height is capped at the width so the view is never taller than wide: 400x600 is
            // sized as 400x400, while 600x400 stays 600x400.
            ImageUtil.resizeView(mNewsThumbnail,
                    mNews.imageWidth,
                    mNews.imageHeight > mNews.imageWidth ? mNews.imageWidth : mNews.imageHeight, false);
        }
        mNewsTitle.setText(mNews.title);
        mNewsTitle.setOnClickListener(new OpenWebClickListener());
    }

    private void openWebView(BodyDto.BodyType9 news, NGGPost post) {
        Context context = itemView.getContext();
        // Type 5 posts pass both their own ids and the root post's ids, plus the root talk's
        // thumbnail when that talk is non-null.
        if (post.getPostType() == 5) {
            NGGPost parentPost = post.getRootPost();
            NGGTalk parentTalk = parentPost.getPostTalk();
            WebViewActivity.launchActivityForNews(context, news.url,
                    getPost().getTalkId(),
                    parentPost.getTalkId(),
                    (int) post.getPostId(),
                    (int) parentPost.getPostId(),
                    parentPost.getLocalId(),
                    parentTalk != null ? parentTalk.getThumbnail() : null,
                    news.title);
        } else {
            // Other posts pass the fetched talk's id as both talk ids and this post's id as both
            // post ids; nothing opens until the observable emits a talk.
            new TalkModelHandler(context)
                    .getTalkWithObservable(post.getTalkId())
                    .subscribe(new CrashlyticsObserver<NGGTalk>() {
                        @Override
                        public void onNext(NGGTalk nggTalk) {
                            WebViewActivity.launchActivityForNews(context, news.url,
                                    nggTalk.getTalkId(),
                                    nggTalk.getTalkId(),
                                    (int) post.getPostId(),
                                    (int) post.getPostId(),
                                    post.getLocalId(),
                                    nggTalk.getThumbnail(),
                                    news.title);
                        }
                    });
        }
    }

    /**
     * Inner class so it can read the holder's mNews and getPost() at click time; a null mNews
     * ignores the click.
     */
    private class OpenWebClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mNews != null) {
                openWebView(mNews, getPost());
            }
        }
    }
}
