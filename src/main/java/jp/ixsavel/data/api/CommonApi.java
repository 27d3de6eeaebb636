/*
 * Declares the form-encoded token-publish endpoint, which ApiClient.getToken calls synchronously
 * through a plain Call rather than an Observable.
 */
package jp.ixsavel.data.api;

import jp.ixsavel.model.response.TokenPublishResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CommonApi {
  @FormUrlEncoded
  @POST("/app/token/publish")
  Call<TokenPublishResponse> tokenPublish(
      @Field("uuid") String uuid,
      @Field("authId") String authId);
}
