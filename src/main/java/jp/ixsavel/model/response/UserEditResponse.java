/*
 * Holds one OldUser in user beside the inherited result status.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.data.model.OldUser;

/**
 * ユーザの情報を編集する
 */
public class UserEditResponse extends HttpResponseDto {
    public OldUser user;
}
