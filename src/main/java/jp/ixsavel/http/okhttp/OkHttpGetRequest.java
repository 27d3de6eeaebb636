/*
 * Sends one blocking HTTP GET through OkHttp: the constructor stores the client, URL and header
 * map, and execute builds a request from them and waits for the response.
 */
package jp.ixsavel.http.okhttp;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpGetRequest {

    /**
     * Per instance, so each request runs with the client it was built with.
     */
    private final OkHttpClient mClient;
    private final String mUrl;
    private final Map<String, String> mHeaders;

    public OkHttpGetRequest(OkHttpClient client, String url, Map<String, String> headers) {
        mClient = client;
        mHeaders = headers;
        mUrl = url;
    }

    /**
     * Request.Builder rejects a malformed URL with IllegalArgumentException, not IOException, so
     * that failure escapes the callers' IOException handlers.
     */
    public Response execute() throws IOException {
        Request.Builder builder = new Request.Builder();
        createHeader(builder);

        Request request = builder
                .url(mUrl)
                .build();

        return mClient.newCall(request).execute();
    }

    /**
     * A null map adds no headers, and an entry with a null value is skipped rather than sent;
     * addHeader appends, so headers go out in the map's iteration order.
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
