/*
 * Wraps Retrofit's RxJava call adapter so that the Observables built through this factory turn
 * their errors into ApiError before subscribers see them. get() gets the real Call-to-Observable
 * adapter from a stock RxJavaCallAdapterFactory and wraps it. The wrapper's adapt() attaches
 * onErrorResumeNext, which passes each error to createException. HTTP errors are parsed through
 * Retrofit's own converter for ApiResponse, and a 503 also shows a maintenance toast on the main
 * thread.
 */
package jp.ixsavel.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.Collections;

import jp.ixsavel.R;
import jp.ixsavel.data.api.excepotion.ApiError;
import jp.ixsavel.data.model.ApiResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Observable;
import rx.functions.Func1;

/**
 * Call<> -> Observable<> 変換 の CallAdapter
 */
public final class RxErrorHandleCallAdapterFactory extends CallAdapter.Factory {

  /**
   * Static, so all instances share the last toast shown and a new toast can cancel one that is
   * still on screen.
   */
  private static Toast toast;
  /**
   * Does the actual Call-to-Observable conversion; this class only adds error mapping on top.
   */
  private final RxJavaCallAdapterFactory factory = RxJavaCallAdapterFactory.create();
  private final Context context;

  private RxErrorHandleCallAdapterFactory(Context context) {
    this.context = context;
  }

  public static CallAdapter.Factory create(Context context) {
    return new RxErrorHandleCallAdapterFactory(context);
  }

  @Override
  public CallAdapter<?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
    // The Retrofit instance is kept so that createException can look up the ApiResponse body
    // converter for error bodies.
    return new RxErrorHandleCallAdapter(retrofit,
        factory.get(returnType, annotations, retrofit));
  }

  private void showMaintenanceToast() {
    // Posted to the main looper because the error path runs on whatever thread emits the error,
    // and a Toast must be created on a thread with a Looper.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (context != null) {
          showToast(context, context.getString(R.string.label_maintenance_default_message));
        }
      }
    });
  }

  private void showToast(Context context, String message) {
    // Cancelling a still-visible toast first means repeated maintenance errors replace the message
    // instead of queueing several long toasts.
    if (toast != null && toast.getView() != null && toast.getView().isShown()) {
      toast.cancel();
    }
    // Uses the application context so the toast does not hold a reference to the Context passed
    // in.
    toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
    toast.show();
  }

  private class RxErrorHandleCallAdapter implements CallAdapter<Observable<?>> {

    private final Retrofit retrofit;
    private CallAdapter<?> adapter;

    public RxErrorHandleCallAdapter(Retrofit retrofit, CallAdapter<?> adapter) {
      this.retrofit = retrofit;
      this.adapter = adapter;
    }

    @Override
    public Type responseType() {
      return adapter.responseType();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <R> Observable<ApiError> adapt(Call<R> call) {
      // A raw cast is used because the delegate's element type is unknown here. Successful values
      // pass through unchanged, and only the error is replaced.
      return ((Observable) adapter.adapt(call)).onErrorResumeNext(
          new Func1<Throwable, Observable<ApiError>>() {
            @Override
            public Observable<ApiError> call(Throwable throwable) {
              try {
                return Observable.error(createException(throwable));
              } catch (IOException e) {
                e.printStackTrace();
                // If the error body cannot be parsed, the conversion failure is passed on as the error.
                return Observable.error(e);
              }
            }
          });
    }

    /**
     * Maps errors as follows: HttpException uses the error body (or the 503 path);
     * IllegalArgumentException becomes INVALID_PARAM with code 400; UnknownHostException becomes
     * the http_error string with code 0; anything else keeps its message with code 0. For example,
     * a 401 whose body parses to resultType X gives ApiError(X, body message, body fieldErrors,
     * 401).
     */
    private ApiError createException(Throwable throwable) throws IOException {
      Converter<ResponseBody, ApiResponse> converter = retrofit.
          responseBodyConverter(ApiResponse.class, new Annotation[0]);

      if (throwable instanceof HttpException) {
        // サーバからのレスポンス応答があったときのエラー
        HttpException httpException = ((HttpException) throwable);
        // A 503 shows the maintenance toast and returns an ApiError without parsing the body.
        if (httpException.code() == 503) {
          // メンテナンス中
          showMaintenanceToast();
          return ApiError.Factory("", httpException.message(), Collections.emptyList(),
              httpException.code());
        }
        // convert can throw IOException; it propagates out of createException to the catch in
        // adapt.
        ApiResponse apiResponse = converter
            .convert(httpException.response().errorBody());
        return ApiError.Factory(apiResponse.resultType, apiResponse.message,
            apiResponse.fieldErrors, httpException.code());
      } else if (throwable instanceof IllegalArgumentException) {
        // Code 400 is assigned although no HTTP response exists, so callers can handle a bad
        // argument like a bad request.
        return ApiError.Factory("INVALID_PARAM",
            throwable.getMessage(), Collections.emptyList(), 400);
      } else if (throwable instanceof UnknownHostException) {
        return ApiError.Factory("",
            context.getString(R.string.http_error), Collections.emptyList(), 0);
      } else {
        return ApiError.Factory("", throwable.getMessage(), Collections.emptyList(), 0);
      }
    }
  }
}
