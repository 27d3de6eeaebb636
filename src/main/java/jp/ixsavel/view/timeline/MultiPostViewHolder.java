/*
 * Binds posts that combine text with a photo or video. Every bind first renders the whole body
 * list as styled text with links, then the view type picks the media to show: MULTI_PHOTO uses the
 * first photo body, MULTI_VIDEO the video body and then any photo bodies over it. The last photo
 * thumbnail url is kept across binds so an unchanged photo is not reloaded. Taps on media open
 * ImageFlickActivity unless the post is sending or failed.
 */
package jp.ixsavel.view.timeline;

import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;

public class MultiPostViewHolder extends PostViewHolder {

    private SimpleDraweeView mMediaThumbnail;
    private ImageView mVideoPlayButton;
    private TextView mPostText;
    /**
     * Last photo thumbnail url loaded into mMediaThumbnail; only photo bodies update it, and video
     * thumbnails load without checking it.
     */
    private String mCurrentImageUrl;

    public MultiPostViewHolder(View itemView, PostViewType viewType,
                               PostCallbacks callbacks) {
        super(itemView, viewType, callbacks);
        mMediaThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.post_media_thumbnail);
        mVideoPlayButton = (ImageView) itemView.findViewById(R.id.video_play_button);
        mPostText = (TextView) itemView.findViewById(R.id.post_text);
    }

    @Override
    public void bind(final NGGPost post) {
        PostViewType viewType = getViewType();

        List<BodyDto.BaseBodyType> bodyList = post.getBodyList();
        // The text is set before the media branch, so the early returns below still leave it
        // rebound for this post.
        SpannableStringBuilder str = SpannableUtil.getPostType1SpannableStringBuilder(itemView.getContext(),
                bodyList);
        mPostText.setText(str);
        // When addLink returns true, the post's base64 url is computed and cached on the post; a
        // later bind sees it non-null and skips the update.
        if (LinkUtil.addLink(mPostText, post.getTalkId(), new LinkUtil.OnClickListener() {
            @Override
            public void onClicked() {
                // A tap on the linked text runs the base listener's onClicked first, then opens
                // the post detail through the callbacks.
                super.onClicked();
                mCallbacks.onOpenDetail(post);
            }
        })) {
            if (post.getUrlBase64() == null) {
                post.updateUrlBase64();
            }
        }

        switch (viewType) {
            case MULTI_PHOTO:
                // Hidden here for the empty-body return and again below for the normal path.
                mVideoPlayButton.setVisibility(View.GONE);
                // With no bodies the thumbnail is hidden; a later bind with bodies shows it again.
                if (bodyList == null || bodyList.size() <= 0) {
                    mMediaThumbnail.setVisibility(View.GONE);
                    return;
                }
                mMediaThumbnail.setVisibility(View.VISIBLE);
                mVideoPlayButton.setVisibility(View.GONE);
                // only the first photo body is shown
                for (BodyDto.BaseBodyType baseBodyType : bodyList) {
                    if (baseBodyType instanceof BodyDto.BodyType3) {
                        BodyDto.BodyType3 body3 = (BodyDto.BodyType3) baseBodyType;
                        if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(body3.thumbnail)) {
                            ImageUtil.loadImageWithMaxSize(body3.thumbnail, mMediaThumbnail);
                        }
                        mCurrentImageUrl = body3.thumbnail;
                        Pair<Integer, Integer> imageSize = ImageUtil.parseImageSize(body3.image);
                        ImageUtil.resizeView(mMediaThumbnail, imageSize.first, imageSize.second, false);
                        // Sending or failed posts get a null listener, so a recycled holder drops
                        // the previous post's tap target.
                        if (!post.isSending() && !post.isError()) {
                            mMediaThumbnail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ImageFlickActivity.launchActivity(
                                            v.getContext(),
                                            getPost().getTalkId(),
                                            (int) getPost().getPostId());
                                }
                            });
                        } else {
                            mMediaThumbnail.setOnClickListener(null);
                        }
                        return;
                    }
                }
                break;
            case MULTI_VIDEO:
                mVideoPlayButton.setVisibility(View.VISIBLE);
                // A fresh listener on each bind; it checks the captured post for sending or
                // failed, but opens the activity for getPost().
                mVideoPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (post.isSending() || post.isError()) {
                            return;
                        }
                        ImageFlickActivity.launchActivity(
                                v.getContext(),
                                getPost().getTalkId(),
                                (int) getPost().getPostId());
                    }
                });

                // Hides the whole row, not just the media; a later bind with bodies makes itemView
                // visible again.
                if (bodyList == null || bodyList.size() <= 0) {
                    itemView.setVisibility(View.GONE);
                    return;
                }
                itemView.setVisibility(View.VISIBLE);
                mVideoPlayButton.setVisibility(View.VISIBLE);
                // Ends as the last BodyType8 in the list: each match loads its thumbnail and
                // resizes both views, so with bodies [video A, video B] B's thumbnail and size
                // win.
                BodyDto.BodyType8 body = null;
                for (BodyDto.BaseBodyType baseBodyType : bodyList) {
                    if (baseBodyType instanceof BodyDto.BodyType8) {
                        body = (BodyDto.BodyType8) baseBodyType;
                        ImageUtil.loadImageWithMaxSize(body.thumbnailUrl, mMediaThumbnail, body.width, body.height, false, true);
                        ImageUtil.resizeView(mMediaThumbnail, body.width, body.height, true);
                        ImageUtil.resizeView(mVideoPlayButton, body.width, body.height, true);
                    }
                }
                // Without a video body, the photo pass below is skipped.
                if (body == null) {
                    break;
                }
                // Any photo body then replaces the video thumbnail as the displayed image and
                // records its url.
                for (BodyDto.BaseBodyType baseBodyType : bodyList) {
                    if (baseBodyType instanceof BodyDto.BodyType3) {
                        BodyDto.BodyType3 body3 = (BodyDto.BodyType3) baseBodyType;
                        // Width and height come from the video body, so the photo is fitted into
                        // the video's frame rather than its own size.
                        int width = body.width;
                        int height = body.height;
                        if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(body3.thumbnail)) {
                            ImageUtil.loadImageWithMaxSize(body3.thumbnail, mMediaThumbnail, width, height);
                        }
                        mCurrentImageUrl = body3.thumbnail;
                        ImageUtil.loadImageWithMaxSize(body3.thumbnail, mMediaThumbnail, width, height);
                        ImageUtil.resizeView(mMediaThumbnail, width, height, true);
                        ImageUtil.resizeView(mVideoPlayButton, width, height, true);
                    }
                }
                break;
        }
    }
}
