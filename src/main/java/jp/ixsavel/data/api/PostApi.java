/*
 * Declares liking a post with form fields and creating a talk post as a multipart request. Both
 * paths have no leading slash, so Retrofit resolves them relative to the base URL's path.
 */
package jp.ixsavel.data.api;

import java.util.Map;

import jp.ixsavel.data.model.TalkPost;
import jp.ixsavel.model.response.GoodResponse;

import okhttp3.RequestBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

import rx.Observable;

public interface PostApi {

    @FormUrlEncoded
    @POST("good")
    Observable<GoodResponse> likePost(@FieldMap Map<String, String> params);

    /**
     * Each map entry becomes one part, named by its key.
     */
    @Multipart
    @POST("talk/post")
    Observable<TalkPost> talkPost(@PartMap Map<String, RequestBody> params);

}
