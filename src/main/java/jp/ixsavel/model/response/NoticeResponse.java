/*
 * Holds a list of NoticeDto entries plus the inherited result.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.model.api.NoticeDto;

/**
 * 自分宛ての通知を取得
 */
public class NoticeResponse extends HttpResponseDto {
    public List<NoticeDto> notices;
}
