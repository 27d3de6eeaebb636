/*
 * Loads a talk's image list for an ImageListView and fetches further pages from a cursor, sending
 * a show tracking event on the first load. Results go straight to the view, and it is told
 * separately when the first load is empty and when each page request ends.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import jp.ixsavel.presenters.views.ImageListView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.TrackingUtil;

public class ImageListPresenter extends BasePresenter<ImageListView> {
    private TalkModelHandler mTalkModelHandler;

    public ImageListPresenter(Context context, ImageListView view) {
        super(context, view);
        mTalkModelHandler = new TalkModelHandler(context);
    }

    /**
     * Tracking is sent before the request, so it fires even if loading fails. Integer.MAX_VALUE is
     * the cursor for the first page, and an empty result calls onEmptyImageList instead of
     * onLoadImageList.
     */
    public void loadTalkImageList(@NonNull String talkId) {
        sendShowEvent(talkId);
        mCompositeSubscription.add(
                mTalkModelHandler.requestTalkImageList(talkId, Integer.MAX_VALUE)
                        .subscribe(
                                new CrashlyticsObserver<List<Object>>() {
                                    @Override
                                    public void onNext(List<Object> objects) {
                                        if (objects.size() == 0) {
                                            mView.onEmptyImageList();
                                        } else {
                                            mView.onLoadImageList(objects);
                                        }
                                    }
                                }
                        )
        );
    }

    /**
     * onPagingFinished follows both a delivered page, even an empty one, and an error, so the
     * view's paging state ends either way.
     */
    public void doPaging(@NonNull String talkId, int cursor) {
        mCompositeSubscription.add(
                mTalkModelHandler.requestTalkImageList(talkId, cursor)
                        .subscribe(
                                new CrashlyticsObserver<List<Object>>() {
                                    @Override
                                    public void onNext(List<Object> objects) {
                                        mView.onPagingImageList(objects);
                                        mView.onPagingFinished();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        mView.onPagingFinished();
                                    }
                                }
                        )
        );
    }

    private void sendShowEvent(@NonNull String talkId) {
        TrackingUtil.trackShowEvent("image_post_list", null, talkId);
    }
}
