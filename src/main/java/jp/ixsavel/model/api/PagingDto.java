/*
 * Paging state: the page size, the value for the next request, and a version that starts at 0.
 */
package jp.ixsavel.model.api;

import java.io.Serializable;

public class PagingDto implements Serializable {
    public Integer limit;

    /**
     * 次のリクエスト時にリクエストに付け加えなければならないパラメータ
     */
    public Long next;

    public Long version = 0L;
}
