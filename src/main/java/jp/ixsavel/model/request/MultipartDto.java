package jp.ixsavel.model.request;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for uploads that collect named file URIs in a map Jackson skips; addMultipart creates the
 * map on first use, and also replaces it while it is still empty.
 */
public class MultipartDto {
    @JsonIgnore
    public Map<String, Uri> multipart;

    public void addMultipart(String key, Uri uri) {
        if(multipart == null || multipart.isEmpty()){
            multipart = new HashMap<>();
        }
        multipart.put(key, uri);
    }
}
