package jp.ixsavel.data.api;

import java.util.List;

import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.CustomBackground;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.data.model.response.TalkCustomGlobalSetting;
import jp.ixsavel.model.request.TalkCustomBackground;
import jp.ixsavel.model.request.TalkCustomBackgroundUpdate;
import jp.ixsavel.model.request.TalkCustomUiSettingUpdate;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface TalkUiSettingApi {

    /**
     * トークカスタマイズの全体設定の取得
     * @return Observable<ApiResponse<TalkCustomGlobalSetting>>
     */
    @GET("/v4/talk/custom/global_setting")
    Observable<ApiResponse<TalkCustomGlobalSetting>> getTalkCustomGlobalSetting();

    /**
     * トークのUI設定の取得
     * @param talkCode トークコード
     * @param includes 追加で取得する項目(CUSTOM_BACKGROUNDS)
     * @return Observable<ApiResponse<TalkUiSetting>>
     */
    @GET("/v4/talk/{talkCode}/ui_setting")
    Observable<ApiResponse<TalkUiSetting>> getTalkCustomUiSetting(
            @Path("talkCode") String talkCode,
            @Query("includes") List<String> includes);

    /**
     * トークのUI設定の更新
     * @param talkCode トークコード
     * @param body 更新内容
     * @return Observable<ApiResponse<TalkUiSetting>>
     */
    @PUT("/v4/talk/{talkCode}/ui_setting")
    Observable<ApiResponse<TalkUiSetting>> updateTalkCustomUiSetting(
            @Path("talkCode") String talkCode,
            @Body TalkCustomUiSettingUpdate body);

    /**
     * カスタム背景の登録
     * @param body 画像(Base64)とトークコード
     * @return Observable<ApiResponse<CustomBackground>>
     */
    @POST("/v4/talk/custom_background")
    Observable<ApiResponse<CustomBackground>> setTalkCustomBackground(@Body TalkCustomBackground body);

    /**
     * カスタム背景の更新
     * @param id カスタム背景ID
     * @param body 更新内容
     * @return Observable<ApiResponse<CustomBackground>>
     */
    @PUT("/v4/talk/custom_background/{id}")
    Observable<ApiResponse<CustomBackground>> updateTalkCustomBackground(
            @Path("id") Long id,
            @Body TalkCustomBackgroundUpdate body);

    /**
     * カスタム背景の削除
     * @param id カスタム背景ID
     * @return Observable<ApiResponse>
     */
    @DELETE("/v4/talk/custom_background/{id}")
    Observable<ApiResponse> deleteTalkCustomBackground(@Path("id") Long id);
}
