/*
 * A plain list of OldUser entries with no paging fields, plus result.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldUser;

/**
 * ユーザの一覧を取得
 */
public class UserListResponse extends HttpResponseDto {
    public List<OldUser> users;
}
