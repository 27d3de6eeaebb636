package jp.ixsavel.model.response;

/**
 * 動画アップロードレスポンス
 */
public class MovieUploadResponse extends HttpResponseDto {
    /**ローカルID*/
    public String localId;
}
