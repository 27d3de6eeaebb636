/*
 * Drives a post detail screen: it loads the post, its clap users, its retalk users, the current
 * user and pages of comments, and reports each result to the IPostDetail view callbacks. Most
 * methods read the talk and post ids from mPost, so a post must be set first, either by setPost or
 * by one of the post loaders. Claps are gathered in mClapCount and sent in batches by mClapTask on
 * mHandler. A new comment is first stored locally as a placeholder marked sending, and is marked
 * error if the request fails. Most requests are added to mCompositeSubscription from
 * BasePresenter.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.response.GoodResponse;
import jp.ixsavel.model.response.GoodUsersResponse;
import jp.ixsavel.presenters.views.IPostDetail;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.entities.view.PostCommentListInfo;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.TimelineModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.JsonUtil;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.TrackingUtil;
import jp.ixsavel.utils.UserUtil;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;

public class PostDetailPresenter extends BasePresenter<IPostDetail> {

    /**
     * The post the screen works on. getPost(), getPost(String, long) and getTalkAndPost replace
     * it, and most requests take their talk id and post id from it.
     */
    private NGGPost mPost;
    private TimelineModelHandler mTimelineModelHandler;
    private TalkModelHandler mTalkModelHandler;
    private UserModelHandler mUserModelHandler;
    /**
     * Paging cursor for clap users. It starts null, is passed as the offset of the next request,
     * and is replaced by the cursor each response returns.
     */
    private String mOffset;
    /**
     * Taps not yet sent. clap() adds one, clap(long) overwrites the value, and mClapTask takes the
     * value and sets it back to 0.
     */
    private long mClapCount;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the presenter.
     */
    private Handler mHandler = new Handler();
    /**
     * Sends the accumulated clap count in one request. The count is taken and reset to 0 when the
     * request starts, so taps made while a request is in flight are kept for the next send.
     */
    private Runnable mClapTask = new Runnable() {
        @Override
        public void run() {
            // A run with nothing pending sends no request, so a zero or negative count never
            // reaches the server.
            if (mClapCount <= 0) {
                return;
            }
            final long sendCount = mClapCount;
            mClapCount = 0;

            // With a composite, the request is unsubscribed together with the presenter's other
            // requests. Without one, it is subscribed on its own. In both branches a failed send
            // is ignored, and its taps are not put back because the count was already reset.
            if (mCompositeSubscription != null) {
                mCompositeSubscription.add(mTimelineModelHandler.requestGood(mPost.getTalkId(), mPost.getPostId(), sendCount)
                        .subscribe(new Observer<GoodResponse>() {
                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onNext(GoodResponse goodResponse) {
                                // The view is handed the server's total, not the number of taps
                                // sent.
                                if (mView != null) {
                                    mView.onClapSuccess(goodResponse.totalCount);
                                }
                            }

                            @Override
                            public void onCompleted() {
                            }
                        }));
            } else {
                mTimelineModelHandler.requestGood(mPost.getTalkId(), mPost.getPostId(), sendCount)
                        .subscribe(new Observer<GoodResponse>() {
                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onNext(GoodResponse goodResponse) {
                                if (mView != null) {
                                    mView.onClapSuccess(goodResponse.totalCount);
                                }
                            }

                            @Override
                            public void onCompleted() {
                            }
                        });
            }
        }
    };

    /**
     * Milliseconds of quiet after the last tap before the gathered claps are sent.
     */
    private static final int CLAP_INTERVAL = 1500;
    /**
     * Each model handler is built from the same context. The view is passed on to BasePresenter,
     * whose mView and mContext the methods below use.
     */
    public PostDetailPresenter(Context context, IPostDetail view) {
        super(context, view);

        mTimelineModelHandler = new TimelineModelHandler(context);
        mTalkModelHandler = new TalkModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
    }

    /**
     * Must be called before onViewCreated or any comment method, unless a getPost variant has
     * already set the post; those methods read mPost.
     */
    public void setPost(NGGPost post) {
        mPost = post;
    }

    /**
     * A positive clapCount is sent at once through clap(long) and replaces loading the clap users.
     * For example, 5 posts the task, which sends 5. Retalk users load from page 0 with limit 3.
     * Comments load 10 at a time: they start after postCursorId when it is positive, otherwise the
     * latest page loads.
     */
    public void onViewCreated(@Nullable Long clapCount, @Nullable Integer postCursorId) {
        loadCurrentUser();
        if (clapCount != null && clapCount > 0) {
            clap(clapCount);
        } else {
            loadClapUsers();
        }
        loadReTalkUsers(0, 3);
        loadLatestPostComment(postCursorId != null && postCursorId > 0 ? postCursorId : null, 10);
    }

    /**
     * Asks for up to 100 users per call. Because mOffset is replaced by each response's cursor,
     * repeated calls move forward page by page.
     */
    private void loadClapUsers() {
        mCompositeSubscription.add(mTimelineModelHandler.requestGoodUsers(mPost.getTalkId(), mPost.getPostId(), mOffset, 100)
                .subscribe(new Observer<GoodUsersResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        LogUtil.md("error:" + e);
                    }

                    @Override
                    public void onNext(GoodUsersResponse goodUsersResponse) {
                        mView.onLoadClapUsers(goodUsersResponse.goodUsers);
                        mOffset = goodUsersResponse.cursorId;
                    }

                    @Override
                    public void onCompleted() {
                    }
                }));
    }

    /**
     * The post id is cast to int for this request. The pair's first element is the list and its
     * second is an Integer; both go to the view unchanged. Errors are dropped.
     */
    public void loadReTalkUsers(int page, int limit) {
        mCompositeSubscription.add(mTalkModelHandler.requestTalkPostRetalkList(mPost.getTalkId(), (int) mPost.getPostId(), page, limit)
                .subscribe(new Observer<Pair<List<NGGPost>, Integer>>() {
                    @Override
                    public void onNext(Pair<List<NGGPost>, Integer> listIntegerPair) {
                        mView.onLoadReTalkUsers(listIntegerPair.first, listIntegerPair.second);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }));
    }

    /**
     * Does nothing unless all three arguments are present and the body is non-empty. post is used
     * only for that check and for the tracking talk id. The quoted post goes in as a BodyType7
     * element carrying its post, talk and local ids.
     */
    public void retalk(NGGPost post, String body, NGGPost replyPostModel) {
        if (post == null || TextUtils.isEmpty(body) || replyPostModel == null) {
            return;
        }

        // The tracking event fires before the request is made, so it is recorded even if posting
        // fails.
        TrackingUtil.trackShowEvent("talk_entry_popup", "show", post.getTalkId());

        List<BodyDto.BaseBodyType> baseBodyTypeList = new ArrayList<>();
        BodyDto.BodyType7 bodyType7 = new BodyDto.BodyType7();
        bodyType7.postId = (int) replyPostModel.getPostId();
        bodyType7.talkId = replyPostModel.getTalkId();
        bodyType7.localId = replyPostModel.getLocalId();
        baseBodyTypeList.add(bodyType7);

        TalkModelHandler tmh = new TalkModelHandler(mContext);
        // A fresh random UUID is sent with each request, so two calls with the same text carry
        // different ids.
        mCompositeSubscription.add(
                tmh.requestTalkPost(body, UUID.randomUUID().toString(), 5, baseBodyTypeList)
                        .subscribe(new CrashlyticsObserver<NGGPost>() {
                            @Override
                            public void onNext(NGGPost nggPost) {
                                mView.onReTalkSuccess(nggPost);
                            }
                        })
        );
    }

    /**
     * Debounces taps: each tap cancels the pending send and schedules it again CLAP_INTERVAL
     * later. For example, taps at 0, 1000 and 2000 ms give a single request for 3 at 3500 ms.
     */
    public void clap() {
        mHandler.removeCallbacks(mClapTask);
        mHandler.postDelayed(mClapTask, CLAP_INTERVAL);
        mClapCount ++;
    }

    /**
     * Sets the pending count to clapCount instead of adding to it. It cancels any delayed send and
     * runs the task on the handler's next turn, so the count goes out without the debounce wait.
     */
    public void clap(long clapCount) {
        mHandler.removeCallbacks(mClapTask);
        mClapCount = clapCount;
        mHandler.post(mClapTask);
    }

    /**
     * Not added to mCompositeSubscription, so this request is not unsubscribed together with the
     * others.
     */
    public void loadCurrentUser() {
        mUserModelHandler.getCurrentUser()
                .subscribe(new Observer<NGGUser>() {
                    @Override
                    public void onError(Throwable e) {
                        LogUtil.md("error:" + e);
                    }

                    @Override
                    public void onNext(NGGUser nggUser) {
                        mView.onLoadCurrentUser(nggUser);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Reloads mPost from the local store by its post key on every call, so changes saved since the
     * last call are picked up. If the lookup returns null, mPost becomes null.
     */
    public NGGPost getPost() {
        if (mTalkModelHandler != null && mPost != null) {
            mPost = mTalkModelHandler.getPost(mPost.getPostKey());
        }
        return mPost;
    }

    /**
     * Resolves the talk from the share id, then reads the post locally by that talk's id and
     * postId. A blank shareId or a postId of 0 or less does nothing.
     */
    public void getTalkAndPost(String shareId, final long postId) {
        if (TextUtils.isEmpty(shareId) || postId <= 0) {
            return;
        }
        mCompositeSubscription.add(mTalkModelHandler.requestTalkShareIdInfo(shareId, "" + postId)
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (mView != null) {
                            mView.onLoadPostFailed(e);
                        }
                    }

                    @Override
                    public void onNext(NGGTalk nggTalk) {
                        super.onNext(nggTalk);
                        // A null talk, or a post not found locally, is reported as failure with a
                        // null throwable. A request error instead passes its exception.
                        if (nggTalk != null && mView != null) {
                            NGGPost nggPost = mTalkModelHandler.getPost(nggTalk.getTalkId(), postId);
                            if (nggPost != null) {
                                mPost = nggPost;
                                mView.onLoadPostSucceed(nggPost);
                                return;
                            }
                        }

                        if (mView != null) {
                            mView.onLoadPostFailed(null);
                        }
                    }
                }));
    }

    /**
     * Tries the local store first and reports a hit synchronously without a request. On a miss,
     * mPost stays null until the list request returns.
     */
    public void getPost(String talkId, long postId) {
        if (TextUtils.isEmpty(talkId) || postId <= 0) {
            return;
        }
        mPost = mTalkModelHandler.getPost(talkId, postId);
        if (mPost != null) {
            if (mView != null) {
                mView.onLoadPostSucceed(mPost);
            }
            return;
        }

        mCompositeSubscription.add(mTalkModelHandler.requestTalkPostList(talkId, "" + postId)
                .subscribe(new CrashlyticsObserver<List<NGGPost>>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (mView != null) {
                            mView.onLoadPostFailed(e);
                        }
                    }

                    @Override
                    public void onNext(List<NGGPost> nggPostList) {
                        super.onNext(nggPostList);
                        // An empty or null list is reported to the view as a failure.
                        if (nggPostList != null && nggPostList.size() > 0) {
                            // Only the first post of the returned list is used.
                            mPost = nggPostList.get(0);
                            if (mView != null) {
                                mView.onLoadPostSucceed(mPost);
                            }
                        } else if (mView != null) {
                            mView.onLoadPostFailed(null);
                        }
                    }
                }));
    }

    /**
     * zip emits only after both the comment delete and the block request have each emitted once,
     * so the view hears of success only when both worked. An error from either one reports
     * failure. The null result of the combiner is discarded in onNext.
     */
    public void blockPostCommentSender(final CommentInfo commentInfo) {
        if (commentInfo == null) {
            return;
        }
        mCompositeSubscription.add(
                Observable.zip(
                        mTalkModelHandler.requestTalkCommentDelete(commentInfo.talkId, commentInfo.commentId),
                        mUserModelHandler.requestRelationBlock(commentInfo.sender),
                        new Func2<NGGComment, NGGUser, Object>() {
                            @Override
                            public Object call(NGGComment comment, NGGUser user) {
                                if (mView != null) {
                                    mView.onDeletePostCommentSucceed(commentInfo);
                                }
                                return null;
                            }
                        })
                        .subscribe(new CrashlyticsObserver<Object>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                if (mView != null) {
                                    mView.onDeletePostCommentFailed(e);
                                }
                            }

                            @Override
                            public void onNext(Object o) {//ignore
                                super.onNext(o);
                            }
                        })
        );
    }

    /**
     * A comment in the error state is removed from the local store only, with no request, and
     * reported as deleted at once. Any other comment is deleted on the server first and marked
     * deleted only after a response arrives.
     */
    public void removePostComment(final CommentInfo commentInfo) {
        if (commentInfo == null) {
            return;
        }

        // delete is set before the view is told, so the view receives the comment already marked.
        if (commentInfo.isError()) {
            mTalkModelHandler.deletePostComment(commentInfo.commentKey);
            commentInfo.delete = true;
            if (mView != null) {
                mView.onDeletePostCommentSucceed(commentInfo);
            }
        } else {
            mCompositeSubscription.add(
                    mTalkModelHandler.requestTalkCommentDelete(commentInfo.talkId, commentInfo.commentId)
                            .subscribe(new CrashlyticsObserver<NGGComment>() {
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    if (mView != null) {
                                        mView.onDeletePostCommentFailed(e);
                                    }
                                }

                                @Override
                                public void onNext(NGGComment comment) {
                                    commentInfo.delete = true;
                                    if (mView != null) {
                                        mView.onDeletePostCommentSucceed(commentInfo);
                                    }
                                }
                            })
            );
        }
    }

    /**
     * Sends the stored local comment again, reusing it as the placeholder for the request. Nothing
     * happens if it is no longer stored or has no body list.
     */
    public void resendPostComment(final CommentInfo commentInfo) {
        if (commentInfo == null) {
            return;
        }

        NGGComment comment = mTalkModelHandler.getPostComment(commentInfo.commentKey);
        if (comment == null || commentInfo.bodyDtoList == null) {
            return;
        }

        mCompositeSubscription.add(mTalkModelHandler.requestTalkPostComment(mPost.getTalkId(), mPost.getPostId(), commentInfo.bodyDtoList, comment)
                .subscribe(new CrashlyticsObserver<CommentInfo>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (mView != null) {
                            mView.onSendPostCommentFailed(commentInfo);
                        }
                    }

                    @Override
                    public void onNext(CommentInfo o) {
                        super.onNext(o);
                        // The old entry is reported as deleted before the new comment is reported
                        // as sent, so the view receives the removal before the addition.
                        commentInfo.delete = true;
                        if (mView != null) {
                            mView.onDeletePostCommentSucceed(commentInfo);
                            mView.onSendPostCommentSucceed(o);
                        }
                    }
                }));
    }

    /**
     * The mention element for userId, if given, comes first, followed by the elements parsed from
     * the editable's spans. An empty or null editable sends nothing.
     */
    public void sendPostComment(final Editable editable, String userId) {
        if (editable == null || editable.length() == 0) {
            return;
        }

        List<BodyDto.BaseBodyType> baseBodyTypeList = new ArrayList<>();
        if (!TextUtils.isEmpty(userId)) {
            BodyDto.BodyType6 bodyType6 = new BodyDto.BodyType6();
            bodyType6.userId = userId;
            baseBodyTypeList.add(bodyType6);
        }

        List<BodyDto.BaseBodyType> list = SpannableUtil.parseEditableToPostBody(editable);
        baseBodyTypeList.addAll(list);

        sendPostComment(baseBodyTypeList);
    }

    /**
     * Builds the same body as the Editable variant, with the plain text as a single BodyType1
     * element after the optional mention.
     */
    public void sendPostComment(String text, String userId) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        List<BodyDto.BaseBodyType> baseBodyTypeList = new ArrayList<>();
        if (!TextUtils.isEmpty(userId)) {
            BodyDto.BodyType6 bodyType6 = new BodyDto.BodyType6();
            bodyType6.userId = userId;
            baseBodyTypeList.add(bodyType6);
        }

        BodyDto.BodyType1 bodyType1 = new BodyDto.BodyType1();
        bodyType1.text = text;
        baseBodyTypeList.add(bodyType1);

        sendPostComment(baseBodyTypeList);
    }

    /**
     * The placeholder is written to the local store before the request starts. If the request
     * fails, the placeholder is marked error and saved, and it is what resendPostComment and
     * removePostComment later work with. On success the view receives the CommentInfo returned by
     * the request.
     */
    public void sendPostComment(List<BodyDto.BaseBodyType> typeList) {
        if (mPost == null || typeList == null || mTalkModelHandler == null) {
            return;
        }
        final NGGComment dummyComment = createDummyComment(typeList);
        mCompositeSubscription.add(mTalkModelHandler.requestTalkPostComment(mPost.getTalkId(), mPost.getPostId(), typeList, dummyComment)
                .subscribe(new CrashlyticsObserver<CommentInfo>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        // The placeholder can be null if the local insert returned null, so the
                        // error path skips the update in that case.
                        if (dummyComment != null) {
                            dummyComment.setError();
                            dummyComment.update();
                            if (mView != null) {
                                mView.onSendPostCommentFailed(CommentInfo.convertCacheToCommentInfo(dummyComment));
                            }
                        }
                    }

                    @Override
                    public void onNext(CommentInfo o) {
                        super.onNext(o);

                        if (mView != null) {
                            mView.onSendPostCommentSucceed(o);
                        }
                    }
                }));
    }

    /**
     * Builds a local comment that stands in until the server answers. Its commentId is
     * Integer.MAX_VALUE and its commentKey is a random UUID. Its commentPostKey joins the talk id
     * and post id as strings: talk "abc" with post 12 gives "abc12". The result is whatever the
     * local insert returns.
     */
    private NGGComment createDummyComment(List<BodyDto.BaseBodyType> typeList) {
        if (mPost == null || typeList == null || mTalkModelHandler == null) {
            return null;
        }
        NGGComment comment = new NGGComment();
        comment.setTalkId(mPost.getTalkId());
        comment.setPostId(mPost.getPostId());
        comment.setCommentId(Integer.MAX_VALUE);
        comment.setCommentKey(UUID.randomUUID().toString());
        comment.setSourceType(2);

        int commentType;
        boolean hasBody2 = false;
        boolean hasBody6 = false;
        for (BodyDto.BaseBodyType type : typeList) {
            if (type instanceof BodyDto.BodyType6) {
                hasBody6 = true;
            } else if (type instanceof BodyDto.BodyType2) {
                hasBody2 = true;
            }
        }
        // comment type depends on which body types are present
        if (hasBody2) {
            // Both a BodyType2 and a BodyType6 give 4, BodyType2 alone gives 3, BodyType6 alone
            // gives 2, and neither gives 1. For example, sendPostComment(text, userId) with a user
            // id builds BodyType6 plus BodyType1, which gives 2.
            commentType = hasBody6 ? 4 : 3;
        } else {
            commentType = hasBody6 ? 2 : 1;
        }

        comment.setCommentType(commentType);
        // The sender is the logged-in user id read from the context.
        comment.setSender(UserUtil.loadLoginUserId(mContext));
        // The body is the element list serialized to a string, so the resend path has the same
        // content to work from.
        comment.setBody(JsonUtil.bodyListToString(typeList));
        comment.setDelete(false);
        comment.setCommentPostKey(mPost.getTalkId() + mPost.getPostId());
        comment.setSending();
        return mTalkModelHandler.insertOrUpdateComment(comment);
    }

    /**
     * A null startCommentId asks for the newest comment_loading_length comments. Otherwise it asks
     * for the next page after that id. Both report through onLoadPostCommentSucceed together with
     * the response's prev value.
     */
    public void loadLatestPostComment(@Nullable Integer startCommentId, int comment_loading_length) {
        if (mPost == null || mTalkModelHandler == null) {
            return;
        }
        Observable<PostCommentListInfo> observable;
        if (startCommentId == null) {
            observable = mTalkModelHandler.requestLatestTalkPostCommentList(mPost.getTalkId(), mPost.getPostId(), comment_loading_length);
        } else {
            observable = mTalkModelHandler.requestNextTalkPostCommentList(mPost.getTalkId(), mPost.getPostId(), startCommentId, comment_loading_length);
        }

        mCompositeSubscription.add(observable.subscribe(new CrashlyticsObserver<PostCommentListInfo>() {
            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.onLoadPostCommentFailed(e);
                }
            }

            @Override
            public void onNext(PostCommentListInfo postCommentListInfo) {
                super.onNext(postCommentListInfo);
                if (mView != null) {
                    mView.onLoadPostCommentSucceed(postCommentListInfo.commentInfoList, postCommentListInfo.prev);
                }
            }
        }));
    }

    /**
     * Pages in the other direction from startCommentId and reports through its own callback,
     * onLoadPostPreviousCommentSucceed. A null start id does nothing.
     */
    public void loadPreviousPostComment(Integer startCommentId, int comment_loading_length) {
        if (mPost == null || mTalkModelHandler == null || startCommentId == null) {
            return;
        }

        mCompositeSubscription.add(mTalkModelHandler.requestPreviousTalkPostCommentList(mPost.getTalkId(), mPost.getPostId(), startCommentId, comment_loading_length)
                .subscribe(new CrashlyticsObserver<PostCommentListInfo>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (mView != null) {
                            mView.onLoadPostCommentFailed(e);
                        }
                    }

                    @Override
                    public void onNext(PostCommentListInfo postCommentListInfo) {
                        super.onNext(postCommentListInfo);

                        if (mView != null) {
                            mView.onLoadPostPreviousCommentSucceed(postCommentListInfo.commentInfoList, postCommentListInfo.prev);
                        }
                    }
                }));
    }

    /**
     * Reports through the same callback as loadLatestPostComment, so the view handles latest and
     * next pages alike.
     */
    public void loadNextPostComment(Integer startCommentId, int comment_loading_length) {
        if (mPost == null || mTalkModelHandler == null || startCommentId == null) {
            return;
        }
        mCompositeSubscription.add(mTalkModelHandler.requestNextTalkPostCommentList(mPost.getTalkId(), mPost.getPostId(), startCommentId, comment_loading_length)
                .subscribe(new CrashlyticsObserver<PostCommentListInfo>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (mView != null) {
                            mView.onLoadPostCommentFailed(e);
                        }
                    }

                    @Override
                    public void onNext(PostCommentListInfo postCommentListInfo) {
                        super.onNext(postCommentListInfo);
                        if (mView != null) {
                            mView.onLoadPostCommentSucceed(postCommentListInfo.commentInfoList, postCommentListInfo.prev);
                        }
                    }
                }));
    }

    /**
     * Emits once after interval milliseconds. Of the two observeOn calls the last one applies, so
     * the observer is called on the main thread. A null observer does nothing, and the timer is
     * unsubscribed together with the presenter's other subscriptions.
     */
    public void timer(long interval, CrashlyticsObserver<Object> observer) {
        if (observer == null) {
            return;
        }
        mCompositeSubscription.add(
                Observable.timer(interval, TimeUnit.MILLISECONDS)
                        .observeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(observer)
        );
    }
}
