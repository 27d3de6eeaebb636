/*
 * Carries one OldUser alongside the inherited result status.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.data.model.OldUser;

/**
 * ユーザのブロックを解除
 */
public class RelationBlockRemoveResponse extends HttpResponseDto {
    public OldUser user;
}
