/*
 * Sends the hashtag screen's network requests through Retrofit and reports the results to
 * HashTagFeedView: feed pages, related tags, retalks and likes. Each request runs on the IO
 * scheduler, delivers on the Android main thread, and is added to mCompositeSubscription from
 * BasePresenter. loadFeed unwraps HashTagFeedPost items into TalkPost lists and reverses their
 * order. It then sends a page to onLoadFeed or onLoadMoreFeed according to loadMore, and an empty
 * page that still has more data triggers a follow-up request. Feed failures reach onLoadError,
 * while related-tag, retalk and like failures are only printed.
 */
package jp.ixsavel.view.hashtag;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.HashTagApi;
import jp.ixsavel.data.api.PostApi;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.HashTagFeedPost;
import jp.ixsavel.data.model.ListResponse;
import jp.ixsavel.data.model.TalkPost;
import jp.ixsavel.data.model.post.RetalkPostBody;
import jp.ixsavel.data.model.request.PostRequest;
import jp.ixsavel.data.model.request.type.ListDirection;
import jp.ixsavel.data.model.request.type.TalkPostField;
import jp.ixsavel.data.modelhandler.PostModelHandler;
import jp.ixsavel.model.response.GoodResponse;
import jp.ixsavel.presenters.BasePresenter;
import jp.ixsavel.rx.schedulers.IOScheduler;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class HashTagFeedPresenter extends BasePresenter<HashTagFeedView> {
    private Retrofit mRetrofit;
    private Gson mGson;
    private PostModelHandler mPostModelHandler;

    public HashTagFeedPresenter(Context context, HashTagFeedView view) {
        super(context, view);
        // One shared Retrofit instance from ApiClient. Each method creates its API interface from
        // it on every call.
        mRetrofit = ApiClient.getClient(context).getRetrofit();
        mGson = new Gson();
        mPostModelHandler = new PostModelHandler(context);
    }

    public void loadFeed(final String tag, final ListDirection direction,
                         final Long delimiterId, final boolean loadMore) {
        // A null delimiterId requests from the start, and a non-null one continues from that
        // point. Page size comes from ApplicationConst.LIST_LIMIT, and the direction is sent by
        // its enum name.
        mCompositeSubscription.add(
                mRetrofit.create(HashTagApi.class)
                        .getHashTagFeedList(tag, ApplicationConst.LIST_LIMIT,
                                delimiterId, false, direction.name(), TalkPostField.getAll())
                        .flatMap(new Func1<ApiResponse<ListResponse<HashTagFeedPost>>, Observable<HashTagFeedAdapter.TalkPostResponse>>() {
                            @Override
                            public Observable<HashTagFeedAdapter.TalkPostResponse> call(
                                    ApiResponse<ListResponse<HashTagFeedPost>> response) {
                                // ユーザーの新着がない場合次の要素表示に切り替える
                                if (response.data.list.size() == 0 &&
                                        response.data.hasNext) {
                                    // An empty page that still has more starts a fresh request
                                    // from the next delimiter, keeping the same loadMore flag.
                                    loadFeed(tag, direction, response.data.nextPaging.delimiterId, loadMore);
                                    return null;
                                }
                                // Each HashTagFeedPost is unwrapped to its talkPost, keeping the
                                // server's order at this stage.
                                List<TalkPost> talkPosts = new ArrayList<>();
                                for (HashTagFeedPost post : response.data.list) {
                                    talkPosts.add(post.talkPost);
                                }
                                // hasNext and nextPaging travel with the posts, so the adapter
                                // knows whether to show a loading row and where the next page
                                // starts.
                                return Observable.just(new HashTagFeedAdapter.TalkPostResponse(
                                        response.data.hasNext, talkPosts, response.data.nextPaging));
                            }
                        })
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<HashTagFeedAdapter.TalkPostResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                // Any failure in the chain, whether request or conversion, shows
                                // the error state in the view.
                                mView.onLoadError();
                            }

                            @Override
                            public void onNext(HashTagFeedAdapter.TalkPostResponse response) {
                                if (response == null) {
                                    mView.onLoadError();
                                    return;
                                }
                                // Reverses in place before the view sees the posts, so the
                                // server's [a, b, c] reaches the adapter as [c, b, a]. Appended
                                // pages are each reversed on their own.
                                Collections.reverse(response.posts);
                                // loadMore true appends through onLoadMoreFeed, and false replaces
                                // the feed through onLoadFeed.
                                if (loadMore) {
                                    mView.onLoadMoreFeed(response);
                                } else {
                                    mView.onLoadFeed(response);
                                }
                            }
                        })
        );
    }

    public void loadRelatedHashTags(final String tag) {
        mCompositeSubscription.add(
                mRetrofit.create(HashTagApi.class)
                        .getRelatedHashTag(tag, 10)
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ApiResponse<List<String>>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failure only prints, so the adapter keeps its earlier related
                                // tags.
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(ApiResponse<List<String>> response) {
                                // The list is passed on as received. The adapter copies it into
                                // its own list.
                                mView.onLoadRelatedHashTags(response.data);
                            }
                        })
        );
    }

    public void retalkPost(final String reTalkedTalkId, final String reTalkedTalkName,
                           Long postId, String talkCode) {
        // The retalk is sent as a multipart map with a single "body" part holding JSON.
        Map<String, RequestBody> params = new HashMap<>();
        RetalkPostBody bodyData = new RetalkPostBody();
        bodyData.postId = postId;
        // The body's talkId field carries the talk code, not the target talk id.
        bodyData.talkId = talkCode;
        // Each call builds a new random UUID, so two retalks of the same post send different
        // values. The other arguments are the target talk id, 5L and a one-element list holding
        // the body.
        String body = mGson.toJson(
                new PostRequest(reTalkedTalkId, UUID.randomUUID().toString(), Long.valueOf(5L),
                        Collections.singletonList(bodyData)));
        params.put("body", RequestBody.create(
                MediaType.parse("multipart/form-data"), body));
        mCompositeSubscription.add(
                mRetrofit.create(PostApi.class)
                        .talkPost(params)
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<TalkPost>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(TalkPost talkPost) {
                                // Caches the first source post under the source talk's code before
                                // telling the view. This expects sourcePosts to contain at least
                                // one entry.
                                mPostModelHandler.cachePost(talkPost.sourcePosts.get(0), talkPost.sourceTalk.talkCode);
                                // The post id is passed on as a full long value.
                                mView.onReTalked(talkPost.post.talkId, reTalkedTalkName, talkPost.post.postId.longValue());
                            }
                        })
        );
    }

    public void LikePost(String talkCode, Long postId, int count) {
        // Likes are sent as a plain string map. A null postId becomes the text "null" through
        // String.valueOf.
        Map<String, String> params = new HashMap<>();
        params.put("talkId", talkCode);
        params.put("postId", String.valueOf(postId));
        params.put("count", String.valueOf(count));
        mCompositeSubscription.add(
                mRetrofit.create(PostApi.class)
                        .likePost(params)
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<GoodResponse>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(GoodResponse response) {
                                // Passes the server's total to onLiked, which HashTagFeedActivity
                                // leaves empty.
                                mView.onLiked(response.totalCount);
                            }
                        })
        );
    }
}
