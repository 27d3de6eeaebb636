/*
 * Loads the member talk list on request and hands it to the view, keeping the subscription in the
 * inherited composite subscription.
 */
package jp.ixsavel.presenters;

import android.content.Context;

import java.util.List;

import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.presenters.views.IReTalkDialogView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.utils.LogUtil;

import rx.Observer;

public class ReTalkDialogPresenter extends BasePresenter<IReTalkDialogView> {

    private TalkModelHandler mTalkModelHandler;

    public ReTalkDialogPresenter(Context context, IReTalkDialogView view) {
        super(context, view);
        mTalkModelHandler = new TalkModelHandler(context);
    }

    /**
     * Errors are only logged, so the view gets no callback when the load fails.
     */
    public void loadMemberTalkList() {
        mCompositeSubscription.add(
                mTalkModelHandler.getMemberTalkList().subscribe(new Observer<List<NGGTalk>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                    }

                    @Override
                    public void onNext(List<NGGTalk> nggTalks) {
                        mView.onLoadMemberTalkList(nggTalks);
                    }
                }));
    }
}
