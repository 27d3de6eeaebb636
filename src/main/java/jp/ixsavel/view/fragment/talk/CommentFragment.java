/*
 * Lists one talk's comments in a RecyclerView and keeps the list up to date in two ways. While
 * resumed, a polling stream fetches the latest comments at a fixed interval, and scrolling near
 * the end fetches older comments using the last item's id. Both pass their results to the
 * adapter's updateList and hide the list when the adapter is empty. Every request goes into one
 * subscription container that onPause clears, which stops polling and any page load. Each poll
 * also posts a LatestCommentReceiveEvent for one comment, and reply actions go to the host's
 * timeline fragment, or onto the bus when there is none.
 */
package jp.ixsavel.view.fragment.talk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.adapter.CommentListAdapter;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.event.CommentReplyEvent;
import jp.ixsavel.reset.model.event.LatestCommentReceiveEvent;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.activity.talk.PostCommentActivity;
import jp.ixsavel.view.timeline.watchfeed.CommentViewHolder;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * コメントのリスト表示を司るクラスになります。
 */
public class CommentFragment extends Fragment implements CommentViewHolder.CommentActionCallbacks {

    /**
     * Argument keys: the referrer string is passed on to PostCommentActivity, and the talk is read
     * back in onCreateView.
     */
    static public final String BUNDLE_TALK_REFERRER = "CommentFragment.talk.referrer";
    static public final String COMMENT_TALK = "CommentFragment.comment.talk";
    protected View mView;
    private CommentListAdapter mAdapter;
    private TalkModelHandler mTalkModelHandler;
    private RecyclerView mRecyclerView;
    private NGGTalk mTalk;
    /**
     * Final and reused: onPause clears it and onResume adds a new polling subscription to the same
     * container.
     */
    private final SafeCompositeSubscription mCompositeSubscription =
            new SafeCompositeSubscription();

    /**
     * コメントの追加取得を制御するためのフラグ
     */
    private boolean mIsLoading = false;

