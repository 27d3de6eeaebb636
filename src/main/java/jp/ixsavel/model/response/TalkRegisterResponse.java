/*
 * Holds one TalkDto in talk beside the inherited result field.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.model.api.TalkDto;

/**
 * トークを開設
 */
public class TalkRegisterResponse extends HttpResponseDto {

    public TalkDto talk;
}
