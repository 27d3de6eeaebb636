/*
 * Builds and sends a multipart/form-data POST that carries both plain form fields and file
 * uploads. execute adds every non-null parameter as a text part, then one file part per URI, then
 * copies the headers, and finally blocks on the client's synchronous call. A content URI is
 * resolved to a file-system path through the application context's content resolver, while any
 * other URI supplies its own path.
 */
package jp.ixsavel.http.okhttp;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.manager.IxsavelApplication;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpMultiPartRequest {

    private final OkHttpClient mClient;
    private final String mUrl;
    /**
     * Form-field name to file URI; each usable entry becomes one file part.
     */
    private final Map<String, Uri> mMultiPartMap;
    /**
     * Field name to value; a non-String value is sent as its JSON text.
     */
    private final Map<String, Object> mParameters;
    private final Map<String, String> mHeaders;

    public OkHttpMultiPartRequest(OkHttpClient client, String url, Map<String, Uri> multiPartMap, Map<String, Object> param, Map<String, String> headers) {
        mClient = client;
        mMultiPartMap = multiPartMap;
        mParameters = param;
        mHeaders = headers;
        mUrl = url;
    }

    public Response execute() throws IOException {
        MultipartBody.Builder multiPartBodyBuilder = new MultipartBody.Builder();
        multiPartBodyBuilder.setType(MultipartBody.FORM);

        // Text fields are added before file parts, so they come first in the body.
        createPostParameters(multiPartBodyBuilder);
        createMultiPartData(multiPartBodyBuilder);

        Request.Builder builder = new Request.Builder();
        // ヘッダの付与
        createHeader(builder);

        MultipartBody body = multiPartBodyBuilder.build();
        Request request = builder
                .url(mUrl)
                .post(body)
                .build();
        return mClient.newCall(request).execute();
    }

    /**
     * A value Jackson cannot serialize throws JsonProcessingException, which aborts execute before
     * any request is sent.
     */
    private void createPostParameters(MultipartBody.Builder builder) throws JsonProcessingException {
        // 送信データ無し
        if (mParameters == null || mParameters.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Object> entry : mParameters.entrySet()) {
            Object value = entry.getValue();
            // Map<String, Object>形式でプロパティ名とプロパティ値のみ設定所が来るので
            // 必要に応じてJSONに変換する
            if (value != null && !(value instanceof String)) {
                // Example: an Integer 5 becomes the text 5 and a list of 1 and 2 becomes [1,2];
                // with NON_NULL, null properties of a nested object are left out of the JSON.
                ObjectMapper mapper = ObjectMapperProxy.getPropertyIgnoreInstance();
                mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                value = mapper.writeValueAsString(entry.getValue());
            }

            // Null values reach this point unchanged and are left out of the body.
            if (value == null) {
                continue;
            }

            // The cast holds because value is now either the original String or the JSON string
            // just produced.
            builder.addFormDataPart(entry.getKey(), (String) value);
        }
    }

    private void createMultiPartData(MultipartBody.Builder builder) {
        if (mMultiPartMap == null || mMultiPartMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Uri> entry : mMultiPartMap.entrySet()) {
            String path = null;

            String fileName = null;
            // コンテンツURIの場合
            if (entry.getValue().toString().startsWith("content://")) {
                Cursor cursor = null;
                try {
                    // The MediaStore DATA column holds the file's path on the device; every
                    // content URI is queried this way, whatever its media type.
                    String[] projection = new String[]{MediaStore.Video.Media.DATA};
                    cursor = IxsavelApplication.gAppContext.getContentResolver().query(entry.getValue(), projection, null, null, null);

                    // A null cursor, an empty result or a null path skips this entry, so no part
                    // is sent for it and no error is raised; a missing DATA column makes
                    // getColumnIndexOrThrow throw IllegalArgumentException. Either way, the
                    // finally block closes the cursor.
                    if (cursor == null) {
                        continue;
                    }

                    if (!cursor.moveToFirst()) {
                        continue;
                    }
                    path= cursor
                            .getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    if (path == null) {
                        continue;
                    }

                    // Example: /storage/emulated/0/DCIM/a.mp4 splits on the separator into
                    // segments ending in a.mp4, which becomes the part's file name.
                    String[] split = path.split(File.separator);

                    fileName = split[split.length - 1];

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                path = entry.getValue().getPath();
                if (!TextUtils.isEmpty(path)) {
                    String[] split = path.split(File.separator);
                    if (split.length > 0) {
                        fileName = split[split.length - 1];
                    }
                }

            }

            // The media type comes from the file name's extension via OkHttpUtil, and the body
            // reads the file at path when the request is written.
            builder.addFormDataPart(entry.getKey()
                    , fileName
                    , RequestBody.create(OkHttpUtil.getMimeTypeWithFilename(fileName), new File(path)));
        }
    }

    /**
     * A null map adds nothing, and entries with null values are skipped.
     */
    private void createHeader(Request.Builder builder) {
        if (mHeaders == null) {
            return;
        }

        for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            builder.addHeader(entry.getKey(), entry.getValue());
        }
    }
}
