/*
 * Sends user, comment and post reports and tells the view the outcome. User reports go directly
 * through a Retrofit ReportApi obtained from ApiClient; they subscribe on the IO scheduler and are
 * observed on the Android main thread. Comment and post reports go through TalkModelHandler
 * instead. An emitted response calls onReported on the view, and an error calls onError.
 */
package jp.ixsavel.presenters;

import android.content.Context;

import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.ReportApi;
import jp.ixsavel.data.api.excepotion.ApiError;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.request.UserReportBody;
import jp.ixsavel.data.model.request.type.ReportReasonType;
import jp.ixsavel.data.model.request.type.ReportTargetType;
import jp.ixsavel.data.model.response.UserReportResponse;
import jp.ixsavel.presenters.views.ReportView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.schedulers.IOScheduler;

import retrofit2.Retrofit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ReportPresenter extends BasePresenter<ReportView> {

    private TalkModelHandler mTalkModelHandler;
    private UserModelHandler mUserModelHandler;
    private Retrofit mRetrofit;

    public ReportPresenter(Context context, ReportView view) {
        super(context, view);
        mTalkModelHandler = new TalkModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
        mRetrofit = ApiClient.getClient(context).getRetrofit();
    }

    /**
     * Returns the user from UserModelHandler directly, without any subscription.
     */
    public NGGUser getUser(String userId) {
        return mUserModelHandler.getUser(userId);
    }

    public void reportUser(ReportReasonType reason, ReportTargetType targetType, String targetId) {
        UserReportBody body = new UserReportBody(reason, targetType, targetId);
        // Each call creates a new ReportApi implementation from the stored Retrofit instance.
        mCompositeSubscription.add(mRetrofit.create(ReportApi.class).reportUser(body)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<UserReportResponse>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is cast to ApiError and its message field is shown. The other
                        // two reports use getMessage instead.
                        mView.onError(((ApiError) e).message);
                    }

                    @Override
                    public void onNext(ApiResponse<UserReportResponse> response) {
                        // The response body is not inspected; any emitted response counts as a
                        // successful report.
                        mView.onReported();
                    }
                }));
    }

    /**
     * Success is signalled only through onNext with a Void item. If the observable completes
     * without emitting, the view gets neither callback.
     */
    public void reportComment(String talkId, int postId, int commentId) {
        mCompositeSubscription.add(mTalkModelHandler.requestTalkCommentReport(talkId,postId,commentId).
                subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mView.onError(e.getMessage());
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        mView.onReported();
                    }
                }));
    }

    /**
     * Same as reportComment, but sends replyId in place of commentId and uses the post-report
     * request.
     */
    public void reportPost(String talkId, int postId, int replyId) {
        mCompositeSubscription.add(mTalkModelHandler.requestTalkPostReport(talkId,postId,replyId)
                .subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                mView.onError(e.getMessage());
            }

            @Override
            public void onNext(Void aVoid) {
                mView.onReported();
            }
        }));
    }
}
