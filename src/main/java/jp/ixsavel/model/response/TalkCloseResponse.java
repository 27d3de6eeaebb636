/*
 * Holds a single TalkDto along with the inherited result status.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.model.api.TalkDto;

public class TalkCloseResponse extends HttpResponseDto {
    public TalkDto talk;
}
