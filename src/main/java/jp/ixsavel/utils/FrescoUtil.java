/*
 * Wraps the Fresco image pipeline: it checks whether a URI is in the disk caches, fetches a
 * decoded image and saves it as a fixed PNG in the cache directory, and writes a bitmap already in
 * the memory cache out as a JPEG. It also evicts or clears caches and sets a placeholder on a
 * drawee view. The download path reports through OnSaveBitmapListener on the UI thread, while the
 * JPEG path reads the memory cache synchronously and returns a File.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Frescoの画像制御を行うユーティリティ
 */
public class FrescoUtil {

    /**
     * 画像URIがキャッシュ済か判定する
     * @param imageUri
     * @return ダウンロード済みならtrue、未ダウンロードならfalse
     */
    public static boolean isImageDownloaded(Uri imageUri) {
        if (imageUri == null) {
            return false;
        }
        // The encoded cache key comes from a request built from the URI alone, and only the two
        // disk caches are checked, so an image held only in memory counts as not downloaded.
        CacheKey key = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(imageUri), null);
        return ImagePipelineFactory.getInstance().getMainDiskStorageCache().hasKey(key) || ImagePipelineFactory.getInstance().getSmallImageDiskStorageCache().hasKey(key);
    }

    /**
     * 画像URIの画像を保存して{@link OnSaveBitmapListener#onSaveBitmap(File)} で返す
     * @param context
     * @param urlString
     * @param bitmapListener
     */
    public static void downloadAndSaveImage(final Context context, String urlString, final OnSaveBitmapListener bitmapListener) {
        ImageRequest request = ImageRequest.fromUri(urlString);
        // fetchDecodedImage may be served from memory, disk or the network; the result arrives
        // later in the subscriber.
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, context);

        // Callbacks run on the UI thread through UiThreadImmediateExecutorService, so the PNG
        // encoding and the file write happen on the main thread.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                // A null bitmap is reported to the listener as a null file.
                if (bitmap == null) {
                    bitmapListener.onSaveBitmap(null);
                    return;
                }
                try {
                    // Every call writes to the same profile_cache/profile.png, replacing the
                    // previous save.
                    File cacheDir = new File(context.getCacheDir(), "profile_cache");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    File file = new File(cacheDir.getAbsolutePath(), "profile.png");
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // The bitmap handed to a BaseBitmapDataSubscriber is only valid during
                        // this call, so it is compressed here rather than kept; the quality value
                        // is ignored for PNG.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                    } finally {
                        out.close();
                    }
                    bitmapListener.onSaveBitmap(file);
                } catch (IOException | OutOfMemoryError e) {
                    // On an I/O error or out of memory the error is logged and the listener is not
                    // called.
                    LogUtil.me(e);
                }
            }

            // A failed fetch does not call the listener.
            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Fresco画像からJPEGファイルの取得・生成を試みて結果を返す<br/>
     * 取得・生成に失敗した場合はnullを返す
     * @param imageUri
     * @param context
     * @return　成功したらFile、失敗したらnull
     */
    @android.support.annotation.Nullable
    public static File getJPEGImageOnMemory(@NonNull Uri imageUri, @NonNull Context context) {
        // Only the bitmap memory cache is consulted, so nothing is fetched from disk or the
        // network; an image not already in memory gives a null result and the method returns null.
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchImageFromBitmapCache(ImageRequest.fromUri(imageUri), context);

        CloseableReference<CloseableImage> imageReference = null;

        try {
            imageReference = dataSource.getResult();
            if (imageReference != null) {
                Bitmap bitmap = null;
                // Images that are not CloseableBitmaps give no bitmap and end in null.
                if (imageReference != null && imageReference.get() instanceof CloseableBitmap) {

                    bitmap = ((CloseableBitmap) imageReference.get())
                            .getUnderlyingBitmap();
                }
                if (bitmap == null) {
                    return null;
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The JPEG is fully encoded while the reference is still open, because the
                // underlying bitmap may be reused once it is closed in finally.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); //100 is the best quality possible

                // The file goes in the external storage root, named by the current time in
                // milliseconds.
                File jpegFile = new File(Environment.getExternalStorageDirectory() + File.separator + new Date().getTime() + ".jpg");
                jpegFile.createNewFile();

                FileOutputStream fos = new FileOutputStream(jpegFile);
                try {
                    fos.write(bos.toByteArray());
                    fos.flush();
                } finally {
                    fos.close();
                }
                return jpegFile;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // This runs on every path, the early returns included, and releases both the data
            // source and the image reference.
            dataSource.close();
            if (imageReference != null) {
                CloseableReference.closeSafely(imageReference);
            }
        }
        return null;
    }

    /**
     * 指定の画像URIのキャッシュを削除する
     * @param imageUri
     */
    public static void removeCachedImage(@Nonnull Uri imageUri) {
        // evictFromCache removes the URI from both the memory and the disk caches.
        Fresco.getImagePipeline().evictFromCache(imageUri);
    }


    /**
     * メモリキャッシュ画像を削除する
     */
    public static void removeAllMemoryCached() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * すべてのキャッシュ画像を削除する
     */
    public static void removeAllCached() {
        Fresco.getImagePipeline().clearMemoryCaches();
        Fresco.getImagePipeline().clearDiskCaches();
    }


    /**
     * プレースホルダ画像を設定する
     * @param draweeView
     * @param drawableResource
     */
    public static void setDraweeViewPlaceHolder(SimpleDraweeView draweeView, int drawableResource) {
        if (draweeView == null) {
            return;
        }
        draweeView.getHierarchy().setPlaceholderImage(drawableResource);
    }

    /**
     * 保存した画像をFileで返すコールバックインタフェース
     */
    public interface OnSaveBitmapListener {
        /**
         * The file is null when the fetched bitmap was null.
         */
        public void onSaveBitmap(@android.support.annotation.Nullable File file);
    }
}
