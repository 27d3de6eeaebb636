/*
 * A single TalkDto in talk, along with the inherited result status.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.model.api.TalkDto;

public class TalkSettingEditResponse extends HttpResponseDto {
    public TalkDto talk;
}
