/*
 * Pairs one TalkDto with one OldUser, plus the inherited result.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.TalkDto;

public class TalkFollowRemoveResponse extends HttpResponseDto {
    public TalkDto talk;
    public OldUser user;
}
