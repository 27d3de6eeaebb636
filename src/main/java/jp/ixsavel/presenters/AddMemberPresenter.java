/*
 * Loads the current user's friend list for the add-member screen and hands it to the view. The
 * subscription goes into the base class's composite, so it is cleared when the presenter pauses or
 * is destroyed.
 */
package jp.ixsavel.presenters;

import android.content.Context;

import java.util.List;

import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.presenters.views.IAddMemberView;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.utils.LogUtil;

import rx.Observer;

public class AddMemberPresenter extends BasePresenter<IAddMemberView> {

    private UserModelHandler mUserModelHandler;

    public AddMemberPresenter(Context context, IAddMemberView iAddMemberView) {
        super(context, iAddMemberView);
        mUserModelHandler = new UserModelHandler(context);
    }

    /**
     * Each emitted list goes straight to mView.onLoadFollower. Errors are only logged, so on
     * failure the view gets no callback and keeps whatever it already shows.
     */
    public void loadFollower() {
        mCompositeSubscription.add(mUserModelHandler.getFriendListWithObservable()
                .subscribe(new Observer<List<NGGUser>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                    }

                    @Override
                    public void onNext(List<NGGUser> followerList) {
                        mView.onLoadFollower(followerList);
                    }
                }));
    }

}
