/*
 * Binds the header shared by post detail rows: the sender's thumbnail, name and formatted time. A
 * tap on the thumbnail or name opens the sender's profile. Subclasses call init with the post
 * before their own binding, then use loadImage to show and size a media thumbnail. loadImage reads
 * the post that init stored, so init must already have run with a non-null post. The same stored
 * post is read by the click handler.
 */
package jp.ixsavel.view.timeline.postdetail;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.view.activity.TabProfileActivity;

public class BasePostDetailHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private SimpleDraweeView mUserThumbnail;
    private TextView mUserName;
    private TextView mUpdateTime;

    /**
     * Holds the last non-null post given to init. It is read by onClick and loadImage, and a null
     * post passed to init leaves it unchanged.
     */
    private NGGPost mPost;

    public BasePostDetailHeaderViewHolder(View itemView) {
        super(itemView);
        mUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.post_user_thumbnail);
        mUserThumbnail.setOnClickListener(this);
        mUserName = (TextView) itemView.findViewById(R.id.post_user_name);
        mUserName.setOnClickListener(this);
        mUpdateTime = (TextView) itemView.findViewById(R.id.post_update_time);
    }

    /**
     * A null post leaves the views and mPost as they were. With no sender, thumbnail, name and
     * time are all cleared, and a null time clears the time.
     */
    public void init(NGGPost post) {
        if (post == null) {
            return;
        }
        mPost = post;
        final NGGUser postSender = post.getPostSenderSafeWay();
        if (postSender != null) {
            // Uri.parse throws on a null string, so a missing thumbnail becomes an empty URI. This
            // still replaces whatever image a recycled row was showing.
            mUserThumbnail.setImageURI(Uri.parse(postSender.getThumbnail() == null ? "" : postSender.getThumbnail()));
            mUserName.setText(postSender.getName());
            // Both the time and the other fields are set on every bind, so a recycled row never
            // keeps the previous post's time.
            if (mPost.getTime() != null) {
                mUpdateTime.setText(DateParseUtil.toDetailTime(mPost.getTime().getTime()));
            } else {
                mUpdateTime.setText("");
            }
        } else {
            mUserThumbnail.setImageURI(Uri.parse(""));
            mUserName.setText("");
            mUpdateTime.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Taps can arrive before any post is bound, or for a post without a sender or user id. In
        // those cases nothing is launched.
        if (mPost == null || mPost.getPostSenderSafeWay() == null) {
            return;
        }
        if (TextUtils.isEmpty(mPost.getPostSenderSafeWay().getUserId())) {
            return;
        }
        // Only the thumbnail and name were given this listener. The identity check keeps the
        // launch limited to those two views.
        if (v == mUserThumbnail || v == mUserName) {
            TabProfileActivity.launchActivityWithUserId(v.getContext(), mPost.getPostSenderSafeWay().getUserId(), "comment");
        }
    }

    /**
     * Hides the view for an empty URL; otherwise it makes the view visible and starts a Fresco
     * load, then sizes the view by post type. Types 3 and 7 use a width and height parsed from the
     * post's image string. Types 6 and 8 use the size of a BodyType8 from the body list, passing
     * true as the last flag. Other types keep the view's current size. A missing image string or
     * BodyType8 hides the view even though the load has already been started.
     */
    public void loadImage(final SimpleDraweeView simpleDraweeView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            simpleDraweeView.setVisibility(View.GONE);
            return;
        } else {
            simpleDraweeView.setVisibility(View.VISIBLE);
        }

        // Only failure is handled. A failed load sets the view to GONE, so it takes no space in
        // the layout. Success and intermediate images change nothing.
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                simpleDraweeView.setVisibility(View.GONE);
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
            }
        };
        DraweeController controller =
                Fresco.newDraweeControllerBuilder()
                        .setControllerListener(controllerListener)
                        .setUri(Uri.parse(imageUrl))
                        .build();
        simpleDraweeView.setController(controller);

        switch (mPost.getPostType()) {
            case 3:
            case 7:
                if (TextUtils.isEmpty(mPost.getImage())) {
                    simpleDraweeView.setVisibility(View.GONE);
                    return;
                }
                Pair<Integer, Integer> imageSize = ImageUtil.parseImageSize(mPost.getImage());
                ImageUtil.resizeView(simpleDraweeView, imageSize.first, imageSize.second, false);
                break;
            case 6: // 動画
            case 8:
                BodyDto.BodyType8 bodyType8 = null;
                // The loop does not stop at the first match. With several BodyType8 entries, the
                // last one supplies the width and height.
                for (BodyDto.BaseBodyType baseBodyType : mPost.getBodyList()) {
                    if (baseBodyType instanceof BodyDto.BodyType8) {
                        bodyType8 = (BodyDto.BodyType8) baseBodyType;
                    }
                }
                if (bodyType8 == null) {
                    simpleDraweeView.setVisibility(View.GONE);
                    return;
                }
                ImageUtil.resizeView(simpleDraweeView, bodyType8.width, bodyType8.height, true);
                break;
        }
    }
}
