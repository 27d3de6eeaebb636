/*
 * Creates an empty image file in the app's external cache directory and builds a URI for a file.
 * From Android 7 onward the URI is a FileProvider content URI; before that it is a plain file URI.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * ファイル操作ユーティリティクラス
 */
public class FileUtil {

    /**
     * 画像用のローカルファイルを生成して返す
     * @param context
     * @param filename
     * @return 生成に成功したらFile、失敗したらnull
     */
    public static File createImageFile(Context context, String filename) {
        File imageFile = null;
        // getExternalCacheDir returns null when shared storage is unavailable, and then no file
        // can be made.
        File storageDir = context.getExternalCacheDir();
        if (storageDir == null) {
            return null;
        }
        if (!storageDir.exists()) {
            // This makes the cache directory, including any missing parents.
            if (!storageDir.mkdirs() && !storageDir.isDirectory()) {
                return null;
            }
        }
        imageFile = new File(storageDir, filename);
        // An existing file with the same name is returned as is rather than recreated.
        if (!imageFile.exists()) {
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                LogUtil.me(e);
                return null;
            }
        }
        return imageFile;
    }

    /**
     * 画像用のURIを生成して返す
     * @param context
     * @param file URIを生成するファイル
     * @return 生成に成功したらUri、失敗したらUri.EMPTY
     */
    public static Uri createImageUri(Context context, File file) {
        if (context == null || file == null) {
            return Uri.EMPTY;
        }
        if (CommonUtils.isAndroid7Above()) {
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the file, or getUriForFile throws IllegalArgumentException.
            return FileProvider.getUriForFile(context, "jp.ixsavel.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
