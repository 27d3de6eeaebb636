/*
 * Follow and member talk counts as ints, each 0 unless set.
 */
package jp.ixsavel.model.response;

public class UserTalkCountResponse extends HttpResponseDto {
    public int followCount;
    public int memberCount;
}
