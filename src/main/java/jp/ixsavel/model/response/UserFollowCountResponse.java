/*
 * Two int counts that stay 0 unless set, plus the inherited result.
 */
package jp.ixsavel.model.response;

/**
 * フォロー・フォロワー数の取得
 */
public class UserFollowCountResponse extends HttpResponseDto {
    public int followCount;
    public int followerCount;
}
