/*
 * Holds a list of TalkDto entries plus the inherited result.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.model.api.TalkDto;

/**
 * ユーザ所有のトークを取得
 */
public class UserTalkHistoryResponse extends HttpResponseDto {

    public List<TalkDto> talks;
}
