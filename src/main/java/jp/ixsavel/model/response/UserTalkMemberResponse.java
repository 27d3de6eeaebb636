/*
 * Same shape as UserTalkFollowResponse: a TalkDto list and an int next that defaults to 0.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.model.api.TalkDto;

public class UserTalkMemberResponse extends HttpResponseDto {
    public int next = 0;
    public List<TalkDto> talks;
}
