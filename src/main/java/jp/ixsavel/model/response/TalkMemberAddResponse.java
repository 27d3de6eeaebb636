/*
 * Holds one TalkDto in talk along with the inherited result.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.model.api.TalkDto;

public class TalkMemberAddResponse extends HttpResponseDto {
    public TalkDto talk;
}
