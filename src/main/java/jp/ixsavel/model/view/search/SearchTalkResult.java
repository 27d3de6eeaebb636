/*
 * Holds one page of talk search results: the total hit count, whether another page follows, and
 * the talks found.
 */
package jp.ixsavel.model.view.search;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;

public class SearchTalkResult {

    public final int hitCount;
    public final boolean hasNext;
    public final List<NGGTalk> talkList;

    public SearchTalkResult(int hitCount, boolean hasNext, List<NGGTalk> talkList) {
        this.hitCount = hitCount;
        this.hasNext = hasNext;
        this.talkList = talkList;
    }
}
