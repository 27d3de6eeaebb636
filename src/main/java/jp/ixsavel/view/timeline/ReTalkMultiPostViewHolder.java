/*
 * Binds a repost row whose root post holds several photos or videos. It fills in the root author,
 * the root talk name, the body text built by SpannableUtil with links added, and one media
 * thumbnail. Text taps and link taps both call openRootPost. Thumbnail and play-button taps open
 * ImageFlickActivity with the repost's talk and post ids. The view type decides whether photo
 * (BodyType3) or video (BodyType8) bodies feed the thumbnail, and any other type hides the row.
 * mCurrentImageUrl carries the last loaded URL across binds so the same image is not fetched
 * twice.
 */
package jp.ixsavel.view.timeline;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.utils.LinkUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;

/**
 * リポスト複数画像／動画用
 */
public class ReTalkMultiPostViewHolder extends PostViewHolder {

    private TextView mRootPostUserName;
    private SimpleDraweeView mRootPostUserThumbnail;
    private SimpleDraweeView mMediaThumbnail;
    private ImageView mVideoPlayButton;
    private TextView mPostText;

    /**
     * Last URL loaded into mMediaThumbnail. Each bind checks it before loading, and it is
     * overwritten with whatever thumbnail was last processed, null included.
     */
    private String mCurrentImageUrl;
    private TextView mRootPostTalkName;

    public ReTalkMultiPostViewHolder(View itemView, PostViewType type, PostCallbacks callbacks) {
        super(itemView, type, callbacks);
        mRootPostUserName = (TextView) itemView.findViewById(R.id.root_post_user_name);
        mRootPostUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.root_post_user_thumbnail);
        mMediaThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.post_media_thumbnail);
        mVideoPlayButton = (ImageView) itemView.findViewById(R.id.video_play_button);
        mPostText = (TextView) itemView.findViewById(R.id.post_text);
        // Wired once here rather than in bind, because the handler reads the current post only
        // when tapped.
        mPostText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRootPost();
            }
        });

        mRootPostTalkName = (TextView) itemView.findViewById(R.id.root_post_talk_name);

    }

    @Override
    public void bind(NGGPost post) {
        // Returns with the views untouched when post is null or the holder's current post has no
        // sender. The sender is read from getPost(), not from the argument.
        if (post == null || getPost().getSender() == null) {
            return;
        }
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
            // A null avatar URL skips the load, so the previous bind's avatar stays.
            if (retalkUser.getThumbnail() != null) {
                mRootPostUserThumbnail.setImageURI(Uri.parse(retalkUser.getThumbnail()));
            }
            mRootPostUserThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabProfileActivity.launchActivityWithUserId(v.getContext(), retalkUser.getUserId(), "talkroom");
                }
            });
        } else {
            clearRootPostUser(mRootPostUserName, mRootPostUserThumbnail);
        }
        mRootPostTalkName.setText(rootPost.getTalk() == null ? "" : rootPost.getTalk().getName());
        List<BodyDto.BaseBodyType> bodyList = rootPost.getBodyList();
        // A null list stops binding. An empty list still runs, giving empty text and no thumbnail
        // change, because the loops below find nothing.
        if (bodyList == null) {
            return;
        }
        // The text is built from the whole body list, so media bodies and text bodies go through
        // the same builder.
        SpannableStringBuilder ssb = SpannableUtil.getPostType1SpannableStringBuilder(itemView.getContext(), bodyList);
        mPostText.setText(ssb);
        // When addLink returns true, the root post's urlBase64 is filled in if it is still null,
        // so repeated binds compute it only once.
        if (LinkUtil.addLink(mPostText, getPost().getTalkId(), new LinkUtil.OnClickListener() {
            @Override
            public void onClicked() {
                // Runs the listener's base behaviour first, then opens the root post just like a
                // plain text tap.
                super.onClicked();
                openRootPost();
            }
        })) {
            if (rootPost.getUrlBase64() == null) {
                rootPost.updateUrlBase64();
            }
        }
        switch (getViewType()) {
            case RT_MULTI_PHOTO:
                mVideoPlayButton.setVisibility(View.GONE);
                // Every BodyType3 in the list is loaded into the same single view in turn. The
                // last one is what stays shown and what mCurrentImageUrl records; other body types
                // are skipped.
                for (BodyDto.BaseBodyType baseBody : bodyList) {
                    if (baseBody instanceof BodyDto.BodyType3) {
                        BodyDto.BodyType3 body = (BodyDto.BodyType3) baseBody;
                        Pair<Integer, Integer> realSize = ImageUtil.parseImageSize(body.image);
                        // Example: if the last URL was "a.jpg" and this body's is "a.jpg", the
                        // load is skipped but the view is still resized and rewired. With "b.jpg",
                        // it loads first.
                        if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(body.thumbnail)) {
                            ImageUtil.loadImageWithMaxSize(body.thumbnail, mMediaThumbnail, realSize.first, realSize.second);
                        }
                        mCurrentImageUrl = body.thumbnail;
                        ImageUtil.resizeView(mMediaThumbnail, realSize.first, realSize.second, false);
                        // Unlike the single-media holder, the tap listener is attached regardless
                        // of the root post's sending or error state.
                        mMediaThumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImageFlickActivity.launchActivity(v.getContext(), getPost().getTalkId(), (int) getPost().getPostId());
                            }
                        });

                    }
                }
                break;
            case RT_MULTI_VIDEO:
                // The play button is shown and wired even if no BodyType8 is found in the list.
                mVideoPlayButton.setVisibility(View.VISIBLE);
                mVideoPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageFlickActivity.launchActivity(v.getContext(), getPost().getTalkId(), (int) getPost().getPostId());
                    }
                });
                // Same last-one-wins walk as the photo case, but over video bodies, using their
                // own width and height and the last resize flag true.
                for (BodyDto.BaseBodyType baseBody : bodyList) {
                    if (baseBody instanceof BodyDto.BodyType8) {
                        BodyDto.BodyType8 body = (BodyDto.BodyType8) baseBody;
                        if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(body.thumbnailUrl)) {
                            ImageUtil.loadImageWithMaxSize(body.thumbnailUrl, mMediaThumbnail, body.width, body.height, false, true);
                        }
                        mCurrentImageUrl = body.thumbnailUrl;
                        ImageUtil.resizeView(mMediaThumbnail, body.width, body.height, true);
                        mMediaThumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImageFlickActivity.launchActivity(v.getContext(), getPost().getTalkId(), (int) getPost().getPostId());
                            }
                        });
                    }
                }
                break;
            default:
                // Any view type other than the two multi-media types hides the whole row.
                itemView.setVisibility(View.GONE);
                break;
        }
    }

}
