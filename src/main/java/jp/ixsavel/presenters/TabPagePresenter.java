/*
 * Fills a tab page of published content. loadItems fetches a section's first items, doPaging
 * fetches further items described by a LoadingDto, and loadHashTags fetches trending hashtags.
 * Both item loads pass untyped object lists straight to the view and call onFinishLoading on
 * success and on error alike. Only loadItems signals onStartLoading.
 */
package jp.ixsavel.presenters;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.HashTagApi;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.model.view.dto.LoadingDto;
import jp.ixsavel.presenters.views.LayoutsView;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;

import retrofit2.Retrofit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class TabPagePresenter extends BasePresenter<LayoutsView> {

    private CommonModelHandler mCommonModelHandler;

    public TabPagePresenter(Context context, LayoutsView view) {
        super(context, view);
        mCommonModelHandler = new CommonModelHandler(context);
    }

    public void loadItems(String req, String sectionAdditionalUrl) {
        // Loading is signalled before subscribing, so the indicator is up before any result or
        // error can arrive.
        mView.onStartLoading();
        mCompositeSubscription.add(
                mCommonModelHandler.requestPublishedInternal(
                        req, sectionAdditionalUrl)
                        .subscribe(new CrashlyticsObserver<List<Object>>() {

                            @Override
                            public void onNext(List<Object> dtoList) {
                                super.onNext(dtoList);
                                mView.onLoadItems(dtoList);
                                // Items are delivered to the view before the loading state is
                                // ended.
                                mView.onFinishLoading();
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // An error still ends the loading state, but it delivers no items.
                                mView.onFinishLoading();
                            }
                        })
        );
    }

    /**
     * ページング処理
     */
    public void doPaging(Object param) {
        // Any param that is not a LoadingDto is ignored with no callback; the DTO supplies the
        // section id, extra URL and offset of the next page.
        if (!(param instanceof LoadingDto)) return;
        LoadingDto dto = (LoadingDto) param;
        mCompositeSubscription.add(
                mCommonModelHandler.requestPublishPaging(
                        dto.sectionId, dto.additionalUrl, dto.offset)
                        .subscribe(new CrashlyticsObserver<List<Object>>() {

                            @Override
                            public void onNext(List<Object> dtoList) {
                                super.onNext(dtoList);
                                mView.onLoadItems(dtoList);
                                mView.onFinishLoading();
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // Paging errors end the loading state just as a first load error
                                // does.
                                mView.onFinishLoading();
                            }
                        })
        );
    }

    public void loadHashTags() {
        Retrofit retrofit = ApiClient.getClient(mContext)
                .getRetrofit();

        mCompositeSubscription.add(
                retrofit
                        .create(HashTagApi.class)
                        .getTrendHashTag()
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ApiResponse<List<String>>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Failures are only printed, and the view gets no callback.
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(ApiResponse<List<String>> listApiResponse) {
                                // Copies at most the first three tags, stopping once three are
                                // collected; a shorter list is passed on whole.
                                List<String> result = new ArrayList<>();
                                for (String serverHashTag : listApiResponse.data) {
                                    result.add(serverHashTag);
                                    // 3個まで
                                    if (result.size() == 3) {
                                        break;
                                    }
                                }

                                mView.onLoadHashTags(result);
                            }
                        })
        );
    }
}
