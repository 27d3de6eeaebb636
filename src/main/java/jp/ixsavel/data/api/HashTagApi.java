package jp.ixsavel.data.api;

import java.util.List;

import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.HashTagFeedPost;
import jp.ixsavel.data.model.ListResponse;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface HashTagApi {
  /**
   * ハッシュタグの投稿一覧を取得
   * @param hashTagName ハッシュタグ名
   * @param limit 取得数
   * @param delimiterId しおりのID
   * @param includeDelimiterId しおりの投稿を含むかどうか
   * @param directionType 取得方向
   * @param talkPostFields 投稿の取得するフィールド
   */
  @GET("/v4/hashtag/{hashtagName}/talk_post/list")
  Observable<ApiResponse<ListResponse<HashTagFeedPost>>> getHashTagFeedList(
      @Path("hashtagName") String hashTagName,
      @Query("limit") Integer limit,
      @Query("delimiterId") Long delimiterId,
      @Query("includeDelimiterId") Boolean includeDelimiterId,
      @Query("directionType") String directionType,
      @Query("talkPostFields") List<String> talkPostFields);


  /**
   * トレンドに出てくるハッシュタグの取得
   */
  @GET("/v4/hashtag/list/trend")
  Observable<ApiResponse<List<String>>> getTrendHashTag();

  /**
   * ハッシュタグの候補を取得
   * @param hashTagName ハッシュタグ名
   * @param limit 取得数
   */
  @GET("/v4/hashtag/suggest")
  Observable<ApiResponse<List<String>>> getSuggestHashTag(
      @Query("hashtagName") String hashTagName, @Query("limit") Integer limit);

  /**
   * ハッシュタグの検索
   * @param hashTagName ハッシュタグ名
   * @param limit 取得数
   */
  @GET("/v4/hashtag/search")
  Observable<ApiResponse<List<String>>> searchHashTag(
      @Query("query") String hashTagName, @Query("limit") Integer limit);

  /**
   * 関連するハッシュタグ一覧を取得
   * @param hashTagName ハッシュタグ名
   * @param limit 取得数
   */
  @GET("/v4/hashtag/{hashtagName}/relation/list")
  Observable<ApiResponse<List<String>>> getRelatedHashTag(
      @Path("hashtagName") String hashTagName,
      @Query("limit") Integer limit);
}
