/*
 * Lets the user choose a time window of a video, preview it and pick a thumbnail frame, then crops
 * the video and returns the cropped video URI and thumbnail URI to the caller. The crop handles,
 * the horizontal thumbnail timeline and the seek bar all feed pixel positions (mBasePosition for
 * scroll, mStartPosition and mEndPosition for the handles). These are turned into milliseconds
 * with mDurationPerPx and kept in mVideoStartTimeMs and mVideoEndTimeMs. Playback and thumbnail
 * URIs go through EditVideoPresenter, and frames come from VideoThumbnailHelper. Cropping runs
 * through VideoCropUtil when editing is finished, and the result is cached in mCroppedVideoUri
 * until it is deleted.
 */
package jp.ixsavel.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.ixsavel.R;
import jp.ixsavel.adapter.VideoTimelineAdapter;
import jp.ixsavel.helpers.VideoThumbnailHelper;
import jp.ixsavel.presenters.EditVideoPresenter;
import jp.ixsavel.utils.FrescoUtil;
import jp.ixsavel.utils.VideoCropUtil;
import jp.ixsavel.view.component.video.VideoCropView;
import jp.ixsavel.view.component.video.VideoTextureView;
import jp.ixsavel.view.fragment.talk.TimeLineFragment;

import rx.Observer;

public class EditVideoActivity extends BaseProgressBarActivity {
    public static final String VIDEO_URI = "videoUri";
    public static final String THUMBNAIL_URI = "thumbnailUri";
    public static final String BUNDLE_VIDEO_URI = "jp.ixsavel.video.uri";
    public static final String BUNDLE_VIDEO_DURATION = "jp.ixsavel.video.duration";
    /**
     * Upper bound for the selectable window, 60000 ms; shorter videos lower mMaxVideoDurationMs in
     * onCreate.
     */
    private static final int MAX_DURATION_MS = 60 * 1000;
    /**
     * Milliseconds before the right handle at which the progress bar is placed while that handle
     * is dragged.
     */
    private final int END_TIME_MARGIN = 3000;
    private EditVideoPresenter mPresenter;
    private VideoTimelineAdapter mVideoTimelineAdapter;
    /**
     * Milliseconds of video per pixel of crop width, computed by setDurationPerPx; 0 until first
     * computed.
     */
    private float mDurationPerPx;
    private Point mDisplaySize;
    private Bitmap mCurrentThumbnail;
    private ImageButton mVideoPlayButton;
    /**
     * Set after the thumbnail seek bar moved playback, so the next play press seeks back to the
     * window start first.
     */
    private boolean mResetVideo = false;
    private VideoCropView mCropView;
    private VideoThumbnailHelper mThumbnailHelper;
    /**
     * True after the crop view cancels thumbnail selection; the next finished crop then
     * regenerates the thumbnail from the window start.
     */
    private boolean mIsCanceled = false;
    /**
     * Time of the chosen thumbnail frame, in ms.
     */
    private float mCropTimeMs;
    private int mMaxVideoDurationMs = MAX_DURATION_MS;
    /**
     * Total horizontal scroll of the timeline in pixels, added to handle offsets to get absolute
     * positions.
     */
    private float mBasePosition = 0;
    private float mStartPosition;
    private float mEndPosition;
    private Uri mVideoUri;
    private float mVideoStartTimeMs = 0f;
    /**
     * Initialised from mMaxVideoDurationMs, which is declared above it, so this starts at 60000.
     */
    private float mVideoEndTimeMs = mMaxVideoDurationMs;
    private int mCropViewPadding;
    /**
     * Set once a crop succeeds; finishEditing reuses it instead of cropping again.
     */
    private Uri mCroppedVideoUri;

    public EditVideoActivity() {
        mDisplaySize = new Point();
    }

