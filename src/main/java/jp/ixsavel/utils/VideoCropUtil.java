/*
 * Cuts a time range out of a video into a new MP4 file and registers video files with the media
 * store. crop resolves the input Uri to a file path through getFilePath, trims every track with
 * mp4parser, writes the result under external Movies or the app cache, and emits that path.
 * createUri inserts a MediaStore video row for a given file, using getVideoDurationMs to bound the
 * duration. It then adds MINI and MICRO thumbnail rows through insertVideoThumbnails,
 * insertVideoThumbnail and saveToFile. fileExists and removeVideo work on the same kind of Uris.
 */
package jp.ixsavel.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import jp.ixsavel.rx.schedulers.IOScheduler;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 動画クロップ・保存
 */
public class VideoCropUtil {

    /**
     * Emits the absolute path of the written MP4 and then completes, or emits one error. The work
     * runs on the IO scheduler and results arrive on the main thread. startMs and endMs are
     * milliseconds from the start of the source. Nothing runs until subscription, and each
     * subscription writes a new file.
     */
    public static Observable<String> crop(final Context context, final Uri videoUri, long startMs, long endMs) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // A content Uri with no matching row makes getFilePath throw
                    // IllegalStateException, which reaches onError below.
                    Movie movie = MovieCreator.build(getFilePath(context, videoUri));
                    List<Track> tracks = movie.getTracks();
                    // The original tracks are kept in a local list and the movie is emptied, so
                    // only the cropped versions end up in the output.
                    movie.setTracks(new LinkedList<Track>());

                    // Track times below are computed in seconds, so the bounds are converted to
                    // match; e.g. 1500 ms becomes 1.5.
                    double startTime = (double) startMs / 1000;
                    double endTime = (double) endMs / 1000;

                    // Each track is cut on its own sample boundaries, so audio and video may start
                    // at slightly different times.
                    for (Track track : tracks) {
                        long currentSample = 0;
                        double currentTime = 0;
                        double lastTime = -1;
                        long startSample = -1;
                        long endSample = -1;

                        // Walks the sample start times. startSample ends as the last sample
                        // starting at or before startTime, and endSample as the last starting at
                        // or before endTime; if no sample qualifies, the index stays -1. Example
                        // with timescale 1000 and every duration 500: starts are 0, 0.5, 1.0, 1.5
                        // and 2.0 s, so startMs 700 gives startSample 1 and endMs 1600 gives
                        // endSample 3.
                        for (int i = 0; i < track.getSampleDurations().length; i++) {
                            long delta = track.getSampleDurations()[i];

                            // currentTime > lastTime is false only after a zero-length sample, so
                            // among samples sharing one start time the first one is picked.
                            if (currentTime > lastTime && currentTime <= startTime) {
                                startSample = currentSample;
                            }
                            if (currentTime > lastTime && currentTime <= endTime) {
                                endSample = currentSample;
                            }
                            lastTime = currentTime;
                            // Sample durations are in track timescale units; dividing by the
                            // timescale converts them to seconds.
                            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                            currentSample++;
                        }
                        // The two indices are passed to CroppedTrack as its from and to samples.
                        movie.addTrack(new AppendTrack(new CroppedTrack(track, startSample, endSample)));
                    }
                    Container container = new DefaultMp4Builder().build(movie);

                    // mkdir creates only the last path segment, so this relies on the external
                    // storage root already existing.
                    File dirPath = new File(Environment.getExternalStorageDirectory() + "/Movies");
                    boolean isDirExist = true;
                    if (!dirPath.exists()) {
                        isDirExist = dirPath.mkdir();
                    }

                    // Moviesディレクトリを作れなければキャッシュディレクトリに保存する
                    String filePath;
                    if (isDirExist) {
                        // Output names come from the current epoch milliseconds.
                        filePath = dirPath.getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp4";
                    } else {
                        filePath = context.getCacheDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp4";
                    }

                    FileOutputStream fos = new FileOutputStream(filePath);

