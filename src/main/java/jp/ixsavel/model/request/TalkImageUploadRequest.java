/*
 * Multipart upload whose key constant is "image", a constant Jackson leaves out of the JSON.
 */
package jp.ixsavel.model.request;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * トーク画像アップロード
 */
public class TalkImageUploadRequest extends MultipartDto {
    public static final @JsonIgnore String PARAM_NAME = "image";
}
