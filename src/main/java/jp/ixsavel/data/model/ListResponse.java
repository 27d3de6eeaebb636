/*
 * One page of items with the total count, a next-page flag and paging cursors.
 */
package jp.ixsavel.data.model;

import java.util.List;

public class ListResponse<T> {
    public List<T> list;
    public Integer totalCount;
    public Boolean hasNext;
    public Paging nextPaging;
    public Paging paging;
}
