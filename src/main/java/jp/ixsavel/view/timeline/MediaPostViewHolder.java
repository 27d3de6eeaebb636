/*
 * Binds single photo and single video posts into a row holding a thumbnail and a play button. The
 * view type fixed at construction picks the branch in bind: PHOTO reads the first body as a photo
 * body, VIDEO reads a body of type 8. Each bind stores the post for the play button listener and
 * remembers the last thumbnail url, so a recycled holder bound to the same image skips the reload.
 * Taps open ImageFlickActivity for the post only once it is neither sending nor failed.
 */
package jp.ixsavel.view.timeline;

import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;

public class MediaPostViewHolder extends PostViewHolder {

    private SimpleDraweeView mMediaThumbnail;
    private ImageView videoPlayButton;
    // last loaded thumbnail url, used to skip reloading the same image
    private String mCurrentImageUrl;
    /**
     * Set on every bind and read by the play button listener, which is created once in the
     * constructor and so must look up the current post here rather than capture one.
     */
    private NGGPost mPost;

    public MediaPostViewHolder(View itemView, PostViewType viewType,
                               PostCallbacks callbacks) {
        super(itemView, viewType, callbacks);
        mMediaThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.post_media_thumbnail);
        videoPlayButton = (ImageView) itemView.findViewById(R.id.video_play_button);
        // Attached once for the holder's lifetime; only the VIDEO type reacts, so the button does
        // nothing for PHOTO holders, where bind hides it anyway.
        videoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (getViewType()) {
                    case VIDEO:
                        // Ignores taps while the post is sending or failed, matching the rule bind
                        // applies to the thumbnail listener.
                        if (mPost.isSending() || mPost.isError()) {
                            return;
                        }
                        ImageFlickActivity.launchActivity(
                                v.getContext(),
                                mPost.getTalkId(),
                                (int) mPost.getPostId());
                        break;
                }
            }
        });
    }

    @Override
    public void bind(final NGGPost post) {
        PostViewType viewType = getViewType();
        // Stored before the empty-body check, so the play button targets this post even when
        // nothing else is rebound.
        mPost = post;
        List<BodyDto.BaseBodyType> bodyList = post.getBodyList();
        // A null or empty body list returns here, leaving the thumbnail, its listener and its size
        // as an earlier bind set them.
        if (bodyList == null || bodyList.size() <= 0) {
            return;
        }
        switch (viewType) {
            case PHOTO:
                // PHOTO expects the first body to be a BodyType3; any other type there throws
                // ClassCastException.
                BodyDto.BodyType3 body3 = (BodyDto.BodyType3) bodyList.get(0);
                videoPlayButton.setVisibility(View.GONE);

                if (body3.thumbnail != null) {
                    // Example: rebinding with the same thumbnail string skips
                    // loadImageWithMaxSize, while the first bind or a different url loads it; a
                    // null thumbnail neither loads nor updates the stored url.
                    if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(body3.thumbnail)) {
                        ImageUtil.loadImageWithMaxSize(body3.thumbnail, mMediaThumbnail);
                    }
                    mCurrentImageUrl = body3.thumbnail;
                }
                // The click listener is only set for sent posts; it is cleared for sending or
                // failed posts.
                if (!post.isSending() && !post.isError()) {
                    mMediaThumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageFlickActivity.launchActivity(
                                    v.getContext(),
                                    post.getTalkId(),
                                    (int) post.getPostId());
                        }
                    });
                } else {
                    mMediaThumbnail.setOnClickListener(null);
                }

                // The view is sized from the full image's dimensions parsed from body3.image, not
                // from the thumbnail.
                Pair<Integer, Integer> imageSize = ImageUtil.parseImageSize(body3.image);
                ImageUtil.resizeView(mMediaThumbnail, imageSize.first, imageSize.second, false);
                break;
            case VIDEO:
                // Bodies other than type 8 leave the play button visible but do not load, resize
                // or change the thumbnail listener.
                videoPlayButton.setVisibility(View.VISIBLE);

                BodyDto.BaseBodyType body = bodyList.get(0);
                // The body type is checked before casting, so a non-video first body is skipped
                // rather than throwing.
                if (body.bodyType == 8) {
                    BodyDto.BodyType8 body8 = ((BodyDto.BodyType8) body);
                    if (body8.thumbnailUrl != null) {
                        if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(body8.thumbnailUrl)) {
                            ImageUtil.loadImageWithMaxSize(body8.thumbnailUrl, mMediaThumbnail, body8.width, body8.height, false, true);
                        }
                        mCurrentImageUrl = body8.thumbnailUrl;
                    }
                    if (!post.isSending() && !post.isError()) {
                        mMediaThumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                ImageFlickActivity.launchActivity(
                                        v.getContext(),
                                        post.getTalkId(),
                                        (int) post.getPostId());
                            }
                        });
                    } else {
                        mMediaThumbnail.setOnClickListener(null);
                    }
                    // Sized from the width and height carried in the video body itself.
                    ImageUtil.resizeView(mMediaThumbnail, body8.width, body8.height, true);
                }
                break;
        }
    }
}
