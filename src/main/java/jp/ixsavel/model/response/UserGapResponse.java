/*
 * A list of OldUser entries with a PagingDto, on top of the inherited result.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.PagingDto;

/**
 * ユーザの一覧を取得
 */
public class UserGapResponse extends HttpResponseDto {
    public List<OldUser> users;
    public PagingDto paging;
}
