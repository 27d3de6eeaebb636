/*
 * Pairs a single OldUser with a list of TalkDto entries; neither field has a default, so each
 * stays null unless assigned.
 */
package jp.ixsavel.model.response.common;

import java.util.List;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.TalkDto;
import jp.ixsavel.model.response.HttpResponseDto;

public class CommonUserResponse extends HttpResponseDto {
    public OldUser user;
    public List<TalkDto> talks;
}
