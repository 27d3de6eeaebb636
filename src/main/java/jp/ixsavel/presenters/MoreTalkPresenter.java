package jp.ixsavel.presenters;

import android.content.Context;

import java.util.List;

import jp.ixsavel.model.view.dto.LoadingDto;
import jp.ixsavel.presenters.views.LayoutsView;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;

import rx.Observable;

/**
 * Presenter for the "see more" list of a published section, with paging.
 */
public class MoreTalkPresenter extends BasePresenter<LayoutsView> {

    private CommonModelHandler mCommonModelHandler;

    public MoreTalkPresenter(Context context, LayoutsView view) {
        super(context, view);
        mCommonModelHandler = new CommonModelHandler(context);
    }

    /**
     * 最初のページを読み込む。
     * A more-layout entry is a whole published page (/published/&lt;pagePath&gt;); any other entry is
     * one section read from offset 0 (/published/&lt;sectionPath&gt;), which ends with a loading row
     * while the server reports a further page.
     */
    public void loadNext(String sectionId, String additionalUrl, boolean isMoreLayout) {
        mView.onStartLoading();
        Observable<List<Object>> observable;
        if (isMoreLayout) {
            observable = mCommonModelHandler.requestMoreLayout(sectionId, additionalUrl);
        } else {
            observable = mCommonModelHandler.requestPublishPaging(sectionId, additionalUrl, 0);
        }
        mCompositeSubscription.add(observable.subscribe(getItemsObserver()));
    }

    /**
     * ページング処理
     */
    public void doPaging(Object param) {
        // Only the loading row at the end of the list carries the next offset.
        if (!(param instanceof LoadingDto)) return;
        LoadingDto dto = (LoadingDto) param;
        mCompositeSubscription.add(
                mCommonModelHandler.requestPublishPaging(dto.sectionId, dto.additionalUrl, dto.offset)
                        .subscribe(getItemsObserver()));
    }

    private CrashlyticsObserver<List<Object>> getItemsObserver() {
        return new CrashlyticsObserver<List<Object>>() {
            @Override
            public void onNext(List<Object> dtoList) {
                super.onNext(dtoList);
                mView.onLoadItems(dtoList);
                mView.onFinishLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                mView.onFinishLoading();
            }
        };
    }
}
