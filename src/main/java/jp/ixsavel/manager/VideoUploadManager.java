package jp.ixsavel.manager;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.List;

import javax.annotation.Nonnull;

import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.http.okhttp.OkHttpWrapper;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.request.MovieMultiUploadRequest;
import jp.ixsavel.model.request.MovieUploadRequest;
import jp.ixsavel.model.response.MovieMultiUploadResponse;
import jp.ixsavel.model.response.MovieUploadResponse;
import jp.ixsavel.model.response.TokenPublishResponse;
import jp.ixsavel.reset.model.net.api.BaseModelHandler;
import jp.ixsavel.reset.model.net.api.TalkApiClient;
import jp.ixsavel.rx.functions.ApiErrorCheckFunction;
import jp.ixsavel.rx.functions.ConvertStringFunc1;
import jp.ixsavel.rx.functions.ResponseStatusCheckFunc1;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.UserUtil;

import rx.Observable;
import rx.functions.Func1;

/**
 * 動画をアップロードするマネージャー
 * Each upload first gets a one-time token (POST /token/onetime/publish with the session token),
 * then sends the movie and its thumbnail as multipart with that token in the one-time auth
 * header. The post itself arrives later over the WebSocket with the same localId.
 */
public class VideoUploadManager extends BaseModelHandler {

    /** 動画投稿 */
    static final String MOVIE_UPLOAD_PATH = "/movie/upload";
    /** テキスト付き動画投稿 */
    static final String MOVIE_MULTI_UPLOAD_PATH = "/movie/multi/upload";

    private final TalkApiClient mTalkApiClient;

    public VideoUploadManager(@Nonnull Context context) {
        super(context, new TalkApiClient(context));
        mTalkApiClient = (TalkApiClient) getApiClient();
    }

    /**
     * 動画をアップロードする
     * @param talkId 投稿先トークID
     * @param localId 投稿のローカルID
     * @param thumbnailUri サムネイル画像
     * @param videoUri 動画
     * @param height 動画の高さ
     * @param width 動画の幅
     * @return the response carrying the localId, emitted on an IO thread
     */
    public Observable<MovieUploadResponse> uploadVideo(@NonNull final String talkId, @NonNull final String localId,
                                                       @NonNull final Uri thumbnailUri, @NonNull final Uri videoUri,
                                                       final int height, final int width) {
        return publishOnetimeToken(talkId)
                .flatMap(new Func1<String, Observable<MovieUploadResponse>>() {
                    @Override
                    public Observable<MovieUploadResponse> call(String token) {
                        MovieUploadRequest request = new MovieUploadRequest(talkId, localId, thumbnailUri, videoUri, height, width);
                        return OkHttpWrapper.postMultipartRequestAsObservable(request, ApplicationConst.API_SSL_URL + MOVIE_UPLOAD_PATH, token, true)
                                .subscribeOn(IOScheduler.getScheduler())
                                .map(new ConvertStringFunc1<MovieUploadResponse>(MovieUploadResponse.class))
                                .filter(new ResponseStatusCheckFunc1<MovieUploadResponse>(MOVIE_UPLOAD_PATH));
                    }
                });
    }

    /**
     * テキスト付きで動画をアップロードする
     * @param videoUri 動画
     * @param thumbnailUri サムネイル画像
     * @param height 動画の高さ
     * @param width 動画の幅
     * @param talkId 投稿先トークID
     * @param localId 投稿のローカルID
     * @param postType 投稿種別
     * @param body 動画以外の投稿内容
     * @return the response carrying the localId, emitted on an IO thread
     */
    public Observable<MovieMultiUploadResponse> multiUploadVideo(@NonNull final Uri videoUri, final Uri thumbnailUri,
                                                                 final int height, final int width,
                                                                 final String talkId, final String localId, final int postType,
                                                                 final List<BodyDto.BaseBodyType> body) {
        return publishOnetimeToken(talkId)
                .flatMap(new Func1<String, Observable<MovieMultiUploadResponse>>() {
                    @Override
                    public Observable<MovieMultiUploadResponse> call(String token) {
                        MovieMultiUploadRequest request = new MovieMultiUploadRequest(videoUri, thumbnailUri, height, width, talkId, localId, postType, body);
                        return OkHttpWrapper.postMultipartRequestAsObservable(request, ApplicationConst.API_SSL_URL + MOVIE_MULTI_UPLOAD_PATH, token, true)
                                .subscribeOn(IOScheduler.getScheduler())
                                .map(new ConvertStringFunc1<MovieMultiUploadResponse>(MovieMultiUploadResponse.class))
                                .filter(new ResponseStatusCheckFunc1<MovieMultiUploadResponse>(MOVIE_MULTI_UPLOAD_PATH));
                    }
                });
    }

    /**
     * 動画アップロード用のワンタイムトークンを発行する
     * The session token is set (and re-issued on expiry, as for every other call) first.
     */
    private Observable<String> publishOnetimeToken(final String talkId) {
        return setToken().flatMap(new Func1<Void, Observable<TokenPublishResponse>>() {
            @Override
            public Observable<TokenPublishResponse> call(Void aVoid) {
                return mTalkApiClient.tokenOnetimePublish(talkId, UserUtil.loadLoginUserId(mContext));
            }
        })
                .subscribeOn(IOScheduler.getScheduler()).observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<TokenPublishResponse, String>() {
                    @Override
                    public String call(TokenPublishResponse response) {
                        return response.token;
                    }
                });
    }
}
