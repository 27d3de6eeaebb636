/*
 * A list of guide image strings plus the inherited result.
 */
package jp.ixsavel.model.response;

import java.util.List;

/**
 * GET
 * 投稿ガイド画像を取得
 */
public class TalkPostGuidesResponse extends HttpResponseDto {
    public List<String> guideImages;
}