    /**
     * Starts this activity for a result under TimeLineFragment.VIDEO_REQUEST, rewriting the URI
     * first when its path holds both markers, and then clears Fresco's memory cache.
     */
    public static void launchActivity(final Activity activity, Uri videoUri, int duration) {
        final Intent intent = new Intent(activity, EditVideoActivity.class);
        final String path = videoUri.getPath();
        if (path.contains("external/") && path.contains("/ACTUAL")) {
            videoUri = rebuildUri(videoUri, path);
        }
        intent.putExtra(BUNDLE_VIDEO_URI, videoUri);
        intent.putExtra(BUNDLE_VIDEO_DURATION, duration);
        activity.startActivityForResult(intent, TimeLineFragment.VIDEO_REQUEST);
        FrescoUtil.removeAllMemoryCached();
    }

    // Keeps only the "external/..." part of the path and points the uri at the media authority.
    public static Uri rebuildUri(Uri videoUri, String path) {
        // Requires "external/" to occur before "/ACTUAL", or substring throws; e.g.
        // "/a/external/video/5/ACTUAL/b" becomes "external/video/5".
        final String externalPath = path.substring(path.indexOf("external/"), path.indexOf("/ACTUAL"));
        final Uri.Builder builder = videoUri.buildUpon();
        builder.path(externalPath);
        builder.authority("media");
        return builder.build();
    }

