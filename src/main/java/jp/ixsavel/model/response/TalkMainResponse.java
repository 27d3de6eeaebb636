/*
 * A single TalkDto in talk, next to the inherited result status.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.model.api.TalkDto;

/**
 * GET
 * トークのメインを取得
 */
public class TalkMainResponse extends HttpResponseDto {

    public TalkDto talk;
}