    /**
     * コメントフラグメントを返します。
     *
     * @param talk 回線
     * @return フラグメント
     */
    public static CommentFragment newInstance(NGGTalk talk, String referrer) {

        final Bundle args = new Bundle();

        args.putParcelable(COMMENT_TALK, talk);
        args.putString(BUNDLE_TALK_REFERRER, referrer);

        CommentFragment fragment = new CommentFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        mTalkModelHandler = new TalkModelHandler(getContext());

        mView = inflater.inflate(R.layout.fragment_comment, container, false);

        // コメントなしクリックイベントを消費する
        if (mView.findViewById(R.id.comment_empty_view) != null) {

            mView.findViewById(R.id.comment_empty_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        /** コメントエディタ **/
        final EditText commentEditor = (EditText) mView.findViewById(R.id.comment_editor);
        View commentEditorContainer = mView.findViewById(R.id.comment_editor_container);
        mTalk = getArguments().getParcelable(COMMENT_TALK);
        // 回線のステータスによって表示・非表示を切り替え
        commentEditorContainer.setVisibility(
                mTalk != null && mTalk.canComment() ? View.VISIBLE : View.GONE
        );
        // The editor never takes focus, so a tap does not open the keyboard; it reaches the click
        // listener below, which opens the full-screen post screen.
        commentEditor.setFocusable(false);

        /** コメントリスト **/
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.comment_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the talk's member and started states once, as values read at view
        // creation.
        mAdapter = new CommentListAdapter(this, mTalk.isMember(), mTalk.isStarted());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                int dataSize = recyclerView.getAdapter().getItemCount();
                // Only completely visible items count, so a partly visible last row does not move
                // this position forward.
                int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

                // 取得済コメント数から表示領域の最後を見てコメントの取得を行う
                if (lastVisibleItemPosition == (dataSize - 2)) {

                    // A fetch is triggered when the second-to-last item is the last fully visible
                    // one. With 20 items it fires when position 18 is the last fully visible item,
                    // and the comment at position 19 supplies the id passed to the request.
                    final CommentInfo lastItemComment = mAdapter.getComment(dataSize - 1);

                    // No request is made while one is in flight, when the adapter has no comment
                    // at that position, or when that comment's id is 1 or lower.
                    if (!mIsLoading
                            && lastItemComment != null
                            && lastItemComment.commentId > 1) {
                        // Set before requesting because onScrolled fires many times while
                        // scrolling; without it the same page would be requested repeatedly.
                        mIsLoading = true;
                        // Results are delivered on the main thread because onNext changes the
                        // adapter and the view visibility.
                        mCompositeSubscription.add(
                                mTalkModelHandler.requestPreviousTalkComment(
                                        mTalk.getTalkId(),
                                        lastItemComment.commentId,
                                        ApplicationConst.COMMENT_POLLING_LIMIT
                                )
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new CrashlyticsObserver<List<CommentInfo>>() {
                                            @Override
                                            public void onError(final Throwable e) {
                                                // Reset before handing off to the parent observer,
                                                // so the next scroll can try again after a failure.
                                                mIsLoading = false;
                                                super.onError(e);
                                            }

                                            @Override
                                            public void onNext(final List<CommentInfo> commentInfoList) {

                                                // Visibility is decided after the update: with an
                                                // item count of 0 the list is hidden, otherwise it
                                                // is shown.
                                                mAdapter.updateList(commentInfoList);
                                                mIsLoading = false;
                                                if (mAdapter.getItemCount() == 0) {
                                                    mRecyclerView.setVisibility(View.GONE);
                                                } else {
                                                    mRecyclerView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        })
                        );
                    }
                }
            }
        });


        // エディタフィールドをタップすると、フルスクリーンのコメント入力画面が立ち上がる
        commentEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                PostCommentActivity.launchActivity(getActivity(),
                        mTalk,
                        getArguments().getString(BUNDLE_TALK_REFERRER));
            }
        });

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An initial delay of 0 makes the first poll run right away on resume, then again every
        // COMMENT_POLLING_INTERVAL milliseconds until onPause clears it.
        mCompositeSubscription.add(
                Observable.interval(0, ApplicationConst.COMMENT_POLLING_INTERVAL, TimeUnit.MILLISECONDS)
                        .flatMap(new Func1<Long, Observable<List<CommentInfo>>>() {
                            @Override
                            public Observable<List<CommentInfo>> call(final Long aLong) {
                                // A failed poll becomes an empty result, so one error neither ends
                                // the interval stream nor reaches the observer; without this,
                                // polling would stop until the next resume.
                                return mTalkModelHandler.requestTalkCommentLatest(
                                        mTalk.getTalkId(),
                                        ApplicationConst.COMMENT_POLLING_LIMIT)
                                        .onErrorResumeNext(Observable.<List<CommentInfo>>empty());
                            }
                        })
                        .subscribe(new CrashlyticsObserver<List<CommentInfo>>() {
                            @Override
                            public void onNext(final List<CommentInfo> commentInfoList) {
                                // Runs before updateList and sorts the list in place, so the
                                // adapter receives the list in sorted order.
                                onReceiveLatestComment(commentInfoList);
                                mAdapter.updateList(commentInfoList);
                                if (mAdapter.getItemCount() == 0) {
                                    mRecyclerView.setVisibility(View.GONE);
                                } else {
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                }

                            }
                        })
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels polling and any older-comment request still in flight.
        mCompositeSubscription.clear();
        // A cancelled request never reaches onNext or onError, so the flag is reset here;
        // otherwise paging would stay blocked after resuming.
        mIsLoading = false;
    }

    @Override
    public void onReplyComment(CommentInfo commentInfo) {
        // A timeline fragment in the host gets the reply directly and the method returns, so the
        // reply is never also posted on the bus; the bus is used only when the host is another
        // activity or has no timeline fragment.
        if (getActivity() instanceof BaseTimeLineActivity) {
            final TimeLineFragment timeLineFragment =
                    ((BaseTimeLineActivity) getActivity()).getTimelineFragment();
            if (timeLineFragment != null) {
                timeLineFragment.onReplyComment(new CommentReplyEvent(commentInfo));
                return;
            }
        }

        BusProvider.getInstance().post(new CommentReplyEvent(commentInfo));
    }

    /**
     * Does nothing for an empty list. Otherwise it sorts by CommentInfo's natural order and posts
     * an event only for the first comment not marked deleted, then stops. For example, a sorted
     * list of a deleted comment, then A, then B yields one event, for A.
     */
    public void onReceiveLatestComment(List<CommentInfo> commentInfoList) {
        if (commentInfoList.size() == 0) return;

        Collections.sort(commentInfoList);
        for (CommentInfo commentInfo : commentInfoList) {
            // 削除コメントは除外する
            if (commentInfo.delete != null && commentInfo.delete) continue;

            BusProvider.getInstance().post(new LatestCommentReceiveEvent(
                    commentInfo.talkId, commentInfo.isMine(getContext()), commentInfo.commentId));
            break;
        }
    }


}
