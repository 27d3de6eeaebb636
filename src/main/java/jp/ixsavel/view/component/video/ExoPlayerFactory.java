/*
 * Builds ExoPlayer instances that drive one video renderer and one audio renderer. A content or
 * other URI is resolved to a path and played through an MP4 extractor, starting paused at a given
 * position. Another overload wraps renderers built elsewhere in a player that starts at once.
 * HlsRendererBuilder covers HLS streams: its constructor fetches the playlist once, and the
 * manifest callback builds the chunk source, sample source and both renderers. It then hands them
 * to the RendererCallback, from which they can be passed to the renderer overload.
 */
package jp.ixsavel.view.component.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

import jp.ixsavel.utils.LogUtil;

public class ExoPlayerFactory {
    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes, used as the buffer size of both the MP4 and the HLS
     * sample sources.
     */
    private static final int BUFFER_SIZE = 1024 * 1024 * 10;
    /**
     * 30 * 1000 = 30,000 ms, passed to the HLS sample source as its buffer duration.
     */
    private static final long BUFFER_DURATION_MS = 30 * 1000;
    /**
     * One video and one audio renderer. This is the player's renderer count and also the
     * downstream renderer count given to each sample source.
     */
    private static final int RENDERER_SIZE = 2;

    /**
     * ExoPlayerを生成する
     */
    public static ExoPlayer newInstance(final Context context, final Uri movieUri, long position, Surface surface) {
        // Only a content URI is looked up; other URIs become their string form. A failed lookup
        // gives null, which the next overload turns into a null player.
        final String path = getFilePath(context, movieUri);
        return newInstance(context, path, position, surface);
    }

    /**
     * ExoPlayerを生成する
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static ExoPlayer newInstance(final Context context, final String moviePath, long position, Surface surface) {
        // A null path returns a null player instead of throwing, so callers must check the result.
        if(moviePath == null){
            return null;
        }
        Mp4Extractor mp4Extractor = new Mp4Extractor();

        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, "userAgent");
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                Uri.parse(moviePath), dataSource, mp4Extractor, RENDERER_SIZE, BUFFER_SIZE);

        ExoPlayer player = ExoPlayer.Factory.newInstance(RENDERER_SIZE);
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, 1);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
        // The seek happens before prepare, so playback begins at the requested position once the
        // player is prepared.
        player.seekTo(position);
        player.prepare(videoRenderer, audioRenderer);
        // The output surface reaches the video renderer as a player message, not through a setter.
        player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        // Players built from a path stay paused until playWhenReady is set elsewhere, for example
        // by Player.prepare. The renderer overload below starts at once.
        player.setPlayWhenReady(false);
        return player;
    }

    public static ExoPlayer newInstance(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer, Surface surface) {
        ExoPlayer player = ExoPlayer.Factory.newInstance(RENDERER_SIZE);
        player.prepare(videoRenderer, audioRenderer);
        player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        player.setPlayWhenReady(true);
        return player;
    }

    /**
     * MediaStoreからPathに変換
     */
    private static String getFilePath(final Context context, final Uri contentUri) throws IllegalStateException {
        if (!"content".equals(contentUri.getScheme()))
            return contentUri.toString();
        return getFilePathByContentProvider(context, contentUri);
    }

    /**
     * MediaStoreからPathに変換
     */
    private static String getFilePathByContentProvider(final Context context, final Uri contentUri) {

        Cursor cursor = null;
        String filePath;
        try {
            cursor = context.getContentResolver().query(contentUri, null, null, null, null);
            // An empty cursor throws IllegalStateException, which is not caught here and reaches
            // the caller. Only an IllegalArgumentException, such as a missing DATA column from
            // getColumnIndexOrThrow, becomes a null path.
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            } else {
                throw new IllegalStateException("cursor is empty.");
            }
        } catch (IllegalArgumentException e) {
            Log.w("movie path error", e);
            return null;
        } finally {
            // The cursor is closed on every path, including the exception paths.
            if (cursor != null) cursor.close();
        }
        return filePath;
    }

    /**
     * Loads an HLS playlist and builds renderers for it asynchronously. Results and errors arrive
     * only through the RendererCallback.
     */
    public static class HlsRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {

        public interface RendererCallback {
            void onRender(@NonNull MediaCodecVideoTrackRenderer videoRenderer,
                          @NonNull MediaCodecAudioTrackRenderer audioRenderer);

            void onError(Exception e);
        }

        private final RendererCallback mCallback;
        private final MediaCodecVideoTrackRenderer.EventListener mVideoTrackListener;
        private final HlsSampleSource.EventListener mHlsEventListener;
        private final String mHlsUrl;
        private AudioCapabilities mAudioCapabilities;
        private Context mContext;

        public HlsRendererBuilder(@NonNull Context context,
                                  String url,
                                  RendererCallback callback,
                                  AudioCapabilities capabilities,
                                  HlsSampleSource.EventListener hlsEventListener,
                                  MediaCodecVideoTrackRenderer.EventListener videoEventListener) {
            mContext = context;
            mHlsUrl = url;
            mHlsEventListener = hlsEventListener;
            mVideoTrackListener = videoEventListener;
            mAudioCapabilities = capabilities;
            mCallback = callback;
            HlsPlaylistParser parser = new HlsPlaylistParser();
            ManifestFetcher<HlsPlaylist> fetcher = new ManifestFetcher<>(url, new DefaultUriDataSource(context, "userAgent"), parser);
            // Loading starts in the constructor, so creating the builder is enough, and the
            // manifest callbacks are delivered on the main looper.
            fetcher.singleLoad(Looper.getMainLooper(), this);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onSingleManifest(HlsPlaylist manifest) {
            // A main-looper handler makes the sample source and video renderer events reach their
            // listeners on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

            // 再生用のデータソースを作成
            DefaultUriDataSource dataSource = new DefaultUriDataSource(mContext, bandwidthMeter, "userAgent");
            // This stays null for a media playlist. For a master playlist, it holds the indices of
            // the variants chosen for the default display.
            int[] variantIndices = null;

            if (manifest instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
                try {
                    variantIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(
                            mContext, masterPlaylist.variants, null, false);
                } catch (MediaCodecUtil.DecoderQueryException e) {
                    // A decoder query failure ends the build: the callback gets the error and no
                    // renderers are made.
                    mCallback.onError(e);
                    return;
                }
            }

            HlsChunkSource chunkSource = new HlsChunkSource(dataSource, mHlsUrl, manifest, bandwidthMeter, variantIndices,
                    1, mAudioCapabilities);
            HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, true, RENDERER_SIZE, BUFFER_SIZE, BUFFER_DURATION_MS, handler, mHlsEventListener, 0);


            // build video/audio renderers
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, 1,
                    6000L, handler, mVideoTrackListener, 60);
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

            // Both renderers read from the one HLS sample source, which is why it was created for
            // two downstream renderers.
            mCallback.onRender(videoRenderer, audioRenderer);
        }

        @Override
        public void onSingleManifestError(IOException e) {
            // Manifest failures are logged and then forwarded. onError is the only signal the
            // caller gets that the build failed.
            Log.w("HlsRendererBuilder", "onSingleManifestError");
            LogUtil.me(e);
            mCallback.onError(e);
        }
    }
}
