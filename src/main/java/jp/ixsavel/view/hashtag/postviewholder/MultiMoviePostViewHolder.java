/*
 * Binds a post that carries a movie. bind fills the common fields, sets the text from text bodies
 * and loads each movie body's thumbnail into one preview view, sized from the body's width and
 * height. The play button, wired once in the constructor, scans the currently bound post again at
 * tap time and opens the image preview screen in video mode with the HLS URL and dimensions. A
 * missing thumbnail URL or a failed load hides the preview.
 */
package jp.ixsavel.view.hashtag.postviewholder;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import jp.ixsavel.R;
import jp.ixsavel.data.model.TalkPost;
import jp.ixsavel.data.model.post.BasePostBody;
import jp.ixsavel.data.model.post.MoviePostBody;
import jp.ixsavel.data.model.post.PostBodyType;
import jp.ixsavel.data.model.post.TextPostBody;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.view.activity.ImagePreviewActivity;

public class MultiMoviePostViewHolder extends BasePostViewHolder {
    private SimpleDraweeView postMovie;

    public MultiMoviePostViewHolder(View itemView) {
        super(itemView);
        postMovie = (SimpleDraweeView) itemView.findViewById(R.id.post_movie);
        // The listener is attached once per holder and reads the post field at tap time, so it
        // follows whatever post the holder was last bound to.
        itemView.findViewById(R.id.movie_play_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoviePostBody movieBody = null;
                for (BasePostBody body : post.contents) {
                    // Keeps the last movie body, the one whose thumbnail bind left in postMovie, so a
                    // single tap launches a single activity.
                    if (PostBodyType.getBodyType(String.valueOf(body.bodyType)) == PostBodyType.MOVIE) {
                        movieBody = (MoviePostBody) body;
                    }
                }
                // If the post has no movie body, the tap does nothing.
                if (movieBody != null) {
                    v.getContext().startActivity(new ImagePreviewActivity.IntentBuilder(v.getContext())
                            .video(movieBody.thumbnailUrl, movieBody.movieUrlHls, movieBody.height, movieBody.width).build());
                }
            }
        });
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

        for (BasePostBody body : post.contents) {
            if (PostBodyType.getBodyType(String.valueOf(body.bodyType)) == PostBodyType.TEXT) {
                TextPostBody textPostBody = (TextPostBody) body;
                text.setText(textPostBody.text);
            } else if (PostBodyType.getBodyType(String.valueOf(body.bodyType)) == PostBodyType.MOVIE) {
                MoviePostBody movieBody = (MoviePostBody) body;
                loadImage(postMovie, movieBody.thumbnailUrl, movieBody.height, movieBody.width);
            }
        }
    }

    /**
     * The parameters run height then width; resizeView below takes width then height.
     */
    private void loadImage(final SimpleDraweeView view, String imageUrl, int height, int width) {
        if (TextUtils.isEmpty(imageUrl)) {
            view.setVisibility(View.GONE);
            return;
        }
        // Needed because holders are recycled: a view hidden by an earlier empty URL or failed
        // load would otherwise stay hidden.
        view.setVisibility(View.VISIBLE);
        DraweeController contoller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                    }

                    // On failure the stack trace is printed and the preview hidden; only this
                    // callback does any work.
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        throwable.printStackTrace();
                        view.setVisibility(View.GONE);
                    }
                })
                .setUri(Uri.parse(imageUrl))
                .build();
        view.setController(contoller);
        // Resizing happens after the controller is set, and uses the body's own dimensions rather
        // than the loaded image's.
        ImageUtil.resizeView(view, width, height, true);
    }
}
