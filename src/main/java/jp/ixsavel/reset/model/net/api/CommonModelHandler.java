/*
 * Turns CommonApiClient requests into RxJava pipelines for the UI. Most methods first call
 * setToken, flatMap into the client call, run the network and conversion work on IOScheduler,
 * route errors through ApiErrorCheckFunction, resubscribe on unauthorized errors via
 * getUnAuthorizedRetryFunc, and deliver results on the Android main thread. Results that feed
 * local state are written through mDatabaseManager, CacheUtil, GapVersionUtil and AppSettingUtil:
 * deleted-gap pages update cached posts and comments and advance the saved version, open graph
 * lookups read and fill a cache keyed by the Base64 of the URL, and the global talk setting is
 * saved as JSON. requestAllGap runs the sync steps in a fixed order.
 */
package jp.ixsavel.reset.model.net.api;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.annotation.Nonnull;

import jp.ixsavel.dao.NGGOpenGraph;
import jp.ixsavel.data.api.TalkUiSettingApi;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.response.TalkCustomGlobalSetting;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.model.api.NoticeDto;
import jp.ixsavel.model.api.TabDto;
import jp.ixsavel.model.response.DeletedGapResponse;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.NoticeBadgeResponse;
import jp.ixsavel.model.response.NoticeResponse;
import jp.ixsavel.model.response.OGResponse;
import jp.ixsavel.model.response.PickupWordResponse;
import jp.ixsavel.model.response.PublishedPagingResponse;
import jp.ixsavel.model.response.PublishedTabsResponse;
import jp.ixsavel.model.response.SchemeUrlResponse;
import jp.ixsavel.model.response.common.PublishedResponse;
import jp.ixsavel.model.view.dto.LoadingDto;
import jp.ixsavel.model.view.dto.ReadMoreDto;
import jp.ixsavel.model.view.dto.SectionHeaderDto;
import jp.ixsavel.reset.model.entities.NGGOpenGraphHandle;
import jp.ixsavel.reset.model.entities.cache.dto.OGDto;
import jp.ixsavel.reset.model.net.api.utils.ModelUtil;
import jp.ixsavel.rx.assertions.Assertions;
import jp.ixsavel.rx.functions.ApiErrorCheckFunction;
import jp.ixsavel.rx.observer.ReturnNoValueObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.Base64Util;
import jp.ixsavel.utils.CacheUtil;
import jp.ixsavel.utils.GapVersionUtil;
import jp.ixsavel.utils.TrackingUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * Common Model Handler class.
 */
public class CommonModelHandler extends TalkModelHandler {

    /**
     * This is the instance read back from getApiClient after it was handed to the superclass, kept
     * in its concrete type so the endpoint methods can be called without casting.
     */
    private CommonApiClient mCommonApiClient;

    /**
     * Instantiates a new Common model handler.
     *
     * @param context the context
     */
    public CommonModelHandler(@Nonnull final Context context) {
        // The client has to be created here and passed to TalkModelHandler; the cast that follows
        // depends on getApiClient returning that same CommonApiClient.
        super(context, new CommonApiClient(context));
        mCommonApiClient = (CommonApiClient) getApiClient();
    }

    /**
     * Runs the sync steps strictly one after another: application info, talk gap, user gap,
     * deleted gap, then user settings. Each flatMap starts the next step only when the previous
     * one emits, so an error anywhere ends the chain, and a step that completes without emitting
     * skips all later steps. A single UserModelHandler serves both user steps.
     */
    public Observable<Void> requestAllGap() {
        final UserModelHandler modelHandler = new UserModelHandler(mContext);
        return requestApplicationInfo().flatMap(new Func1<Void, Observable<Void>>() {
            @Override
            public Observable<Void> call(Void aVoid) {
                return requestTalkGap();
            }
        }).flatMap(new Func1<Void, Observable<Void>>() {
            @Override
            public Observable<Void> call(Void aVoid) {
                return modelHandler.requestUserGap();
            }
        }).flatMap(new Func1<Void, Observable<Void>>() {
            @Override
            public Observable<Void> call(Void aVoid) {
                return requestDeletedGap();
            }
        }).flatMap(new Func1<Void, Observable<Void>>() {
            @Override
            public Observable<Void> call(Void aVoid) {
                return modelHandler.requestUserSettingInfo();
            }
        });
    }

