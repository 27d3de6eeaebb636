/*
 * Holds a single OldUser in user, beside the inherited result.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.data.model.OldUser;

/**
 * ユーザのブロック
 */
public class RelationBlockResponse extends HttpResponseDto {
    public OldUser user;
}