    private void showProgress() {
        findViewById(R.id.thumbnail_progress).setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        findViewById(R.id.thumbnail_progress).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);
        mVideoUri = getIntent().getParcelableExtra(BUNDLE_VIDEO_URI);
        // A missing URI ends the activity at once, so mThumbnailHelper and mPresenter stay null;
        // onDestroy checks for that.
        if (mVideoUri == null) {
            Toast.makeText(this, R.string.unsupported_video, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mThumbnailHelper = new VideoThumbnailHelper(this, mVideoUri);

        initToolbar();
        mVideoPlayButton = (ImageButton) findViewById(R.id.video_play_button);
        mVideoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                v.setVisibility(View.GONE);
                mCropView.startProgressbar();
                // mResetVideo was set by a seek bar drag, so playback and the progress bar restart
                // from the window start rather than the chosen frame.
                if (mResetVideo) {
                    mResetVideo = false;
                    mPresenter.seekVideo((int) mVideoStartTimeMs);
                    mCropView.resetProgressbar();
                    mCropView.startProgressbar();
                }
                mPresenter.startVideo();
            }
        });
        VideoTextureView videoTextureView = (VideoTextureView) findViewById(R.id.video_texture_view);
        videoTextureView.setRotation(mThumbnailHelper.getOrientation());
        videoTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                mVideoPlayButton.setVisibility(View.VISIBLE);
                mCropView.stopProgressbar();
                mPresenter.pauseVideo();
            }
        });

        mPresenter = new EditVideoPresenter(this, videoTextureView, mVideoUri);
        mCropView = (VideoCropView) findViewById(R.id.video_crop_view);
        mCropView.setOnCropListener(new VideoCropView.OnCropListener() {
            @Override
            public void onStartCrop() {
                mVideoPlayButton.setVisibility(View.GONE);
                // Recomputes the scale lazily in case it was still 0 when the drag began.
                if (mDurationPerPx == 0.0f) {
                    setDurationPerPx();
                }
            }

            @Override
            public void onMoveLeft(float offset, float offsetEnd) {
                // Handle offsets are relative to the visible crop view; adding the scroll offset
                // gives positions on the whole timeline.
                mStartPosition = mBasePosition + offset;
                mEndPosition = mBasePosition + offsetEnd;
                mVideoStartTimeMs = mStartPosition * mDurationPerPx;
                mVideoEndTimeMs = mEndPosition * mDurationPerPx;
                // Seeks only when the whole-pixel offset is a multiple of 10, so a drag does not
                // fire a seek on every move event.
                if ((int) offset % 10 == 0) {
                    mPresenter.seekVideo((int) mVideoStartTimeMs);
                }
                mCropView.resetProgressbar();
                if (mIsCanceled) {
                    mCropTimeMs = mVideoStartTimeMs;
                }
            }

            @Override
            public void onMoveRight(float offset, float offsetEnd) {
                mStartPosition = mBasePosition + offset;
                mEndPosition = mBasePosition + offsetEnd;
                mVideoStartTimeMs = mStartPosition * mDurationPerPx;
                mVideoEndTimeMs = mEndPosition * mDurationPerPx;
                if ((int) offsetEnd % 10 == 0) {
                    mPresenter.seekVideo((int) mVideoEndTimeMs);
                }
                // Puts the progress bar END_TIME_MARGIN before the right handle; at 60 ms/px, 3000
                // / 60 = 50 px left of offsetEnd.
                mCropView.seekProgressbar((int) (offsetEnd - END_TIME_MARGIN / mDurationPerPx));
                if (mIsCanceled) {
                    mCropTimeMs = mVideoStartTimeMs;
                }
            }

            @Override
            public void onFinishCrop(float offset, float offsetEnd) {
                mStartPosition = mBasePosition + offset;
                mEndPosition = mBasePosition + offsetEnd;
                mVideoStartTimeMs = mStartPosition * mDurationPerPx;
                mVideoEndTimeMs = mEndPosition * mDurationPerPx;
                mPresenter.startVideo();
                mCropView.startProgressbar();
                // A cancelled thumbnail falls back to mCropTimeMs, which the move callbacks kept
                // at the window start.
                if (mIsCanceled) {
                    mIsCanceled = false;
                    setCroppedThumbnail((long) mCropTimeMs);
                    mPresenter.setThumbnailUri(mThumbnailHelper.createThumbnailUri(mCurrentThumbnail));
                }
            }

            @Override
            public void onActionUp() {
                setCroppedThumbnail((long) mVideoStartTimeMs);
            }

            @Override
            public void onReset() {
                mPresenter.seekVideo((int) mVideoStartTimeMs);
                mCropView.resetProgressbar();
                mCropView.startProgressbar();
            }

            @Override
            public void onThumbnailCanceled() {
                ((SeekBar) findViewById(R.id.thumbnail_seek_bar)).setProgress(0);
                mIsCanceled = true;
                mCropTimeMs = mVideoStartTimeMs;
            }
        });
        mCropView.startProgressbar();

        // Display width and crop padding have to be known before setDurationPerPx and
        // initRecyclerView use them.
        getWindowManager().getDefaultDisplay().getSize(mDisplaySize);
        mCropViewPadding = mCropView.getBothEndsPadding();
        // The right end of the selection starts at the screen width minus half the combined end
        // padding.
        mEndPosition = mDisplaySize.x - mCropViewPadding / 2;
        // E.g. width 1080 and padding 80 give 60000 / 1000 = 60 ms per pixel.
        setDurationPerPx();

        initRecyclerView();
        initSeekBar();

        // mCurrentThumbnail must exist before createThumbnailUri below and before cropVideo reads
        // its size.
        setCroppedThumbnail(0);
        // Read from the launch intent and 0 if absent; a 20000 ms video sets the maximum to 20000
        // and the scale to 20 ms/px over 1000 px.
        int duration = getIntent().getIntExtra(BUNDLE_VIDEO_DURATION, 0);
        if (duration < mMaxVideoDurationMs) {
            mMaxVideoDurationMs = duration;
            setDurationPerPx();
        }
        // The crop view receives whole seconds, e.g. 95400 ms becomes 95.
        mCropView.setVideoDuration(duration / 1000);
        setThumbnailToCropView(duration);
        mPresenter.setThumbnailUri(mThumbnailHelper.createThumbnailUri(mCurrentThumbnail));

        // Sizes are passed only when the texture view is not already fitted; the display width is
        // the target.
        if (!videoTextureView.isFitted()) {
            mPresenter.setSizes(mThumbnailHelper.getWidth(), mThumbnailHelper.getHeight(), mDisplaySize.x);
        }
    }

    /**
     * Item count is one per full 10 seconds for videos over 60 s (95000 ms gives 9), otherwise 1
     * for a single full-width item.
     */
    public void setThumbnailToCropView(int duration) {
        int divide = duration / (10 * 1000);
        if (duration <= MAX_DURATION_MS) {
            divide = 1;
        }
        // Does nothing when called before initRecyclerView has created the adapter.
        if (mVideoTimelineAdapter != null) {
            mVideoTimelineAdapter.clear();
            mVideoTimelineAdapter.setCount(divide);
        }
    }

    /**
     * Crops the current window on a background stream; finishActivity decides whether success also
     * returns the result and closes the screen.
     */
    private void cropVideo(final boolean finishActivity) {
        showProgressDialog();
        // Deletes any earlier crop so that only the newest cropped file is kept.
        clearCroppedVideo();

        VideoCropUtil.crop(this, mVideoUri, (long) (mVideoStartTimeMs), (long) (mVideoEndTimeMs))
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        dismissProgressDialog();
                        Toast.makeText(EditVideoActivity.this, R.string.unsupported_video, Toast.LENGTH_LONG).show();
                        // Shows the play button again so the user can go on editing after the
                        // failure.
                        mVideoPlayButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(String s) {
                        // The stored duration is capped at mMaxVideoDurationMs, and the width and
                        // height come from the current thumbnail frame.
                        int duration = (int) (mVideoEndTimeMs - mVideoStartTimeMs);
                        mCroppedVideoUri = VideoCropUtil.createUri(getContentResolver(),
                                new File(s),
                                duration > mMaxVideoDurationMs ? mMaxVideoDurationMs : duration,
                                mCurrentThumbnail.getWidth(), mCurrentThumbnail.getHeight());
                        if (finishActivity) {
                            finishHandling();
                        }
                        // The dialog is dismissed after finishHandling, so the activity may
                        // already be finishing at this point.
                        dismissProgressDialog();
                    }
                });
    }

    private void clearCroppedVideo() {
        if (mCroppedVideoUri != null) {
            VideoCropUtil.removeVideo(this, mCroppedVideoUri);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_edit_video);
        setSupportActionBar(toolbar);

        TextView finishEdit = (TextView) findViewById(R.id.finish_edit);
        // The click listener is set on the view found inside finishEdit by the same id.
        finishEdit.findViewById(R.id.finish_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Stops playback before cropping so the preview does not run while the crop is in
                // progress.
                mCropView.stopProgressbar();
                mPresenter.pauseVideo();
                finishEditing();
            }
        });
    }

    private void initRecyclerView() {
        RecyclerView thumbRecyclerView = (RecyclerView) findViewById(R.id.thumb_recycler_view);
        thumbRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        int duration = getIntent().getIntExtra(BUNDLE_VIDEO_DURATION, 0);
        // Videos over 60 s get items a sixth of the crop width (1000 px gives 166 px); shorter
        // ones use one item as wide as the crop area.
        int thumbWidth = (mDisplaySize.x - mCropViewPadding) / 6;
        if (duration <= MAX_DURATION_MS) {
            thumbWidth = mDisplaySize.x - mCropViewPadding;
        }
        mVideoTimelineAdapter = new VideoTimelineAdapter(thumbWidth, duration / 1000);
        thumbRecyclerView.setAdapter(mVideoTimelineAdapter);
        thumbRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mBasePosition += dx;
                mStartPosition += dx;
                mEndPosition += dx;
                mVideoStartTimeMs = mStartPosition * mDurationPerPx;
                mVideoEndTimeMs = mEndPosition * mDurationPerPx;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once scrolling stops, playback, thumbnail, progress bar and thumbnail marker all
                // restart from the new window start.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mVideoPlayButton.setVisibility(View.GONE);
                    mPresenter.seekVideo((int) mVideoStartTimeMs);
                    setCroppedThumbnail((long) mVideoStartTimeMs);
                    mPresenter.setThumbnailUri(mThumbnailHelper.createThumbnailUri(mCurrentThumbnail));
                    mPresenter.startVideo();
                    mCropView.resetProgressbar();
                    mCropView.startProgressbar();
                    mCropView.setThumbnailPos(0);
                    SeekBar thumbnailSeekBar = (SeekBar) findViewById(R.id.thumbnail_seek_bar);
                    thumbnailSeekBar.setProgress(0);
                }
            }
        });
    }

    private void initSeekBar() {
        SeekBar thumbnailSeekBar = (SeekBar) findViewById(R.id.thumbnail_seek_bar);
        thumbnailSeekBar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.SRC_IN);
        thumbnailSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                seekBar.setSelected(true);
                // Maps progress onto the current window, taking the default range 0 to 100; e.g. a
                // window from 10000 to 40000 ms at progress 25 gives 300 × 25 + 10000 = 17500 ms.
                mCropTimeMs = ((mVideoEndTimeMs - mVideoStartTimeMs) / 100) * progress + mVideoStartTimeMs;
                mPresenter.seekVideo((int) mCropTimeMs);
                mPresenter.pauseVideo();
                // Converts the frame time back to pixels and subtracts the scroll so the marker
                // sits on the visible crop view.
                mCropView.setThumbnailPos((int) (mCropTimeMs / mDurationPerPx) - (int) mBasePosition);
                mCropView.stopProgressbar();
                mVideoPlayButton.setVisibility(View.GONE);
                mResetVideo = true;
                if (fromUser) {
                    showProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The frame is extracted and its URI saved only when the drag ends, not on each
                // progress change.
                setCroppedThumbnail((long) mCropTimeMs);
                mPresenter.setThumbnailUri(mThumbnailHelper.createThumbnailUri(mCurrentThumbnail));
                mVideoPlayButton.setVisibility(View.VISIBLE);
                hideProgress();
            }
        });
    }

    /**
     * Maps the full crop width (display width minus both end paddings) onto mMaxVideoDurationMs.
     */
    private void setDurationPerPx() {
        mDurationPerPx = (float) mMaxVideoDurationMs / (float) (mDisplaySize.x - mCropViewPadding);
    }

    private void finishEditing() {
        int duration = mPresenter.getDuration();
        // An end time of 0 falls back to the presenter's duration, capped at the maximum.
        if (mVideoEndTimeMs == 0.0f) {
            mVideoEndTimeMs = duration > mMaxVideoDurationMs ? mMaxVideoDurationMs : duration;
        }
        // A crop already made is reused; otherwise cropping runs first and returns the result when
        // it completes.
        if (mCroppedVideoUri == null) {
            cropVideo(true);
        } else {
            finishHandling();
        }
    }

    private void finishHandling() {
        Intent intent = new Intent();
        // The thumbnail URI comes from the presenter, which every setThumbnailUri call above keeps
        // current.
        intent.putExtra(THUMBNAIL_URI, mPresenter.getThumbnailUri());
        intent.putExtra(VIDEO_URI, mCroppedVideoUri);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setCroppedThumbnail(long positionMs) {
        // Blocks on frame extraction and replaces the frame that later thumbnail URIs and
        // cropVideo read.
        mCurrentThumbnail = mThumbnailHelper.getVideoThumbnail(positionMs);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume returns the timeline, crop view and seek bar to their start state and starts
        // playback.
        mVideoPlayButton.setVisibility(View.GONE);
        RecyclerView thumbRecyclerView = (RecyclerView) findViewById(R.id.thumb_recycler_view);
        thumbRecyclerView.scrollToPosition(0);
        mCropView.reset();
        mPresenter.startVideo();

        SeekBar thumbnailSeekBar = (SeekBar) findViewById(R.id.thumbnail_seek_bar);
        thumbnailSeekBar.setProgress(0);
        hideProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPresenter.onViewPause();
    }

    @Override
    protected void onDestroy() {
        if (mThumbnailHelper != null) {
            mThumbnailHelper.release();
        }
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Any key press removes the cropped file before the default handling, so leaving with
            // Back discards it.
            clearCroppedVideo();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button deletes the cropped file and finishes without setting a result, so the
        // caller gets RESULT_CANCELED.
        if (id == android.R.id.home) {
            clearCroppedVideo();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
