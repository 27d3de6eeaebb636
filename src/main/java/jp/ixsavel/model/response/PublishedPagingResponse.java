package jp.ixsavel.model.response;

import android.support.annotation.Nullable;

import java.util.List;

import jp.ixsavel.model.api.LayoutDto;
import jp.ixsavel.model.api.TalkDto;

/**
 * 最新の投稿を取得
 */
public class PublishedPagingResponse extends HttpResponseDto {
    /**
     * 最新の投稿
     */
    public List<TalkDto> talks;

    /**
     * 次ページ
     */
    @Nullable
    public Integer next;

    /**
     * レイアウトトークのとき
     */
    public LayoutDto layout;

    /**
     * レイアウトトークのとき
     */
    public List<LayoutDto> layouts;

}
