/*
 * Static helpers for the request classes: they map a file name to an OkHttp media type by its
 * extension, and turn a failed response into a ConnectionError. getMimeTypeWithFilename chains
 * getExtension into getMimeType, and the multipart request calls it for each file part.
 */
package jp.ixsavel.http.okhttp;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.IOException;

import jp.ixsavel.exception.ConnectionError;

import okhttp3.MediaType;
import okhttp3.Response;

public class OkHttpUtil {

    /**
     * Null or empty input returns an empty string; otherwise Android's MimeTypeMap takes the
     * extension from the URL or path, e.g. a.mp4 gives mp4.
     */
    public static String getExtension(String imgPath) {
        if (TextUtils.isEmpty(imgPath)) {
            return "";
        }
        return MimeTypeMap.getFileExtensionFromUrl(imgPath);
    }

    public static MediaType getMimeType(String extension) {
        if (TextUtils.isEmpty(extension)) {
            // 拡張子が取得できないファイル形式
            return MediaType.parse("*/*");
        }

        // mov拡張子はvideo/quicktimeのMimeTypeを指定する
        if (extension.equalsIgnoreCase("mov")){
            return MediaType.parse("video/quicktime");
            // mp4拡張子はMimeTypeのvideo/mp4を指定
        } else if (extension.equalsIgnoreCase("mp4")) {
            return MediaType.parse("video/mp4");
            // m4v拡張子はMimeTypeのvideo/x-m4vを指定
        } else if (extension.equalsIgnoreCase("m4v")) {
            return MediaType.parse("video/x-m4v");
        } else if (   extension.equalsIgnoreCase("png")
                || extension.equalsIgnoreCase("jpg")
                || extension.equalsIgnoreCase("jpeg")) {
            // 画像ファイルの場合
            return MediaType.parse("image/*");
        }

        // その他の拡張子はここ
        return MediaType.parse("*/*");
    }

    public static MediaType getMimeTypeWithFilename(String filename) {
        return getMimeType(getExtension(filename));
    }

    /**
     * OkHttp {@link Response}をエラーコードと共に{@link ConnectionError}エラーとして返す
     * @param response {@link Response}
     * @return {@link ConnectionError} レスポンスが無いか成功の場合はnullを返す
     * @throws IOException
     */
    @Nullable
    public static ConnectionError convertToConnectionError(Response response) throws IOException {
        // A null response and a successful one both yield null, so callers read null as no error.
        // Otherwise the error holds the status code, the body text (empty when there is no body)
        // and the response; reading the body as a string consumes it, so it cannot be read again.
        if (response == null) {
            return null;
        }

        // 成功
        if (response.isSuccessful()) {
            return null;
        }

        // 失敗
        return new ConnectionError(response.code()
                , response.body() != null ? response.body().string() : ""
                , response);
    }
}