    /**
     * Request deleted gap.
     *
     * @return the observable
     */
    public Observable<Void> requestDeletedGap() {
        // The version is read when the observable is built, not when it is subscribed; the
        // recursive call below builds a new observable and therefore reads the version that was
        // just saved.
        final long version = GapVersionUtil.loadDeletedGapVersion(mContext);
        return setToken()
                .flatMap(new Func1<Void, Observable<DeletedGapResponse>>() {
                    @Override
                    public Observable<DeletedGapResponse> call(Void aVoid) {
                        return mCommonApiClient.deletedGap(version);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .map(new Func1<DeletedGapResponse, Void>() {
                    @Override
                    public Void call(DeletedGapResponse result) {
                        // observeOn(IOScheduler) above puts this map on an IO thread; the
                        // assertion fails fast if that ordering is ever moved, because the cache
                        // write below must not run on the UI thread.
                        Assertions.AssertNoUiThread();

                        // The cache is written before the version is advanced, so an exception
                        // here ends the chain with the old version still saved, and the same page
                        // is requested again on the next sync.
                        CacheUtil.updateCacheDataWithDtos(mDatabaseManager, null,
                                result.posts, null, result.comments);
                        // When another page exists, its next value becomes the saved version, and
                        // a fresh requestDeletedGap is subscribed on its own, detached from this
                        // chain. This observable emits at once, later pages load in the
                        // background, and their errors never reach this caller. Example: with
                        // saved version 100 and a response whose next is 150, 150 is saved and the
                        // new call requests from 150. A page whose next is null saves
                        // paging.version instead and ends the sequence.
                        if (result.paging.next != null) {
                            GapVersionUtil.saveDeletedGapVersion(mContext, result.paging.next);
                            // The holder is filled only after subscribe returns, and the observer
                            // unsubscribes it on completion or error so the recursive request is
                            // released.
                            final SimpleSubscription subscription = new SimpleSubscription();
                            subscription.set(requestDeletedGap().subscribe(new ReturnNoValueObserver() {
                                @Override
                                public void onCompleted() {
                                    subscription.unsubscribe();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    subscription.unsubscribe();
                                }
                            }));
                        } else {
                            GapVersionUtil.saveDeletedGapVersion(mContext, result.paging.version);
                        }

                        // Observable<Void> carries no value, so null is the only item emitted.
                        return null;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The tracking event fires when this method is called, even if the returned observable is
     * never subscribed.
     */
    public Observable<List<Object>> requestMoreLayout(String sourceLabel, final String additionalUrl) {
        TrackingUtil.trackShowPublicTalkEvent(sourceLabel);
        // retryWhen sits after both setToken and the client call, so an unauthorized failure
        // resubscribes both and setToken runs again before the request is repeated; doOnError sits
        // before it and therefore sees every failed attempt.
        return setToken()
                .flatMap(new Func1<Void, Observable<PublishedResponse>>() {
                    @Override
                    public Observable<PublishedResponse> call(Void aVoid) {
                        return mCommonApiClient.moreLayout(additionalUrl);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(ModelUtil.getConvertPublishedEntityFunc(mDatabaseManager))
                .map(ModelUtil.getConvertPublishedListFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Request publish paging observable.
     *
     * @param sectionId     the section id
     * @param additionalUrl the additional url
     * @param offset        the offset
     * @return the observable
     */
    public Observable<List<Object>> requestPublishPaging(final String sectionId, final String additionalUrl,
                                                         final int offset) {
        return setToken()
                .flatMap(new Func1<Void, Observable<PublishedPagingResponse>>() {
                    @Override
                    public Observable<PublishedPagingResponse> call(Void aVoid) {
                        return mCommonApiClient.publishedPaging(additionalUrl, offset);
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .flatMap(new Func1<PublishedPagingResponse, Observable<List<Object>>>() {
                    @Override
                    public Observable<List<Object>> call(final PublishedPagingResponse dto) {
                        // The response is wrapped in its own inner chain so that the final map can
                        // still read dto.next after the conversions have turned it into a list.
                        return Observable.just(dto)
                                .map(ModelUtil.getConvertMoreTalkFunc(mDatabaseManager))
                                .map(ModelUtil.getConvertPublishedListFunc())
                                .map(new Func1<List<Object>, List<Object>>() {
                                    @Override
                                    public List<Object> call(List<Object> collections) {
                                        // A section header at the front and a read-more row at the
                                        // end are dropped, and a LoadingDto carrying sectionId,
                                        // additionalUrl and the next offset is added when more
                                        // pages exist. Example: [header, A, B, read-more] with
                                        // next 20 becomes [A, B, loading(20)]; with next null it
                                        // becomes [A, B]. The converter's list must be mutable,
                                        // and the size checks keep an empty list from failing.
                                        if (collections.size() > 0 && collections.get(0) instanceof SectionHeaderDto) {
                                            collections.remove(0);
                                        }

                                        if (collections.size() > 0 && collections.get(collections.size() - 1) instanceof ReadMoreDto) {
                                            collections.remove(collections.size() - 1);
                                        }

                                        if (dto.next != null) {
                                            collections.add(new LoadingDto(sectionId, additionalUrl, dto.next));
                                        }

                                        return collections;
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Request published tabs observable.
     *
     * @return the observable
     */
    public Observable<List<TabDto>> requestPublishedTabs() {
        // Always tracked with the fixed label publictalk_general, and at call time rather than at
        // subscription.
        TrackingUtil.trackShowPublicTalkEvent("publictalk_general");
        return setToken()
                .flatMap(new Func1<Void, Observable<PublishedTabsResponse>>() {
                    @Override
                    public Observable<PublishedTabsResponse> call(Void aVoid) {
                        return mCommonApiClient.publishedTabs();
                    }
                }).observeOn(IOScheduler.getScheduler())
                .subscribeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<PublishedTabsResponse, List<TabDto>>() {
                    @Override
                    public List<TabDto> call(PublishedTabsResponse dto) {
                        // A null response maps to a null list instead of an error.
                        if (dto != null) {
                            return dto.tabs;
                        } else {
                            return null;
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Object>> requestPublishedInternal(final String url,
                                                             final String sourceLabel) {
        // Unlike requestMoreLayout, an empty or null label skips tracking altogether.
        if (!TextUtils.isEmpty(sourceLabel)) {
            TrackingUtil.trackShowPublicTalkEvent(sourceLabel);
        }
        return setToken().flatMap(new Func1<Void, Observable<PublishedResponse>>() {
            @Override
            public Observable<PublishedResponse> call(Void aVoid) {
                // The url is used as the full path; no "/published/" prefix is added.
                return mCommonApiClient.publishedInternal(url);
            }
        }).subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(ModelUtil.getConvertPublishedEntityFunc(mDatabaseManager))
                .map(ModelUtil.getConvertPublishedListFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Request notice badge observable.
     *
     * @return the observable
     */
    public Observable<Integer> requestNoticeBadge() {
        // When setToken returns null, the count resolves to 0 without sending any request. Here
        // doOnError and retryWhen come before the flatMap, so they cover only the setToken step; a
        // failure of the badge request itself reaches the subscriber with no error check and no
        // retry.
        Observable<Void> observable = setToken();
        if (observable != null) {
            return observable
                    .subscribeOn(IOScheduler.getScheduler())
                    .observeOn(IOScheduler.getScheduler())
                    .doOnError(new ApiErrorCheckFunction(mContext))
                    .retryWhen(getUnAuthorizedRetryFunc())
                    .flatMap(new Func1<Void, Observable<NoticeBadgeResponse>>() {
                        @Override
                        public Observable<NoticeBadgeResponse> call(Void aVoid) {
                            return mCommonApiClient.noticeBadge();
                        }
                    })
                    .map(new Func1<NoticeBadgeResponse, Integer>() {
                        @Override
                        public Integer call(NoticeBadgeResponse resModel) {
                            // The whole badge response is reduced to its count.
                            return resModel.badge.count;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            return Observable.just(0).observeOn(AndroidSchedulers.mainThread());
        }
    }

    /**
     * Request notice observable.
     *
     * @return the observable
     */
    public Observable<List<NoticeDto>> requestNotice() {
        // As in requestNoticeBadge, the error check and the retry wrap only setToken, not the
        // notice request that follows.
        return setToken()
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .flatMap(new Func1<Void, Observable<NoticeResponse>>() {
                    @Override
                    public Observable<NoticeResponse> call(Void aVoid) {
                        return mCommonApiClient.notice();
                    }
                })
                .map(new Func1<NoticeResponse, List<NoticeDto>>() {
                    @Override
                    public List<NoticeDto> call(NoticeResponse resModel) {
                        return resModel.notices;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Request notice read observable.
     *
     * @param noticeId the notice id
     * @return the observable
     */
    public Observable<Void> requestNoticeRead(final int noticeId) {
        // The response body is discarded; a subscriber only learns that the read call succeeded,
        // through one null item.
        return setToken().flatMap(new Func1<Void, Observable<HttpResponseDto>>() {
            @Override
            public Observable<HttpResponseDto> call(Void aVoid) {
                return mCommonApiClient.noticeRead(noticeId);
            }
        }).observeOn(IOScheduler.getScheduler())
                .subscribeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<HttpResponseDto, Void>() {
                    @Override
                    public Void call(HttpResponseDto resModel) {
                        return null;
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Scheme url observable.
     *
     * @param url the url
     * @return the observable
     */
    public Observable<String> schemeUrl(String url) {
        // No setToken step runs first, so the request uses whatever token the client already
        // holds, and a retry resubscribes only this request.
        return mCommonApiClient.schemeUrl(url)
                .observeOn(IOScheduler.getScheduler())
                .subscribeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .retryWhen(getUnAuthorizedRetryFunc())
                .map(new Func1<SchemeUrlResponse, String>() {
                    @Override
                    public String call(SchemeUrlResponse resModel) {
                        // A missing response gives a null scheme string rather than an error.
                        if (resModel != null) {
                            return resModel.scheme;
                        } else {
                            return null;
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Get open graph data for the URL, looking it up in the cache first by its Base64-encoded
     * form and requesting it from the API server when nothing is cached.
     *
     * @param url The url, Base64-encoded as the cache key.
     * @return OpenGraph model with data filled after handling
     */
    public Observable<NGGOpenGraph> ogUrlCacheFirst(final String url) {
        // The onSubscribe emits one value and then calls onCompleted. The flatMap forwards that
        // value, and the chain completes once the inner observable completes.
        return Observable.create(new Observable.OnSubscribe<NGGOpenGraph>() {
            @Override
            public void call(Subscriber<? super NGGOpenGraph> subscriber) {
                // The cache key is the Base64 of the raw url, the same key ogUrl writes under, so
                // a URL fetched once is found here next time, including the empty entry stored
                // after a failed lookup.
                subscriber.onNext(new NGGOpenGraphHandle(mDatabaseManager)
                        .fecthOpenGraph(Base64Util.encode(url)));
                subscriber.onCompleted();
            }
        }).observeOn(IOScheduler.getScheduler()).subscribeOn(IOScheduler.getScheduler())

                .flatMap(new Func1<NGGOpenGraph, Observable<NGGOpenGraph>>() {
                    @Override
                    public Observable<NGGOpenGraph> call(NGGOpenGraph graph) {
                        // Only a null cache result triggers the network call; a cached empty graph
                        // is returned as it is.
                        if (graph == null) {  // no cached data found
                            return ogUrl(url);
                        } else {
                            return Observable.just(graph);
                        }
                    }
                })

                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Gets open graph data by URL.
     *
     * @param url The url queried
     * @return the observable
     */
    public Observable<NGGOpenGraph> ogUrl(final String url) {
        try {
            // The url is percent-encoded for the request, while the cache key below is the Base64
            // of the unencoded url, so both sides match the key ogUrlCacheFirst looks up.
            final String encodeUrl = URLEncoder.encode(url, "UTF-8");
            return mCommonApiClient.ogUrl(encodeUrl)
                    .observeOn(IOScheduler.getScheduler())
                    .subscribeOn(IOScheduler.getScheduler())
                    .doOnError(new ApiErrorCheckFunction(mContext))
                    .map(new Func1<OGResponse, NGGOpenGraph>() {
                        @Override
                        public NGGOpenGraph call(OGResponse ogResModel) {
                            // Both branches store an entry and emit the graph returned by
                            // CacheUtil, so subscribers receive the cached form rather than the
                            // raw response.
                            if (ogResModel != null && ogResModel.error == null) {
                                return CacheUtil.updateOpenGraphCacheDataWithDto(mDatabaseManager,
                                        Base64Util.encode(url), ogResModel.data);
                            } else {
                                // cache an empty entry so the same url is not requested again
                                return CacheUtil.updateOpenGraphCacheDataWithDto(mDatabaseManager,
                                        Base64Util.encode(url), new OGDto());
                            }
                        }
                    }).observeOn(AndroidSchedulers.mainThread());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch, which emits a
            // single null graph, is reached only in theory.
            e.printStackTrace();
            return Observable.just(null);
        }
    }

    /**
     * Gets pickup word.
     *
     * @param words The words which need to pickup URL association
     * @return the pickup word
     */
    public Observable<PickupWordResponse> getPickupWord(final List<String> words) {
        // Unlike the other requests, this one has no setToken step and no retry, and the response
        // is passed on unchanged.
        return mCommonApiClient.pickupWord(words)
                .subscribeOn(IOScheduler.getScheduler())
                .doOnError(new ApiErrorCheckFunction(mContext))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Fetched through Retrofit rather than CommonApiClient; the data is serialized back to JSON
     * with ObjectMapperProxy and saved with AppSettingUtil before it is emitted.
     */
    public Observable<TalkCustomGlobalSetting> getTalkCustomGlobalSetting () {
        TalkUiSettingApi api = mRetrofit.create(TalkUiSettingApi.class);
        return api.getTalkCustomGlobalSetting()
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(IOScheduler.getScheduler())
                .flatMap(new Func1<ApiResponse<TalkCustomGlobalSetting>, Observable<TalkCustomGlobalSetting>>() {
                    @Override
                    public Observable<TalkCustomGlobalSetting> call(
                            ApiResponse<TalkCustomGlobalSetting> settingApiResponse) {
                        if (settingApiResponse != null) {
                            // A serialization failure is only printed and the data is still
                            // emitted, so in that case the saved setting is not updated.
                            try {
                                String setting = ObjectMapperProxy.getPropertyIgnoreInstance()
                                        .writeValueAsString(settingApiResponse.data);
                                if (setting != null) {
                                    AppSettingUtil.saveTalkCustomGlobalSetting(mContext, setting);
                                }
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            return Observable.just(settingApiResponse.data);
                        } else {
                            // A null API response emits null and saves nothing.
                            return Observable.just(null);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }
}
