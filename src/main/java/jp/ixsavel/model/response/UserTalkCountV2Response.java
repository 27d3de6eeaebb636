/*
 * Three int talk counts (main, owner and group), each 0 unless set.
 */
package jp.ixsavel.model.response;

public class UserTalkCountV2Response extends HttpResponseDto {
    public int mainTalkCount;
    public int ownerTalkCount;
    public int groupTalkCount;
}
