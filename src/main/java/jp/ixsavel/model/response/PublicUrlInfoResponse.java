/*
 * Carries a single OldUser next to the inherited result field.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.data.model.OldUser;

/**
 * GET
 * 公開用の情報を取得（自分のTOP）
 */
public class PublicUrlInfoResponse extends HttpResponseDto {

    public OldUser user;
}
