/*
 * Saves a bitmap as a full-quality JPEG in an album folder under the shared Pictures directory. It
 * then asks the media scanner to index the file so gallery apps list it at once.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 写真ギャラリー操作を行うユーティリティクラス
 */
public final class GalleryUtil {

    /**
     * Bitmapデータを写真フォルダに保存してギャラリーに即時反映する
     * @param context
     * @param bitmap
     * @param albumName
     * @return 　成功したらtrue、失敗したらfalseを返す
     */
    public static boolean writeToPublicPictures(@NonNull Context context, @NonNull Bitmap bitmap, @NonNull String albumName) {
        // Returns false at once when StorageUtil.canWriteExternalStorage() reports false.
        if (!StorageUtil.canWriteExternalStorage()) {
            return false;
        }


        File extDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File userDir = new File(extDir, albumName);

        if (userDir.exists() || userDir.mkdirs()) {
            try {
                // Digits in a SimpleDateFormat pattern are literal, so the name is the prefix 755_
                // followed by date and time to the second; two saves within one second get the
                // same name, and the later one overwrites the earlier.
                File file = new File(userDir, String.format("%s.jpg", new SimpleDateFormat("755_yyyyMMdd_HHmmss").format(new Date())));
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } finally {
                    fos.close();
                }

                // The scan runs asynchronously with no callback, so true means the file was
                // written, not that it is already indexed.
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                return true;
            } catch (IOException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
