/*
 * Holds one page of TalkDto results, the total hit count and a more-pages flag.
 */
package jp.ixsavel.model.response.search;

import java.util.List;

import jp.ixsavel.model.api.TalkDto;
import jp.ixsavel.model.response.HttpResponseDto;

public class TalkSearchResponse extends HttpResponseDto {
    /**
     * Defaults to 0 and false; the talks list has no default and may be null.
     */
    public int hitCount = 0;
    public boolean next = false;
    public List<TalkDto> talks;
}
