package jp.ixsavel.data.api;

import java.util.List;

import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.User;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface UserApi {

    /**
     * ユーザ情報の取得
     * @param userId ユーザID
     * @param fields 取得するフィールド
     * @return Observable<ApiResponse<User>>
     */
    @GET("/v4/user/{userId}")
    Observable<ApiResponse<User>> getUser(
            @Path("userId") String userId,
            @Query("fields") List<String> fields);
}
