/*
 * A list of WatchHistoryUsersDto entries plus the inherited result.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.model.api.WatchHistoryUsersDto;

public class WatcherResponse extends HttpResponseDto {
    public List<WatchHistoryUsersDto> watchHistoryUsers;
}
