/*
 * Sends a blocking application/x-www-form-urlencoded POST built from a string parameter map and a
 * header map. execute fills the form body, then the headers, then sets the URL and waits on the
 * call. The parameter loop has the same JSON conversion branch as the multipart request.
 */
package jp.ixsavel.http.okhttp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import jp.ixsavel.databind.ObjectMapperProxy;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * okhttpのPOSTのRequest
 */
public class OkHttpPostRequest {
    private final OkHttpClient mClient;
    private final String mUrl;
    private final Map<String, String> mParameters;
    private final Map<String, String> mHeaders;

    /**
     * The path argument is used as the full request URL.
     */
    public OkHttpPostRequest(OkHttpClient client, String path, Map<String, String> param, Map<String, String> headers) {
        mClient = client;
        mParameters = param;
        mHeaders = headers;
        mUrl = path;
    }

    public Response execute() throws IOException {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        createPostParameters(formBodyBuilder);

        Request.Builder builder = new Request.Builder();
        // ヘッダの付与
        createHeader(builder);

        // A null or empty parameter map still produces a POST, just with an empty form body.
        FormBody body = formBodyBuilder.build();
        Request request = builder
                .url(mUrl)
                .post(body)
                .build();

        return mClient.newCall(request).execute();
    }

    /**
     * Each entry with a non-null value becomes one form field, and FormBody URL-encodes both name
     * and value; a null or empty map leaves the builder untouched.
     */
    private void createPostParameters(FormBody.Builder builder) throws JsonProcessingException {
        // 送信データ無し
        if (mParameters == null || mParameters.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : mParameters.entrySet()) {
            Object value = entry.getValue();
            // Every value is already declared String; null values skip the mapper
            // and are left out below.
            if (value != null && !(value instanceof String)) {
                ObjectMapper mapper = ObjectMapperProxy.getPropertyIgnoreInstance();
                mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                value = mapper.writeValueAsString(entry.getValue());
            }

            if (value == null) {
                continue;
            }

            builder.add(entry.getKey(), (String) value);
        }
    }

    /**
     * A null header map adds nothing, and entries with null values are skipped, so a header is
     * sent only when it has a value.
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
