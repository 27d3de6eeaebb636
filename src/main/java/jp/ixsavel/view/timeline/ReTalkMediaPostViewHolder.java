/*
 * Binds a repost row whose quoted root post is a single photo or video. Each bind fills in the
 * root author's name, avatar and official mark, the root talk name, and one media thumbnail chosen
 * by the holder's view type. Views are looked up once in the constructor and refilled on every
 * bind, so one holder can show different posts in turn. The last loaded thumbnail URL is kept
 * between binds so an unchanged image is not loaded again. Taps on the author open a profile, and
 * taps on the media open ImageFlickActivity for the repost's talk and post ids.
 */
package jp.ixsavel.view.timeline;

import android.net.Uri;
import android.support.annotation.NonNull;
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
import jp.ixsavel.view.activity.TabProfileActivity;
import jp.ixsavel.view.activity.talk.ImageFlickActivity;

/**
 * リポスト動画／写真メッセージ用
 */
public class ReTalkMediaPostViewHolder extends PostViewHolder {

    private SimpleDraweeView mMediaThumbnail;
    private ImageView mVideoPlayButton;

    private View mUserLayout;
    private TextView mRootPostUserName;
    private SimpleDraweeView mRootPostUserThumbnail;
    private ImageView mOfficialMark;
    private TextView mRootPostTalkName;

    /**
     * URL last given to mMediaThumbnail. Each bind compares against it so an unchanged thumbnail
     * is not reloaded; it is left as is when the new body has no thumbnail.
     */
    private String mCurrentImageUrl;

    public ReTalkMediaPostViewHolder(View itemView, PostViewType type, PostCallbacks callbacks) {
        super(itemView, type, callbacks);
        mMediaThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.post_media_thumbnail);
        mVideoPlayButton = (ImageView) itemView.findViewById(R.id.video_play_button);

        mUserLayout = itemView.findViewById(R.id.root_post_user_layout);
        // The holder passes itself as the listener, so taps on this layout go to the inherited
        // onClick.
        mUserLayout.setOnClickListener(this);
        mRootPostUserName = (TextView) itemView.findViewById(R.id.root_post_user_name);
        mRootPostUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.root_post_user_thumbnail);
        mOfficialMark = (ImageView) itemView.findViewById(R.id.official_mark);

        mRootPostTalkName = (TextView) itemView.findViewById(R.id.root_post_talk_name);
    }

    @Override
    public void bind(NGGPost post) {
        // Returning here leaves every view untouched, so the row keeps whatever the previous bind
        // put in it. The same holds for the root-post check below.
        if (post.getPostSenderSafeWay() == null) {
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
            // INVISIBLE rather than GONE keeps the mark's layout space whichever way the flag
            // goes.
            mOfficialMark.setVisibility(retalkUser.isOfficial() ? View.VISIBLE : View.INVISIBLE);
            // A null thumbnail skips the load and leaves the avatar from the previous bind in
            // place.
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
            mOfficialMark.setVisibility(View.INVISIBLE);
        }

        // An empty string is shown when the root post has no talk.
        mRootPostTalkName.setText(rootPost.getTalk() == null ? "" : rootPost.getTalk().getName());

        PostViewType viewType = getViewType();
        List<BodyDto.BaseBodyType> bodyList = rootPost.getBodyList();
        // With no body there is nothing to load or size, so the media view and its listeners keep
        // their previous state.
        if (bodyList == null || bodyList.size() <= 0) {
            return;
        }
        switch (viewType) {
            case RT_PHOTO:
                // For RT_PHOTO the first body is expected to be a BodyType3; any other type makes
                // this cast throw.
                BodyDto.BodyType3 body = (BodyDto.BodyType3) bodyList.get(0);
                mVideoPlayButton.setVisibility(View.GONE);
                if (body.thumbnail != null) { // No duplicate load image
                    // Example: binding "a.jpg" right after "a.jpg" skips setImageURI, while
                    // "b.jpg" after "a.jpg" loads it and then records "b.jpg".
                    if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(body.thumbnail)) {
                        mMediaThumbnail.setImageURI(Uri.parse(body.thumbnail));
                    }
                    mCurrentImageUrl = body.thumbnail;
                }
                // The tap listener is attached only when the root post is neither still sending
                // nor marked as failed.
                if (!rootPost.isSending() && !rootPost.isError()) {
                    mMediaThumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the repost's own talk and post ids from getPost(), not the root
                            // post's, and narrows the long post id to int.
                            ImageFlickActivity.launchActivity(v.getContext(), getPost().getTalkId(), (int) getPost().getPostId());
                        }
                    });
                }
                // The view is sized from the parsed size of the full image field, while the
                // thumbnail URL supplies the pixels.
                Pair<Integer, Integer> realSize = ImageUtil.parseImageSize(body.image);
                ImageUtil.resizeView(mMediaThumbnail, realSize.first, realSize.second, false);
                break;
            case RT_VIDEO:
                // The play button is shown and wired before the body type is checked, so it
                // appears even when the first body is not type 8.
                mVideoPlayButton.setVisibility(View.VISIBLE);
                mVideoPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageFlickActivity.launchActivity(v.getContext(), getPost().getTalkId(), (int) getPost().getPostId());
                    }
                });
                BodyDto.BaseBodyType body1 = bodyList.get(0);
                // Only body type 8 provides thumbnailUrl, width and height. For any other type,
                // the thumbnail is neither loaded nor resized.
                if (body1.bodyType == 8) {
                    BodyDto.BodyType8 video = (BodyDto.BodyType8) body1;
                    if (video.thumbnailUrl != null) { // No duplicate load image
                        if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(video.thumbnailUrl)) {
                            ImageUtil.loadImageWithMaxSize(video.thumbnailUrl, mMediaThumbnail, video.width, video.height, false, true);
                        }
                        mCurrentImageUrl = video.thumbnailUrl;
                    }
                    if (!rootPost.isSending() && !rootPost.isError()) {
                        mMediaThumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                ImageFlickActivity.launchActivity(v.getContext(), getPost().getTalkId(), (int) getPost().getPostId());
                            }
                        });
                    }
                    // Uses the video's reported width and height directly, with the last flag
                    // true, unlike the photo case.
                    ImageUtil.resizeView(mMediaThumbnail, video.width, video.height, true);
                }
                break;
            default:
                break;
        }
    }

}
