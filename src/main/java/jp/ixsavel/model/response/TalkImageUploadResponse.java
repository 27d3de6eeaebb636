/*
 * Two strings, image and thumbnail, beside the inherited result.
 */
package jp.ixsavel.model.response;

/**
 * 画像アップロードレスポンス
 */
public class TalkImageUploadResponse extends HttpResponseDto {
    public String image;
    public String thumbnail;
}
