/*
 * A list of GoodUsersDto entries with a cursor id string.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.model.api.GoodUsersDto;

public class GoodUsersResponse extends HttpResponseDto {
    public List<GoodUsersDto> goodUsers;
    public String cursorId;
}
