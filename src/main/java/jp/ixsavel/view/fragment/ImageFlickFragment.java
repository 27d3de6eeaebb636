/*
 * Shows one image or one video item taken from a parcelable model that newInstance puts in the
 * fragment arguments. For an image, it sizes a zoomable drawee view to the screen, loads the
 * picture through Fresco with downscaling above 1920 px, and resets the layout to MATCH_PARENT
 * shortly after the final image is set. For a video, it shows the thumbnail and a play button. A
 * play tap registers an AudioCapabilitiesReceiver whose callback builds HLS renderers; onRender
 * then rebuilds the Player, and playback starts at once or is deferred through mShouldPlayVideo. A
 * decoder initialization error hands the HQ url once to an external player, and lifecycle
 * callbacks pause, unregister and release in step with the view.
 */
package jp.ixsavel.view.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.VideoSurfaceView;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.view.talk.ImageModel;
import jp.ixsavel.model.view.talk.VideoModel;
import jp.ixsavel.reset.vendor.zoomable.AnimatedZoomableController;
import jp.ixsavel.reset.vendor.zoomable.ZoomableDraweeView;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.component.video.ExoPlayerFactory;
import jp.ixsavel.view.component.video.Player;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Fragment for display an image content and play a video content.
 */
public class ImageFlickFragment extends Fragment implements
        AudioCapabilitiesReceiver.Listener,
        ExoPlayerFactory.HlsRendererBuilder.RendererCallback,
        HlsSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener {

    /**
     * Holds the delayed layout resets scheduled by resetView(View, int); onPause clears it so a
     * pending reset does not run after the fragment has paused.
     */
    private final SafeCompositeSubscription mCompositeSubscription = new SafeCompositeSubscription();

    /*
     bundle data
     */
    private static final String INTENT_DATA_IMAGE_MODEL = "image";
    /**
     * Argument keys; newInstance stores at most one of them, and onViewCreated checks the image
     * key first.
     */
    private static final String INTENT_DATA_VIDEO_MODEL = "video";

    /**
     * isVideo gates the audio receiver and player work in onResume and onPause, and
     * isInitializedVideo makes pauseVideo a no-op on image pages.
     */
    private boolean isVideo = false;
    private boolean isInitializedVideo = false;
    /**
     * isPlayFirst limits the play tracking event to the first play tap of this fragment instance.
     */
    private boolean isPlayFirst = true;

    // Video player
    private String mHlsUrl;
    /**
     * Declared as SurfaceView, but onViewCreated casts the layout view to ExoPlayer's
     * VideoSurfaceView.
     */
    private SurfaceView mSurfaceView;
    private ImageView mVideoPlayButton;
    /**
     * Both the receiver and the player are created lazily on the first play tap; until then
     * onRender returns early because mPlayer is null.
     */
    private AudioCapabilitiesReceiver mAudioCapabilitiesReceiver;
    private Player mPlayer;

    // Image viewer
    private SimpleDraweeView mImageView;
    /**
     * Lower bound for the zoom limit: resizeView can raise mScale above this value for wide
     * images, but never lowers it below.
     */
    private static final float IMAGE_SCALE = 3f;

    // tap listener
    private ImageFlickTapListener mTapListener;
    /**
     * Filled only by setDisplayWidth on video pages, and read by resizeSurfaceView to derive the
     * surface height.
     */
    private int DISPLAY_WIDTH;
    @NonNull
    private Point displaySize = new Point();
    private float mScale = IMAGE_SCALE;

    /**
     * mAudioInitialized is set once onRender has built the player, and mShouldPlayVideo records a
     * play tap that came earlier so onRender can start playback then. mAudioRegistered stops
     * onPause from unregistering twice, and mHasTriedWithOS keeps the external-player fallback to
     * a single attempt.
     */
    private boolean mAudioInitialized = false;
    private boolean mShouldPlayVideo = false;
    private boolean mAudioRegistered = false;
    private boolean mHasTriedWithOS = false;
    /**
     * Captured on each play tap and read only by the external-player fallback.
     */
    private String mVideoUrlHq;

    /**
     * Any other model type, or null, gives an empty bundle, so onViewCreated shows neither an
     * image nor a video and leaves the inflated layout as it is.
     */
    public static ImageFlickFragment newInstance(Object model) {
        Bundle bundle = new Bundle();
        // What kind of model is?
        if (model instanceof ImageModel) {
            bundle.putParcelable(INTENT_DATA_IMAGE_MODEL, (ImageModel) model);
        } else if (model instanceof VideoModel) {
            bundle.putParcelable(INTENT_DATA_VIDEO_MODEL, (VideoModel) model);
        }

        ImageFlickFragment fragment = new ImageFlickFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_flick, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        final ImageModel model = bundle.getParcelable(INTENT_DATA_IMAGE_MODEL);
        final VideoModel videoModel = bundle.getParcelable(INTENT_DATA_VIDEO_MODEL);

        mSurfaceView = (VideoSurfaceView) view.findViewById(R.id.video_surface_view);

        mImageView = (SimpleDraweeView) view.findViewById(R.id.image_viewer);
        // Only a zoomable view gets double-tap zoom and single-tap forwarding. The zoom limit set
        // here is the current mScale, and resizeView updates it later for wide images.
        if (mImageView instanceof ZoomableDraweeView) {
            setTapListener(((ZoomableDraweeView) mImageView));
        }

        mVideoPlayButton = (ImageView) view.findViewById(R.id.video_play_button);

        mVideoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                // Image pages have no video model, so a tap on the button does nothing there.
                if (videoModel == null) {
                    return;
                }

                // For "Play with OS"
                mVideoUrlHq = videoModel.movieUrlHq();

                if (mPlayer == null) {
                    mPlayer = new Player();
                }

                // The receiver is created and registered only on the first tap; after that,
                // onResume re-registers it. The renderers come from its onAudioCapabilitiesChanged
                // callback.
                if (mAudioCapabilitiesReceiver == null) {
                    mAudioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getContext(), ImageFlickFragment.this);
                    mAudioCapabilitiesReceiver.register();
                    mAudioRegistered = true;
                }

                if (mTapListener != null) {
                    mTapListener.onTap();
                }

                // If onRender has not yet built the player, the tap is only remembered, and
                // onRender starts playback when the renderers arrive.
                if (mAudioInitialized) {
                    startVideo();
                } else {
                    mShouldPlayVideo = true;
                }
                sendTrackingEvent(videoModel);
            }
        });

        // A tap on the playing video pauses it, brings back the play button, and is also forwarded
        // to the host's tap listener.
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVideo();
                if (mTapListener != null) {
                    mTapListener.onTap();
                }
            }
        });

        if (model != null) {
            // Display an image
            isVideo = false;
            setImage(model);
        } else if (videoModel != null) {
            // Display the thumbnail
            setVideoThumbnail(videoModel);
            // Setup player
            isVideo = true;
            setVideo(videoModel);

            // The display width has to be stored first, because resizeSurfaceView uses it to
            // derive the surface height.
            setDisplayWidth();
            resizeSurfaceView(videoModel);
        }
    }

    private void setDisplayWidth() {
        getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
        DISPLAY_WIDTH = displaySize.x;
    }

    private void resizeSurfaceView(VideoModel videoModel) {
        // A zero width or height means the model has no size, so the surface keeps its layout
        // height; checking both also avoids dividing by zero below.
        if (mSurfaceView == null || videoModel.height() == 0 || videoModel.width() == 0) {
            // no size info.
            return;
        }
        ViewGroup.LayoutParams surfaceLayout = mSurfaceView.getLayoutParams();
        // Keeps the video aspect at full display width, using integer math. For example, a 1080 px
        // wide display and a 1280x720 video give 1080*720/1280 = 777600/1280 = 607.
        surfaceLayout.height = DISPLAY_WIDTH * videoModel.height() / videoModel.width();
        mSurfaceView.setLayoutParams(surfaceLayout);
    }

    private void setImage(ImageModel model) {
        mImageView.setVisibility(View.VISIBLE);
        mVideoPlayButton.setVisibility(View.GONE);
        mSurfaceView.setVisibility(View.GONE);

        int width, height;
        // Get image size
        if (model.width() == 0 || model.height() == 0) {
            // There is no size in text instance
            Pair<Integer, Integer> size = ImageUtil.parseImageSize(model.image());
            resizeView(mImageView, size.first, size.second);
            width = size.first;
            height = size.second;
        } else {
            // There is the size in text instance.
            resizeView(mImageView, model.width(), model.height());
            width = model.width();
            height = model.height();
        }

        if (!TextUtils.isEmpty(model.image())) {
            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.image()));

            // Downscales only when a side exceeds 1920 and keeps the aspect ratio. A 4000x3000
            // image becomes 3000/4000*1920 = 1440 high and 1920 wide; a 1000x800 image gets no
            // ResizeOptions and decodes at full size.
            int maxResizeValue = 1920;

            if (!(width <= 0 || height <= 0)) {
                if (width > maxResizeValue || height > maxResizeValue) {
                    if (width > height) {
                        height = (int) ((float) height * 1.0F / (float) width * (float) maxResizeValue);
                        width = maxResizeValue;
                    } else {
                        width = (int) ((float) width * 1.0F / (float) height * (float) maxResizeValue);
                        height = maxResizeValue;
                    }
                    requestBuilder.setResizeOptions(new ResizeOptions(width, height));
                }
            }

            AbstractDraweeController imageController = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                    .setImageRequest(requestBuilder.build()))
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                            // After the final image is set, the view's fixed size from resizeView
                            // is replaced by MATCH_PARENT 500 ms later, so the zoomable view
                            // covers the page.
                            resetView(mImageView, 500);
                        }
                    })
                    .build();

            mImageView.setController(imageController);
        }
    }

    private void setVideoThumbnail(VideoModel videoModel) {
        mVideoPlayButton.setVisibility(View.VISIBLE);
        mSurfaceView.setVisibility(View.GONE);

        // Set thumbnail to imageview
        if (!TextUtils.isEmpty(videoModel.thumbnailUrl())) {
            mImageView.setImageURI(Uri.parse(videoModel.thumbnailUrl()));
            // The thumbnail view is sized from the video's dimensions, and resizeView resets it to
            // MATCH_PARENT when either dimension is zero.
            resizeView(mImageView, videoModel.width(), videoModel.height());
        }
    }

    private void setVideo(VideoModel videoModel) {
        // Marks this page as a video, so pauseVideo may show the play button and pause the player.
        isInitializedVideo = true;

        mVideoPlayButton.setVisibility(View.VISIBLE);
        // save media uri
        mHlsUrl = videoModel.movieUrlHls();
    }

    private void sendTrackingEvent(VideoModel model) {
        // The event is sent only while isPlayFirst is true, and the flag is cleared after every
        // tap, so later plays are not tracked.
        if (isPlayFirst) {
            LogTrackingManager.getManager(getActivity()).videoPlayTracking(
                    getContext(),
                    UserUtil.loadLoginUserId(getActivity()),
                    model.talkId(),
                    model.postId()
            );
        }
        isPlayFirst = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registers only if a play tap has already created the receiver; image pages and
        // untouched videos skip this.
        if (isVideo && mAudioCapabilitiesReceiver != null) {
            mAudioCapabilitiesReceiver.register();
            mAudioRegistered = true;
        }
    }


    @Override
    public void onPause() {
        // Cancels any pending delayed layout reset before the fragment pauses.
        mCompositeSubscription.clear();

        super.onPause();

        if (isVideo) {
            pauseVideo();
            if (mAudioCapabilitiesReceiver != null && mAudioRegistered) {
                mAudioCapabilitiesReceiver.unregister();
                mAudioRegistered = false;
            }

            // A play request still waiting for onRender is dropped, so coming back to the page
            // does not start playback on its own.
            mShouldPlayVideo = false;
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a recreated view waits for onRender again before starting playback. The
        // player object is kept, and onRender releases and recreates it.
        mAudioInitialized = false;

        if (mPlayer != null) {
            mPlayer.release();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mTapListener = null;

        super.onDestroy();
    }

    /**
     * Callback methods -------------------------------------------------
     */
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // Builds the HLS renderers for mHlsUrl with this fragment as its listeners; the renderers
        // come back through onRender, and failures are logged in onError.
        new ExoPlayerFactory.HlsRendererBuilder(getActivity(),
                mHlsUrl,
                this,
                audioCapabilities,
                this,
                this);
    }

    @Override
    public void onError(Exception e) {
        LogUtil.me(e);
    }

    @Override
    public void onRender(@NonNull MediaCodecVideoTrackRenderer videoRenderer,
                         @NonNull MediaCodecAudioTrackRenderer audioRenderer) {
        if (mPlayer == null) {
            return;
        }

        mAudioInitialized = true;
        // Releasing first means a repeated capability change does not leave an earlier player
        // alive. The new player is paused so that only a play tap, or a deferred one, starts it.
        mPlayer.release();
        mPlayer.create(videoRenderer, audioRenderer, mSurfaceView.getHolder().getSurface());
        mPlayer.pause();
        // Starts a play tap that arrived before the renderers, then clears the flag so a later
        // rebuild does not autoplay.
        if (mShouldPlayVideo) {
            startVideo();
            mShouldPlayVideo = false;
        }
    }

    private void startVideo() {
        if (mPlayer == null) {
            return;
        }

        mPlayer.start();
        // INVISIBLE hides the button but keeps its layout space, and the surface is shown only
        // once playback has started.
        mVideoPlayButton.setVisibility(View.INVISIBLE);
        mSurfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        // Runs the external-player fallback once per fragment; later decoder errors are ignored.
        if (!mHasTriedWithOS) {
            playVideoWithOS(mVideoUrlHq);
            mHasTriedWithOS = true;
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        // Fades out the thumbnail once the decoder is ready, so the video surface behind it shows
        // through.
        AnimationUtil.fadeOut(mImageView);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        LogUtil.me(e);
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, int mediaStartSec, int mediaEndSec) {
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, int mediaStartSec, int mediaEndSec, long elapsedRealtimeMs, long loadDurationMs) {
    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
    }

    @Override
    public void onUpstreamDiscarded(int sourceId, int mediaStartSec, int mediaEndSec) {
    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, int mediaTimeMs) {
    }

    /**
     * May be called from outside as well as from the surface tap and onPause. Before setVideo has
     * run it does nothing, and with no player yet it only shows the play button.
     */
    public void pauseVideo() {
        if (!isInitializedVideo) {
            return;
        }
        mVideoPlayButton.setVisibility(View.VISIBLE);
        if(mPlayer != null) {
            mPlayer.pause();
        }
    }


    /**
     * Reset the view's layout param.
     */
    private void resetView(final View view, int delay) {
        // The timer emits once after the delay. The last observeOn moves onNext to the main
        // thread, which the layout change in resetView(View) needs.
        mCompositeSubscription.
                add(
                        Observable.timer(delay, TimeUnit.MILLISECONDS)
                                .observeOn(IOScheduler.getScheduler())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new CrashlyticsObserver<Long>() {
                                    @Override
                                    public void onNext(Long aLong) {
                                        resetView(view);
                                    }
                                })
                );

    }

    /**
     * Reset the view's layout param.
     */
    private void resetView(View view) {
        // A null view is ignored. Otherwise both layout dimensions become MATCH_PARENT, which
        // undoes any fixed size set by resizeView.
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    /**
     * Resize view for proper.
     *
     * @param view  target to be resized
     * @param width image width
     * @param height image height
     */
    private void resizeView(View view, int width, int height) {
        // A zero dimension means the size is unknown, so the view simply fills its parent.
        if (view == null || width == 0.0f || height == 0.0f) {
            resetView(view);
            return;
        }
        int screenWidth = ViewUtil.getScreenWidth();
        // The available height is the screen height minus the toolbar height.
        int screenHeight = ViewUtil.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        ViewGroup.LayoutParams imageParam = view.getLayoutParams();
        // For a wide image on a 1080 px wide screen with 1800 px available, 2000x1000 gives a 540
        // px high view. The zoom limit becomes 1800*1.01/540 ≈ 3.37, enough to fill the height,
        // and values below 3 are raised to 3.
        if (width > height) {
            //  横長の画像
            imageParam.width = screenWidth;
            imageParam.height = (int) ((float) screenWidth * ((float) height * 1.0f / (float) width));
            // 最大拡大率を設定
            mScale = (float) screenHeight * 1.01f / (float) imageParam.height;
            if (mScale < IMAGE_SCALE) {
                mScale = IMAGE_SCALE;
            }

            if (view instanceof ZoomableDraweeView) {
                ((AnimatedZoomableController) ((ZoomableDraweeView) view).getZoomableController()).setMaxScaleFactor(mScale);
            }

        } else {
            //  縦長の画像
            if ((screenWidth * height * 1.0f / (float) width) > screenHeight) {
                imageParam.height = screenHeight;
                imageParam.width = (int) ((float) screenHeight * ((float) width * 1.0f / (float) height));
            }
        }
        view.setLayoutParams(imageParam);
    }

    private void setTapListener(ZoomableDraweeView view) {
        // Assumes the view's controller is an AnimatedZoomableController, which zoomToPoint and
        // setMaxScaleFactor need.
        final AnimatedZoomableController zoomableController = ((AnimatedZoomableController) view.getZoomableController());
        zoomableController.setMaxScaleFactor(mScale);

        GestureDetector.SimpleOnGestureListener tapListener
                = new GestureDetector.SimpleOnGestureListener() {
            private final PointF mDoubleTapViewPoint = new PointF();
            private final PointF mDoubleTapImagePoint = new PointF();

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                PointF viewPoint = new PointF(event.getX(), event.getY());
                PointF imagePoint = zoomableController.mapViewToImage(viewPoint);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mDoubleTapViewPoint.set(viewPoint);
                        mDoubleTapImagePoint.set(imagePoint);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Zoom in up to mScale, otherwise zoom back out to 1x
                        float maxScale = mScale < 1.5f ? mScale : 1.5f;
                        if (zoomableController.getScaleFactor() < maxScale) {
                            zoomableController.zoomToPoint(mScale, imagePoint, viewPoint, AnimatedZoomableController.LIMIT_ALL, 300, null);
                        } else {
                            zoomableController.zoomToPoint(1F, imagePoint, viewPoint, AnimatedZoomableController.LIMIT_ALL, 300, null);
                        }
                        break;
                }
                // Returning true consumes every event of the double-tap gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Single taps go to the host listener, and its result decides whether the tap
                // counts as handled; with no listener the tap is not consumed.
                return mTapListener != null && mTapListener.onTap();
            }
        };

        view.setTapListener(tapListener);
    }

    public void setTapListener(ImageFlickTapListener tapListener) {
        mTapListener = tapListener;
    }

    /**
     * Implemented by the host. The play button and the surface tap ignore onTap's return value;
     * only onSingleTapUp uses it.
     */
    public interface ImageFlickTapListener {

        boolean onTap();

    }

    private void playVideoWithOS(String url) {
        // With no HQ url, nothing happens. Otherwise the url is sent as an ACTION_VIEW intent
        // typed video/mp4, so an installed video player can open it.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setDataAndType(uri, "video/mp4");

            getContext().startActivity(intent);
        }
    }
}
