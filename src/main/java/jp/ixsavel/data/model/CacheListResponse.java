/*
 * Final-field holder for one cached page: the items, whether another page exists and the total
 * item count.
 */
package jp.ixsavel.data.model;

import java.util.List;

public class CacheListResponse<T> {
    public final List<T> list;
    public final Boolean hasNext;
    public final Integer totalCount;

    public CacheListResponse(List<T> list, Boolean hasNext, Integer totalCount) {
        this.list = list;
        this.hasNext = hasNext;
        this.totalCount = totalCount;
    }

}
