/*
 * Same fields as TalkFollowRemoveResponse: one TalkDto and one OldUser.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.TalkDto;

public class TalkFollowResponse extends HttpResponseDto {
    public TalkDto talk;
    public OldUser user;
}
