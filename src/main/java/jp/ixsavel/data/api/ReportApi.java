/*
 * Declares the endpoint for reporting a user; the body is serialized by the Retrofit instance's
 * converter, and the reply arrives wrapped in ApiResponse.
 */
package jp.ixsavel.data.api;

import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.request.UserReportBody;
import jp.ixsavel.data.model.response.UserReportResponse;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface ReportApi {

    /**
     * ユーザへの通報
     * @return Observable<ApiResponse<UserReportResponse>>
     * @param body 通報のリクエストBody
     */
    @POST("/v4/report/user")
    Observable<ApiResponse<UserReportResponse>> reportUser(@Body UserReportBody body);
}
