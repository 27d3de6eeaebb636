/*
 * Plays a video onto a VideoTextureView for the edit screen and sizes that view to the video. The
 * Player is built only when the texture's SurfaceTexture becomes available, starting at the saved
 * position, and the view is fitted at that same moment. onViewPause stores the current position so
 * a re-created surface resumes there, and onViewDestroy releases the player. The presenter also
 * carries an optional thumbnail Uri for the caller.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;

import jp.ixsavel.view.component.video.Player;
import jp.ixsavel.view.component.video.VideoTextureView;

public class EditVideoPresenter {

    private Context mContext;
    private VideoTextureView mTextureView;
    private Player mPlayer = new Player();
    private Uri mVideoUri;
    private long mVideoPosition;
    private Surface mSurface;
    private int mTextureViewHeight = 0;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mDisplayWidth;
    @Nullable
    private Uri mThumbnailUri;

    public EditVideoPresenter(Context context, VideoTextureView textureView, Uri videoUri) {
        mContext = context;
        mTextureView = textureView;
        mVideoUri = videoUri;

        initTextureView();
    }

    private void initTextureView() {

        // TextureViewのリスナーを作成
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mTextureViewHeight = height;
                fitTextureView();
                mSurface = new Surface(surface);

                // Any earlier player is released before a new one is built on the fresh Surface.
                // Each surface-available event therefore rebuilds the player at mVideoPosition,
                // the value that onViewPause last stored.
                mPlayer.release();
                mPlayer.create(mContext, mVideoUri, mSurface, mVideoPosition);
                mPlayer.prepare();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * 動画とVideoTextureViewのサイズをセット
     *
     * @param videoWidth   動画の幅
     * @param videoHeight  動画の高さ
     * @param displayWidth Displayの幅
     */
    public void setSizes(int videoWidth, int videoHeight, int displayWidth) {
        // These sizes are only read by fitTextureView, which runs when the surface becomes
        // available. They must be set before that moment, or the view is never fitted.
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mDisplayWidth = displayWidth;
    }

    /**
     * 全てのサイズが揃ったら、VideoTextureViewの調整を行う
     *
     */
    private void fitTextureView() {
        if (mTextureView == null) {
            return;
        }
        // Zero means the size is not known yet. For example, after setSizes(1080, 1920, 1080) with
        // no surface yet, mTextureViewHeight is still 0 and nothing is fitted. mDisplayWidth is
        // not checked here.
        if (mVideoWidth == 0 || mVideoHeight == 0 || mTextureViewHeight == 0) {
            return;
        }
        // Skips fitting once isFitted reports true, so later surface events leave the fitted size
        // alone.
        if (mTextureView.isFitted()) {
            return;
        }
        mTextureView.fit(mVideoWidth, mVideoHeight, mDisplayWidth, mTextureViewHeight);
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public void startVideo() {
        mPlayer.start();
    }

    public void pauseVideo() {
        mPlayer.pause();
    }

    public void seekVideo(int progress) {
        mPlayer.seekTo(progress);
    }

    public void onViewPause() {
        // The saved position becomes the start offset when the player is next created in
        // onSurfaceTextureAvailable.
        mVideoPosition = mPlayer.getCurrentPosition();
    }

    public void onViewDestroy() {
        mPlayer.release();
    }

    public void setThumbnailUri(@Nullable Uri thumbnailUri) {
        mThumbnailUri = thumbnailUri;
    }

    @Nullable
    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

}
