/*
 * Holds a list of layouts, a single layout and a list of talks; all three fields default to null.
 */
package jp.ixsavel.model.response.common;

import java.util.List;

import jp.ixsavel.model.api.LayoutDto;
import jp.ixsavel.model.api.TalkDto;
import jp.ixsavel.model.response.HttpResponseDto;

public class PublishedResponse extends HttpResponseDto {
    public List<LayoutDto> layouts;
    public LayoutDto layout;
    public List<TalkDto> talks;
}
