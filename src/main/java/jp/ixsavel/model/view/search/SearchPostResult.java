/*
 * Holds one page of post search results: the total hit count, whether another page follows, and
 * each post paired with a string.
 */
package jp.ixsavel.model.view.search;

import android.util.Pair;

import java.util.List;

import jp.ixsavel.dao.NGGPost;

public class SearchPostResult {

    public final int hitCount;
    public final boolean hasNext;
    public final List<Pair<NGGPost, String>> postList;

    public SearchPostResult(int hitCount, boolean hasNext, List<Pair<NGGPost, String>> postList) {
        this.hitCount = hitCount;
        this.hasNext = hasNext;
        this.postList = postList;
    }
}
