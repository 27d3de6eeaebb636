package jp.ixsavel.data.api;

import java.util.List;

import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.ListResponse;
import jp.ixsavel.data.model.User;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface FollowApi {
  /**
   * 自分でフォローしているユーザの一覧を取得
   * @param fields 取得するフィールド
   * @param limit 取得数
   * @param offset 前に取得したユーザの最後の値
   * @return Observable<ApiResponse<ListResponse<User>>>
   */
  @GET("/v4/followee/list")
  Observable<ApiResponse<ListResponse<User>>> getFolloweeList(
          @Query("fields") List<String> fields,
          @Query("limit") Integer limit,
          @Query("offset") Long offset,
          @Query("requireTotalCount") Boolean requireTotalCount);

  /**
   * 自分をフォローしているユーザの一覧を取得
   * @param fields 取得するフィールド
   * @param limit 取得数
   * @param offset 前に取得したユーザの最後の値
   * @return Observable<ApiResponse<ListResponse<User>>>
   */
  @GET("/v4/follower/list")
  Observable<ApiResponse<ListResponse<User>>> getFollowerList(
          @Query("fields") List<String> fields,
          @Query("limit") Integer limit,
          @Query("offset") Long offset,
          @Query("requireTotalCount") Boolean requireTotalCount);

  /**
   * フレンドとして相互フォローしているユーザ一覧を取得
   * @param fields 取得するフィールド
   * @param query 検索文字列
   * @param limit 取得数
   * @param offset 前に取得したユーザの最後の値
   * @return Observable<ApiResponse<ListResponse<User>>>
   */
  @GET("/v4/friend/list")
  Observable<ApiResponse<ListResponse<User>>> getFriendList(
          @Query("fields") List<String> fields,
          @Query("query") String query,
          @Query("limit") Integer limit,
          @Query("offset") Long offset);
}
