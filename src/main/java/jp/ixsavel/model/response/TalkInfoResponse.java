/*
 * Separate lists of users and talks, plus the inherited result.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.TalkDto;

public class TalkInfoResponse extends HttpResponseDto {
    public List<OldUser> users;
    public List<TalkDto> talks;
}
