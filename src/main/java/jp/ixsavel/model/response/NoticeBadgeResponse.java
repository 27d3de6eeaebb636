/*
 * Holds one BadgeDto on top of the inherited result field.
 */
package jp.ixsavel.model.response;

import jp.ixsavel.model.api.BadgeDto;

/**
 * 通知バッジの数を取得
 */
public class NoticeBadgeResponse extends HttpResponseDto {
    public BadgeDto badge;
}
