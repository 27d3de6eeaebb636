/*
 * Carries a total count of goods, which stays 0 unless set.
 */
package jp.ixsavel.model.response;

public class GoodResponse extends HttpResponseDto{
    public int totalCount;
}
