/*
 * Binds a post that carries a photo. The common fields are filled, text bodies go to the text
 * view, and each photo body's thumbnail is loaded into one image view that opens the image preview
 * screen when tapped. The view's size comes from dimensions parsed out of the image URL, and an
 * empty URL or a failed load hides the view.
 */
package jp.ixsavel.view.hashtag.postviewholder;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import jp.ixsavel.R;
import jp.ixsavel.data.model.TalkPost;
import jp.ixsavel.data.model.post.BasePostBody;
import jp.ixsavel.data.model.post.PhotoPostBody;
import jp.ixsavel.data.model.post.PostBodyType;
import jp.ixsavel.data.model.post.TextPostBody;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.view.activity.ImagePreviewActivity;

public class MultiPhotoPostViewHolder extends BasePostViewHolder {
    private SimpleDraweeView postImage;

    public MultiPhotoPostViewHolder(View itemView) {
        super(itemView);
        postImage = (SimpleDraweeView) itemView.findViewById(R.id.post_image);
    }

    public void bind(TalkPost post) {
        this.post = post;
        text.setPost(post);
        thumbnail.setImageURI(Uri.parse(post.user.thumbnailUrl));
        userName.setText(post.user.name);
        talkName.setText(post.talk.name);
        setCount(commentButton, post.totalCommentCount);
        setCount(retalkButton, post.totalRtCount);
        setCount(likeButton, post.totalLikeCount);
        registerDate.setText(DateParseUtil.toTimeOrDay(itemView.getContext(), post.registerDate.getTime() * 1000));

        for (final BasePostBody body : post.contents) {
            if (PostBodyType.getBodyType(String.valueOf(body.bodyType)) == PostBodyType.TEXT) {
                TextPostBody textPostBody = (TextPostBody) body;
                text.setText(textPostBody.text);
            } else if (PostBodyType.getBodyType(String.valueOf(body.bodyType)) == PostBodyType.PHOTO) {
                final PhotoPostBody photoBody = (PhotoPostBody) body;
                loadImage(postImage, photoBody.thumbnail);
                // A new listener is set for each photo body, so with several photos the last one
                // sets both the shown image and the tap target; the preview opens the same
                // thumbnail URL.
                postImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(new ImagePreviewActivity.IntentBuilder(v.getContext())
                                .url(photoBody.thumbnail).build());
                    }
                });
            }
        }
    }

    private void loadImage(final SimpleDraweeView view, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            view.setVisibility(View.GONE);
            return;
        }
        // Reset on every load so that a recycled holder hidden by an earlier bind shows again.
        view.setVisibility(View.VISIBLE);
        DraweeController contoller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                    }

                    // A failed load prints its trace and hides the view; the other callbacks are
                    // left empty.
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        throwable.printStackTrace();
                        view.setVisibility(View.GONE);
                    }
                })
                .setUri(Uri.parse(imageUrl))
                .build();
        view.setController(contoller);
        // The size comes from the URL through ImageUtil rather than from the body. first is passed
        // where the movie holder passes width, and second where it passes height.
        Pair<Integer, Integer> size = ImageUtil.parseImageSize(imageUrl);
        ImageUtil.resizeView(view, size.first, size.second, false);
    }
}