                    // The stream is closed before onError is called, also on an IOException.
                    try {
                        container.writeContainer(fos.getChannel());
                    } finally {
                        fos.close();
                    }
                    // onNext runs only after the stream is closed, so the emitted path names a
                    // complete file.
                    subscriber.onNext(filePath);
                    subscriber.onCompleted();
                } catch (IOException | IllegalStateException e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Removes the media item behind uri through the content resolver, with no selection arguments.
     */
    public static void removeVideo(@NonNull Context context, @NonNull Uri uri) {
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Registers newFile as an external MediaStore video and returns the new row's Uri. A duration
     * of zero or less, or one longer than the file's real duration, is replaced by the real
     * duration read from the file; e.g. passing 0 for a 12000 ms file stores 12000. Thumbnails are
     * added after the row so they can reference its id.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static Uri createUri(ContentResolver cr, File newFile, int duration,
                                int width, int height) {
        // 現在の時刻を取得
        long currentTimeMillis = System.currentTimeMillis();
        // DATE_TAKEN is stored in milliseconds, but DATE_MODIFIED and DATE_ADDED are stored in
        // seconds.
        long currentTimeSeconds = currentTimeMillis / 1000;

        // VideoColumnsに格納する値のセットを作成
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.TITLE, newFile.getName());
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, newFile.getName());
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, currentTimeMillis);
        values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, currentTimeSeconds);
        values.put(MediaStore.Video.VideoColumns.DATE_ADDED, currentTimeSeconds);
        // MediaStore.Video.VideoColumns.DATA = 動画ファイルのパス。
        values.put(MediaStore.Video.VideoColumns.DATA, newFile.getAbsolutePath());
        // The file size is read at this point, so the file must be fully written before this call.
        values.put(MediaStore.Video.VideoColumns.SIZE, newFile.length());
        values.put(MediaStore.Video.VideoColumns.WIDTH, width);
        values.put(MediaStore.Video.VideoColumns.HEIGHT, height);
        // Reading the duration opens the file with MediaMetadataRetriever, and any exception from
        // that step propagates out of createUri.
        int videoMaxDurationMs = getVideoDurationMs(newFile.getPath());
        if (duration <= 0 || duration > videoMaxDurationMs) {
            duration = videoMaxDurationMs;
        }
        // 時間をミリ秒で格納する
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);

        // VideoColumnに値を格納する
        Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        // サムネイルのInsert
        insertVideoThumbnails(cr, uri, newFile);

        return uri;
    }

    /**
     * Thumbnails go to DCIM/Thumbnails on external storage. If that directory is missing and
     * cannot be created, no thumbnail is stored and the video row stays without one.
     */
    private static void insertVideoThumbnails(ContentResolver cr, Uri targetUri,
                                              File videoFile) {
        // サムネイル用ディレクトリを作成。
        File thumdir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        .getAbsoluteFile(), "Thumbnails");
        if (!thumdir.exists() && !thumdir.mkdirs()) {
            // ディレクトリが存在せず、作成に失敗
            return;
        }
        // The two calls produce two sizes, MINI then MICRO, each saved and registered separately.
        insertVideoThumbnail(cr, targetUri, videoFile, thumdir, MediaStore.Images.Thumbnails.MINI_KIND);
        insertVideoThumbnail(cr, targetUri, videoFile, thumdir, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    /**
     * Renders a thumbnail of the requested kind, saves it as a JPEG named by the current
     * milliseconds, and inserts a thumbnail row linked to the video. A null bitmap from
     * ThumbnailUtils makes saveToFile return false, so nothing is inserted.
     */
    private static void insertVideoThumbnail(ContentResolver cr, Uri targetUri,
                                             File videoFile, File thumdir, int kind) {

        // サムネイルの取得
        Bitmap target = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), kind);
        // サムネイル保存先ファイルパスの作成
        File thumfile = new File(thumdir, System.currentTimeMillis() + ".jpg");
        // サムネイルの保存
        boolean result = saveToFile(target, thumfile.getAbsolutePath(), Bitmap.CompressFormat.JPEG);
        if (!result) {
            // サムネイルの保存に失敗
            return;
        }

        // サムネイルのInsert
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Thumbnails.DATA, thumfile.getAbsolutePath());

        // サムネイルと元データを紐付けるデータを格納
        long videoId = ContentUris.parseId(targetUri);
        // VIDEO_ID is the numeric last path segment of the Uri returned by the video insert, which
        // ties this thumbnail to that row.
        values.put(MediaStore.Video.Thumbnails.VIDEO_ID, videoId);
        values.put(MediaStore.Video.Thumbnails.KIND, kind);
        values.put(MediaStore.Video.Thumbnails.WIDTH, target.getWidth());
        values.put(MediaStore.Video.Thumbnails.HEIGHT, target.getHeight());

        // Content Providerを介して登録
        cr.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Writes bitmap to filePath at quality 100 through an 8 KiB buffer and returns what compress
     * reported. Returns false for a null bitmap, or when opening or writing the file throws.
     */
    public static boolean saveToFile(Bitmap bitmap, String filePath, Bitmap.CompressFormat comp) {
        if (bitmap == null) {
            return false;
        }
        FileOutputStream out = null;
        boolean result = false;
        File file = new File(filePath);
        try {
            out = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(out, 1024 * 8);
            boolean compressed = bitmap.compress(comp, 100, bos);
            // Closing the buffered stream flushes it and also closes the underlying
            // FileOutputStream.
            bos.close();
            result = compressed;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
        return result;
    }

    /**
     * Returns the container's duration in milliseconds, or 0 when the metadata has no duration.
     * The retriever is released in finally, and a failure while releasing is only printed.
     */
    private static int getVideoDurationMs(String path){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String time = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            return !TextUtils.isEmpty(time) ? Integer.parseInt(time) : 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String getFilePath(Context context, Uri videoUri) throws IllegalStateException {
        if (videoUri.toString().startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        videoUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(
                            MediaStore.Video.VideoColumns.DATA));
                } else {
                    throw new IllegalStateException("cursor is empty.");
                }

            } catch (SecurityException se) {
                se.printStackTrace();
                return "";
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            return videoUri.getPath();
        }
    }

    /**
     * Returns true only when the Uri resolves to a non-empty path of an existing file. Null
     * arguments, the empty string from a denied query and the IllegalStateException for a missing
     * row all give false.
     */
    public static boolean fileExists(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        try {
            String path = getFilePath(context, uri);
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            return (new File(path)).exists();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }
}
