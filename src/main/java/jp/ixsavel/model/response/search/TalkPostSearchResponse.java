/*
 * Holds one page of OldTalkPost results with a total hit count and a flag for further pages.
 */
package jp.ixsavel.model.response.search;

import java.util.List;

import jp.ixsavel.data.model.OldTalkPost;
import jp.ixsavel.model.response.HttpResponseDto;

public class TalkPostSearchResponse extends HttpResponseDto {
    /**
     * Declared defaults keep 0 and false when nothing assigns these fields; talkPosts itself stays
     * null.
     */
    public int hitCount = 0;
    public boolean next = false;
    public List<OldTalkPost> talkPosts;
}
