package jp.ixsavel.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.ixsavel.utils.DebugUtil;
import jp.ixsavel.utils.FileUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.utils.LogUtil;

/**
 * 画像を扱うマネージャー
 * (投稿用の縮小画像、アップロード用のBase64、向きを補正した画像)
 */
public class ImageManager {

    /** 投稿画像の長辺の最大サイズ(px) */
    private static final int MAX_IMAGE_SIZE = 1920;

    private ImageManager() {
    }

    /**
     * 投稿用に縮小した画像を作る
     * The image is decoded, turned upright, shrunk so its longer side is at most 1920 px and
     * written as a JPEG (quality from DebugUtil, 80 by default) to a new file in the cache folder.
     * The caller removes the file once the post is sent.
     * @param context
     * @param original 元画像のUri
     * @return the file Uri of the reduced copy, or null if the image could not be read or written
     */
    @Nullable
    public static Uri getReducedImageUri(Context context, Uri original) {
        if (context == null || original == null) {
            return null;
        }
        Bitmap bitmap = getOrientationFixImage(context, original);
        if (bitmap == null) {
            return null;
        }
        bitmap = reduceBitmapSize(bitmap, MAX_IMAGE_SIZE);

        File file = FileUtil.createImageFile(context, "reduced_" + System.currentTimeMillis() + ".jpg");
        if (file == null) {
            return null;
        }
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, DebugUtil.loadImageUploadQuality(context), output);
            output.flush();
        } catch (IOException e) {
            LogUtil.me(e);
            return null;
        } finally {
            close(output);
        }
        DebugUtil.showImageSizeForDebug(file.getAbsolutePath());
        return Uri.fromFile(file);
    }

    /**
     * 画像を向き補正して読み込む
     * Large images are decoded at a power-of-two sample size, so the longer side comes out no less
     * than 1920 px and never more than twice that.
     * @param context
     * @param uri 画像のUri
     * @return the upright bitmap, or null if the image could not be decoded
     */
    @Nullable
    public static Bitmap getOrientationFixImage(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, options);

            int sampleSize = 1;
            int longSide = Math.max(options.outWidth, options.outHeight);
            while (longSide / (sampleSize * 2) >= MAX_IMAGE_SIZE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bitmap = decode(context, uri, options);
        } catch (IOException e) {
            LogUtil.me(e);
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        int orientation = ImageUtil.getImageOrientation(context, uri);
        if (0 < orientation) {
            bitmap = ImageUtil.fixOrientation(bitmap, orientation);
        }
        return bitmap;
    }

    /**
     * 画像の長辺が指定サイズになるよう縮小する
     * For example 4000x3000 with 1920 becomes 1920x1440. A bitmap already within the size is
     * returned as is.
     * @param bitmap 元画像
     * @param maxSize 長辺の最大サイズ(px)
     * @return 縮小した画像
     */
    public static Bitmap reduceBitmapSize(@NonNull Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longSide = Math.max(width, height);
        if (longSide <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longSide;
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * 画像ファイルをBase64文字列にする(改行なし)
     * @param context
     * @param uri 画像のUri
     * @return the file's bytes as Base64, or null if it could not be read
     */
    @Nullable
    public static String imageBase64(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            LogUtil.me(e);
            return null;
        } finally {
            close(input);
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            close(input);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.me(e);
        }
    }
}
