package jp.ixsavel.model.response;

/**
 * 動画アップロードレスポンス
 */
public class MovieMultiUploadResponse extends HttpResponseDto {
    /**ローカルID*/
    public String localId;
}
