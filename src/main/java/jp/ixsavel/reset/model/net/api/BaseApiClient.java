/*
 * Base client for the app's HTTP API. The constructor initialises the shared OkHttp wrapper with
 * the application user agent. Each request method builds an SSL request, parses the response
 * string into its response type, and passes it through a status-check filter built from the
 * request path. The session token is set from outside, and only the device registration request
 * attaches it, so setToken must be called before userDeviceRegister for that request to carry a
 * token.
 */
package jp.ixsavel.reset.model.net.api;

import android.content.Context;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jp.ixsavel.http.okhttp.OkHttpWrapper;
import jp.ixsavel.manager.HttpRequestBuilder;
import jp.ixsavel.manager.RequestType;
import jp.ixsavel.model.request.TokenPublishRequest;
import jp.ixsavel.model.request.UserDeviceRegisterRequest;
import jp.ixsavel.model.response.AppinfoResponse;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.TokenPublishResponse;
import jp.ixsavel.rx.functions.ConvertStringFunc1;
import jp.ixsavel.rx.functions.ResponseStatusCheckFunc1;
import jp.ixsavel.utils.WebViewUtil;

import rx.Observable;

/**
 * APIクライアント
 */

public abstract class BaseApiClient {

    /**
     * Session token sent by userDeviceRegister; it stays null until setToken is called, and the
     * other two requests never read it.
     */
    @Nullable
    protected String mToken = null;

    protected BaseApiClient(@Nonnull Context context) {
        OkHttpWrapper.init(context, WebViewUtil.getApplicationUserAgent(context));
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * アプリケーション情報取得
     */
    public Observable<AppinfoResponse> applicationInfo() {
        // The builder is kept in a local so that its requestPath can be handed to the status check
        // after execute has been chained.
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.GET, "/appinfo");
        return builder.isSsl(true).execute()
                .map(new ConvertStringFunc1<>(AppinfoResponse.class))
                .filter(new ResponseStatusCheckFunc1<AppinfoResponse>(builder.requestPath));

    }

    /**
     * トークン取得
     */
    public Observable<TokenPublishResponse> tokenPublish(String authId, String deviceId) {
        TokenPublishRequest requestData = new TokenPublishRequest(deviceId, authId);
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/token/publish");
        return builder.setRequestObject(requestData).isSsl(true).execute()
                .map(new ConvertStringFunc1<>(TokenPublishResponse.class))
                .filter(new ResponseStatusCheckFunc1<TokenPublishResponse>(builder.requestPath));

    }

    /**
     * 端末登録
     */
    public Observable<HttpResponseDto> userDeviceRegister(String deviceToken) {
        HttpRequestBuilder builder = new HttpRequestBuilder(RequestType.POST, "/user/device/register");
        UserDeviceRegisterRequest requestData = new UserDeviceRegisterRequest(deviceToken);
        builder.setRequestObject(requestData);
        return builder.isSsl(true).authToken(mToken).execute()
                .map(new ConvertStringFunc1<>(HttpResponseDto.class))
                .filter(new ResponseStatusCheckFunc1<HttpResponseDto>(builder.requestPath));

    }

}
