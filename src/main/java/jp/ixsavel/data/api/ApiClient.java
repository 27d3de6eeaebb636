/*
 * Process-wide singleton that builds the OkHttp client and the Retrofit instance and holds the
 * auth token. ApiInterceptor replaces the headers of each outgoing call with createHeaders,
 * leaving out the token only for the token-publish URL. On an auth failure, OkHttp calls
 * TokenAuthenticator. It either retries with a token another call has already refreshed, or
 * fetches a new one through the blocking getToken and then retries. mToken is shared state,
 * written by setToken and the authenticator and read by createHeaders. mTokenFetching makes the
 * authenticator give up while the token request itself is in flight.
 */
package jp.ixsavel.data.api;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.data.RxErrorHandleCallAdapterFactory;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.gson.ConversationMessageContentDeserializer;
import jp.ixsavel.data.gson.DateDeserializer;
import jp.ixsavel.data.gson.PostBodyDeserializer;
import jp.ixsavel.data.model.post.BasePostBody;
import jp.ixsavel.data.model.response.BaseContent;
import jp.ixsavel.model.response.TokenPublishResponse;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.WebViewUtil;

import okhttp3.Authenticator;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
  /**
   * Carries the token as AUTH_HEADER_FORMAT followed by the token.
   */
  private static final String AUTH_HEADER = "X-7gogo-Auth";
  private static final String AUTH_HEADER_FORMAT = "Auth ";
  private static final String BASIC_AUTH = "Authorization";
  private static final String BASIC_HEADER = "Basic <BASIC_AUTH_CREDENTIALS>";
  private static final String USER_AGENT = "User-Agent";

  private static final String PUID_HEADER = "X-7gogo-Puid";

  /**
   * Created lazily on the first getClient call and then reused.
   */
  private static ApiClient mApiClient;

  private OkHttpClient mHttpClient;
  private Retrofit mRetrofit;
  private Context mContext;
  private String mToken;
  private String mUa;
  private String mPuid;

  private boolean mTokenFetching;

  /**
   * Only the first caller's context is used; later contexts are ignored.
   */
  public static ApiClient getClient(Context context) {
    if (mApiClient == null) {
      mApiClient = new ApiClient(context);
    }
    return mApiClient;
  }

  private ApiClient(Context context) {
    // Keeps the application context so a passed-in Activity is not retained by the singleton.
    mContext = context.getApplicationContext();
    mUa = WebViewUtil.getApplicationUserAgent(context);
    mPuid = AppSettingUtil.loadPublicUUID(context);

    // Sets only the connect timeout to 60 seconds; read and write timeouts stay at OkHttp's
    // defaults.
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS);
    if (ApplicationConst.IS_STETHO) {
      builder.addNetworkInterceptor(new StethoInterceptor());
    }
    // An application interceptor runs before OkHttp's retry handling, so requests the
    // authenticator rebuilds do not pass through it again. That is why the authenticator sets the
    // headers itself.
    builder.addInterceptor(new ApiInterceptor());
    builder.authenticator(new TokenAuthenticator());
    mHttpClient = builder.build();
  }

  public String getUa() {
    return mUa;
  }

  public String getPuid() {
    return mPuid;
  }

  public void setToken(String token) {
    mToken = token;
  }

  /**
   * Builds the full header set that replaces a request's headers. The token header is added only
   * when auth is true and mToken is non-empty. User agent and PUID are always added, and the Basic
   * header only in debug builds.
   */
  public Headers createHeaders(boolean auth) {
    Headers.Builder headerBuilder = new Headers.Builder();
    if (ApplicationConst.IS_DEBUG) {
      headerBuilder.add(BASIC_AUTH, BASIC_HEADER);
    }
    if (auth && !TextUtils.isEmpty(mToken)) {
      headerBuilder.add(AUTH_HEADER, AUTH_HEADER_FORMAT + mToken);
    }
    headerBuilder.add(USER_AGENT, mUa);
    headerBuilder.add(PUID_HEADER, mPuid);
    return headerBuilder.build();
  }

  /**
   * Counts this response plus its chain of prior responses. For example, the first failure gives
   * 1, and the failure after two retries gives 3.
   */
  private int responseCount(Response response) {
    int result = 1;
    while ((response = response.priorResponse()) != null) {
      result++;
    }
    return result;
  }

  /**
   * Blocks the calling thread. It uses a separate Retrofit without the Rx adapter, so the call is
   * a plain Call and its errors are not mapped to ApiError. It shares mHttpClient, so
   * ApiInterceptor still adds the headers, minus the token, because the URL contains
   * /token/publish.
   */
  public String getToken() {
    mTokenFetching = true;
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(ApplicationConst.API_SSL_URL + "/")
        .client(mHttpClient)
        .addConverterFactory(GsonConverterFactory.create(
            new GsonBuilder().create()))
        .build();
    // Identifies the device by the stored application UUID and auth id.
    Call<TokenPublishResponse> tokenPublish = retrofit.create(CommonApi.class)
        .tokenPublish(AppSettingUtil.loadApplicationUUID(mContext),
            AppSettingUtil.loadAuthId(mContext));
    try {
      TokenPublishResponse response = tokenPublish.execute().body();
      mTokenFetching = false;
      // The body is null on an unsuccessful response, in which case no token is returned.
      return response != null ? response.token : null;
    } catch (IOException e) {
      // Also cleared on failure, because a flag left set would make the authenticator give up on
      // every later auth failure.
      mTokenFetching = false;
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Built once. Gson gets deserializers for the BaseContent and BasePostBody hierarchies and for
   * Date, and calls get the error-mapping Rx adapter.
   */
  public Retrofit getRetrofit() {
    if (mRetrofit == null) {
      mRetrofit = new Retrofit.Builder()
          .baseUrl(ApplicationConst.API_SSL_URL + "/")
          .client(mHttpClient)
          .addConverterFactory(GsonConverterFactory.create(
              new GsonBuilder()
                  .registerTypeAdapter(BaseContent.class, new ConversationMessageContentDeserializer())
                  .registerTypeAdapter(BasePostBody.class, new PostBodyDeserializer())
                  .registerTypeAdapter(Date.class, new DateDeserializer())
                  .create()))
          .addCallAdapterFactory(RxErrorHandleCallAdapterFactory.create(mContext))
          .build();
    }
    return mRetrofit;
  }

  /**
   * synchronized, so concurrent auth failures refresh one at a time. The one that waits then sees
   * a token that differs from its request header and only retries.
   */
  private class TokenAuthenticator implements Authenticator {
    @Override
    public synchronized Request authenticate(Route route, Response response) throws IOException {
      // Returning null gives up and hands the failed response to the caller. Responses 1 to 3 are
      // retried and the fourth stops, so there are at most three retries.
      if (responseCount(response) > 3 || mTokenFetching) {
        return null;
      }
      // Another request already fetched a newer token, so retry with it instead of fetching again.
      if (!TextUtils.isEmpty(mToken)
          && !(AUTH_HEADER_FORMAT + mToken).equals(response.request().header(AUTH_HEADER))) {
        return response.request().newBuilder()
            .headers(createHeaders(true))
            .build();
      }
      // If getToken then fails, mToken stays null and the retry is sent without a token header.
      mToken = null;
      mToken = getToken();
      // Passes the new token, possibly null, to BaseModelHandler as well.
      BaseModelHandler.updateToken(mToken);
      return response.request().newBuilder()
          .headers(createHeaders(true))
          .build();
    }
  }

  public class ApiInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
      return chain.proceed(customRequest(chain));
    }

    private Request customRequest(Chain chain) {
      Request request = chain.request();
      // Any URL containing /token/publish is sent without the token header; every other URL gets
      // it when mToken is non-empty.
      return chain.request().newBuilder()
          .headers(createHeaders(!request.url().toString().contains("/token/publish")))
          .build();
    }
  }
}
