/*
 * Shows a grid of local image or video thumbnails and reports taps back through a listener. The
 * adapter holds an image list, a video list and a mode flag; getItemCount and onBindViewHolder
 * read only the list that the flag selects. Each holder forces its item height to the thumbnail
 * side and loads a resized thumbnail file with Fresco. On click or long click, a holder passes the
 * thumbnail path and the full-size image or video path to the listener.
 */
package jp.ixsavel.view.component.keyboard;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.data.model.LocalImage;
import jp.ixsavel.data.model.LocalVideo;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.utils.animation.BounceAnimator;

public class ImageGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Pixel size used as every item's height and as the decode target for both thumbnail width and
     * height.
     */
    private final int THUMBNAIL_SIDE;
    private final List<LocalImage> mLocalImages = new ArrayList<>();
    private final List<LocalVideo> mLocalVideos = new ArrayList<>();
    private final OnItemClickListener mListener;
    /**
     * Chooses which list is counted and bound; addVideos sets it true and no method here sets it
     * back, so after videos are added the image list is no longer shown.
     */
    private boolean mIsVideo = false;

    /**
     * Both callbacks receive the thumbnail path first, then the original image path or, for a
     * video, the video file path.
     */
    public interface OnItemClickListener {
        void onItemClick(String path, String originalPath);

        void onItemLongClick(String path, String originalPath);
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        private final SimpleDraweeView mImageThumbnail;
        private final TextView mDuration;
        /**
         * Per-holder mode that decides whether the click handlers read mVideo or mImage; it starts
         * from the adapter mode at creation and bind(LocalVideo) forces it true.
         */
        private boolean mIsVideo;
        private LocalVideo mVideo;
        private LocalImage mImage;

        /**
         * isVideo sets the holder's initial mode; binding a video switches it to video mode for
         * click handling.
         */
        ImageViewHolder(View view, boolean isVideo) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            mImageThumbnail = (SimpleDraweeView) view.findViewById(R.id.image_thumbnail);
            final BounceAnimator.Builder b = new BounceAnimator.Builder(view);
            // Scales the item to 0.9 on press and back to 1.0 on release or cancel; returning
            // false leaves the event to the click and long-click listeners.
            mImageThumbnail.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            b.from(1.0f).to(0.9f).build().start();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            b.from(0.9f).to(1.0f).build().start();
                            break;
                    }
                    return false;
                }
            });
            mDuration = (TextView) view.findViewById(R.id.video_duration);
            this.mIsVideo = isVideo;
            // The same handlers are attached to the item view and to the thumbnail, so a tap on
            // either reports the same paths.
            mImageThumbnail.setOnClickListener(this);
            mImageThumbnail.setOnLongClickListener(this);
            fixHeight();
        }

        /**
         * The cast assumes the RecyclerView uses a GridLayoutManager, whose layout params the item
         * inflated against the parent carries.
         */
        private void fixHeight() {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
            lp.height = THUMBNAIL_SIDE;
            itemView.setLayoutParams(lp);
        }

        public void bind(LocalImage localImage) {
            if (localImage == null) return;
            mImage = localImage;

            // ResizeOptions makes Fresco decode the thumbnail file at about cell size instead of
            // at full resolution.
            ImageRequest localImageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.fromFile(new File(mImage.thumbnailPath)))
                    .setResizeOptions(new ResizeOptions(THUMBNAIL_SIDE, THUMBNAIL_SIDE))
                    .build();

            // Passing the recycled view's current controller lets Fresco reuse it instead of
            // building a new one for every bind.
            AbstractDraweeController draweeController =
                    Fresco.newDraweeControllerBuilder()
                            .setOldController(mImageThumbnail.getController())
                            .setImageRequest(localImageRequest)
                            .build();

            // The image's orientation value, in degrees, rotates the view itself, not the decoded
            // bitmap.
            mImageThumbnail.setRotation(localImage.orientation);
            mImageThumbnail.setController(draweeController);
        }

        public void bind(LocalVideo localVideo) {
            if (localVideo == null) return;
            mVideo = localVideo;
            mIsVideo = true;

            ImageRequest localImageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.fromFile(new File(mVideo.thumbnailPath)))
                    .setResizeOptions(new ResizeOptions(THUMBNAIL_SIDE, THUMBNAIL_SIDE))
                    .build();

            // After the final image arrives, the placeholder is switched to the video icon, so
            // later loads into this view show that icon while pending.
            ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable ImageInfo imageInfo,
                        @Nullable Animatable animatable) {
                    mImageThumbnail.getHierarchy().setPlaceholderImage(R.drawable.ic_video_library);
                }
            };

            AbstractDraweeController draweeController =
                    Fresco.newDraweeControllerBuilder()
                            .setOldController(mImageThumbnail.getController())
                            .setControllerListener(controllerListener)
                            .setImageRequest(localImageRequest)
                            .build();

            mImageThumbnail.setController(draweeController);
            // The duration label is made visible only on the video path; StringUtil formats the
            // raw duration value.
            mDuration.setVisibility(View.VISIBLE);
            mDuration.setText(StringUtil.parseVideoDuration(mVideo.duration));
        }

        @Override
        public void onClick(View view) {
            // The listener runs 300 ms later on the view's handler, and the paths are read at that
            // moment, so they reflect whatever the holder is bound to when the runnable runs.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListener.onItemClick(mIsVideo ? mVideo.thumbnailPath : mImage.thumbnailPath, mIsVideo ? mVideo.videoPath : mImage.originalPath);
                }
            }, 300);

        }

        @Override
        public boolean onLongClick(View view) {
            // Long press is reported only for images; both branches return false, so the long
            // press is never consumed here.
            if (mIsVideo) {
                return false;
            }
            mListener.onItemLongClick(mImage.thumbnailPath, mImage.originalPath);
            return false;
        }
    }

    public ImageGalleryAdapter(int thumbnailSide, OnItemClickListener listener) {
        THUMBNAIL_SIDE = thumbnailSide;
        this.mListener = listener;
    }

    /**
     * Replaces rather than appends the image list, then redraws every item; the mode flag is left
     * unchanged.
     */
    public void addAll(List<LocalImage> images) {
        mLocalImages.clear();
        mLocalImages.addAll(images);
        notifyDataSetChanged();
    }

    public void addVideos(List<LocalVideo> videos) {
        mIsVideo = true;
        mLocalVideos.clear();
        mLocalVideos.addAll(videos);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_gallery_thumbnail, parent, false);
        // A holder takes the mode current at creation time.
        return new ImageViewHolder(view, mIsVideo);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ImageViewHolder) {
            ImageViewHolder viewHolder = (ImageViewHolder) holder;
            if (mIsVideo) {
                viewHolder.bind(mLocalVideos.get(position));
            } else {
                viewHolder.bind(mLocalImages.get(position));
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the mode flag, so the list that is not selected is ignored even when
        // it is filled.
        return mIsVideo ? mLocalVideos.size() : mLocalImages.size();
    }

}
