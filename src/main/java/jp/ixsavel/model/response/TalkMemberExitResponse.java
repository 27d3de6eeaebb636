/*
 * Carries a single TalkDto in talk beside the inherited result.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.model.api.TalkDto;

public class TalkMemberExitResponse extends HttpResponseDto {
    public TalkDto talk;
}
