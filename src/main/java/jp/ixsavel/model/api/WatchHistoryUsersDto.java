/*
 * One watch history entry: the time of viewing as a Long, and the user who watched.
 */
package jp.ixsavel.model.api;

import jp.ixsavel.data.model.OldUser;

public class WatchHistoryUsersDto {

    /**
     * 視聴日時
     */
    public Long date;

    /**
     * ユーザーオブジェクト
     */
    public OldUser user;
}
