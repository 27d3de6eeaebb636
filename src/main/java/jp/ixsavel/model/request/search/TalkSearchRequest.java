/*
 * Search parameters for talks: a fixed query, an optional offset and limit left null unless set,
 * and a sort code.
 */
package jp.ixsavel.model.request.search;

import android.support.annotation.Nullable;

public class TalkSearchRequest {
    public final String query;
    @Nullable
    public Integer offset = null;
    @Nullable
    public Integer limit = null;
    /**
     * 並び順
     */
    public int sort = 0;

    public TalkSearchRequest(String query) {
        this.query = query;
    }
}
