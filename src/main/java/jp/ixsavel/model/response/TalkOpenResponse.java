/*
 * One TalkDto in talk, plus the inherited result status field.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.model.api.TalkDto;

public class TalkOpenResponse extends HttpResponseDto {
    public TalkDto talk;
}
