/*
 * Loads pages of retalks for the post set with setPost and passes each page, or the error, to the
 * view.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.util.Pair;

import java.util.List;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.presenters.views.IRetalkView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;

import rx.Observer;

public class RetalkPresenter extends BasePresenter<IRetalkView> {

    private TalkModelHandler mTalkModelHandler;

    private NGGPost mPost;


    public RetalkPresenter(Context context, IRetalkView view) {
        super(context, view);
        mTalkModelHandler = new TalkModelHandler(context);
    }

    public void setPost(NGGPost post) {
        mPost = post;
    }

    /**
     * Does nothing until setPost has supplied a post. The post id is cast to int for the request,
     * and offset and limit are passed through unchanged.
     */
    public void loadReTalkList(int offset, int limit) {
        if (mPost == null) {
            return;
        }

        mCompositeSubscription.add(mTalkModelHandler.requestTalkPostRetalkList(mPost.getTalkId(), (int)mPost.getPostId(), offset, limit).subscribe(new Observer<Pair<List<NGGPost>, Integer>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (mView != null) {
                    mView.onLoadReTalkFailed(e);
                }
            }

            @Override
            public void onNext(Pair<List<NGGPost>, Integer> posts) {
                if (mView != null) {
                    // Both halves of the pair go to the view unchanged: the list of posts and the
                    // Integer that comes with it.
                    mView.onLoadReTalkSucceed(posts.first, posts.second);
                }

            }
        }));
    }
}
