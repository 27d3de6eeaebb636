/*
 * Reads and replaces the app's settings on the server through GET and PUT on the same path. Both
 * return an AppSettingStatus wrapped in ApiResponse, and the update sends its AppSettingBody
 * through the Retrofit instance's converter.
 */
package jp.ixsavel.data.api;

import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.request.AppSettingBody;
import jp.ixsavel.data.model.response.AppSettingStatus;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;

import rx.Observable;

public interface SettingApi {

    /**
     * アプリ設定の取得
     *
     * @return Observable<ApiResponse<AppSettingStatus>>
     */
    @GET("/v4/setting")
    Observable<ApiResponse<AppSettingStatus>> getStatus();

    /**
     * アプリ設定の更新
     *
     * @param body アプリ設定のリクエストBody
     * @return Observable<ApiResponse<AppSettingStatus>>
     */
    @PUT("/v4/setting")
    Observable<ApiResponse<AppSettingStatus>> updateStatus(@Body AppSettingBody body);

}
