/*
 * Shows one post with its claps, retalks and a paged comment thread, and lets the user clap,
 * retalk, share, report or delete the post and send, resend, delete or reply to comments. The
 * activity either takes a post from its intent extras or asks PostDetailPresenter to fetch one by
 * share id or talk id, and builds its views only once a post is held. User actions go to the
 * presenter, and the presenter answers through the IPostDetail and ReTalkView callbacks, which
 * update the post counters and PostDetailAdapter. Comment rows raise events on the shared bus,
 * received only between onResume and onPause. A single loading flag keeps comment page requests
 * from overlapping.
 */
package jp.ixsavel.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.PostDetailAdapter;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.helpers.PostDetailTrackingHelper;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.model.api.GoodUsersDto;
import jp.ixsavel.presenters.PostDetailPresenter;
import jp.ixsavel.presenters.views.IPostDetail;
import jp.ixsavel.presenters.views.ReTalkView;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.event.ClickStampEvent;
import jp.ixsavel.reset.model.event.DeletePostEvent;
import jp.ixsavel.reset.model.event.PostCommentDeleteEvent;
import jp.ixsavel.reset.model.event.PostCommentReadPreviousEvent;
import jp.ixsavel.reset.model.event.PostCommentResendEvent;
import jp.ixsavel.reset.model.event.PostCommentSendingEvent;
import jp.ixsavel.reset.model.event.PostCommentUserBlockEvent;
import jp.ixsavel.reset.model.event.PostCommentUserReplyEvent;
import jp.ixsavel.reset.model.event.PostDetailMoreRetalkEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.ShareUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.activity.talk.ReportActivity;
import jp.ixsavel.view.component.PostCommentInputView;
import jp.ixsavel.view.component.ReTalkToastView;
import jp.ixsavel.view.component.dialog.ReTalkDialog;
import jp.ixsavel.view.timeline.postdetail.PostDetailActionViewHolder;

/**
 * Extends BaseProgressBarActivity for the progress dialog and the mIsResumed flag used by the
 * stamp handler.
 */
public class PostDetailActivity extends BaseProgressBarActivity implements PostDetailActionViewHolder.Callbacks, ReTalkView,
        IPostDetail {

    /**
     * Intent extra keys; onCreate reads POST first and falls back to SHARE_ID or TALK_ID together
     * with POST_ID.
     */
    private static final String COMMENT_ID = "PostDetailActivity.comment.id";
    private static final String POST_ID = "PostDetailActivity.post.id";
    private static final String TALK_ID = "PostDetailActivity.talk.id";
    private static final String SHARE_ID = "PostDetailActivity.share.id";
    private static final String SHOW_TALK_ICON = "PostDetailActivity.show.talk.icon";
    private static final String POST = "PostDetailActivity.post";

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private NGGPost mPost;
    /**
     * Local clap total, raised at once on tap and then replaced by the count the server returns in
     * onClapSuccess.
     */
    private long mClapCount = 0;
    private PostDetailPresenter mPresenter;
    private PostDetailAdapter mAdapter;
    private PostDetailTrackingHelper mPostDetailTrackingHelper;
    private PostCommentInputView mPostCommentInputView;
    private View mScrollToNewComment;
    private NGGUser mCurrentUser;
    /**
     * True while a comment page request is in flight; scroll, send and read-previous paths check
     * it so only one page load runs at a time.
     */
    private boolean mIsPostCommentLoading = false;
    /**
     * Set when the screen opened toward a comment or had a positive count from getClappedCount;
     * cleared after the one startup scroll fires.
     */
    private boolean mShouldGotoComment = false;
    /**
     * Comment to scroll to at startup; Integer.MAX_VALUE means scroll to the bottom, and -1 means
     * none was given.
     */
    private int mCommentId = -1;
    /**
     * Set when opened by share id, so going back first opens the talk timeline.
     */
    private boolean mStartParentActivity = false;
    private boolean mHasPrevComments = true;
    /**
     * Set by the new-comment button; the next page result replaces the whole list and jumps to the
     * last row.
     */
    private boolean mResetPostComments = false;
    /**
     * Last measured heights of the root layout and the input view, compared on each global layout
     * pass to decide how far to scroll the list.
     */
    private int mRootViewPreviousHeight = 0;
    private int mInputViewPreviousHeight = 0;

    public static void launchActivityWithLatestComment(@NonNull Context context, @NonNull NGGPost post) {
        // Integer.MAX_VALUE makes the startup scroll go to the bottom of the comments rather than
        // to a given comment id.
        launchActivity(context, post, Integer.MAX_VALUE);
    }

    public static void launchActivityForSearch(@NonNull Context context, @NonNull NGGPost post) {
        if (post == null) return;
        // Passes true for the talk icon flag, so this path shows the toolbar talk image that opens
        // the talk timeline.
        launchActivity(context, post.getTalkId(), post.getPostId(), Integer.MAX_VALUE, true);
    }

    /**
     * Set intent for push notification
     */
    public static void setIntentForPushNotification(@NonNull Context context, @NonNull Intent intent,
                                                    @Nullable String shareId, long postId, int commentId) {
        // Only the extras with usable values are added; onCreate needs SHARE_ID or TALK_ID plus a
        // POST_ID above zero, or it closes the screen.
        if (intent == null) return;

        intent.setClass(context, PostDetailActivity.class);
        if (!TextUtils.isEmpty(shareId)) {
            intent.putExtra(SHARE_ID, shareId);
        }
        if (postId > 0) {
            intent.putExtra(POST_ID, postId);
        }
        if (commentId > 0) {
            intent.putExtra(COMMENT_ID, commentId);
        }
    }

    public static void launchActivity(@NonNull Context context, @Nullable String talkId,
                                      long postId, int commentId, boolean showTalkToolbarIcon) {
        // Nothing is launched without a context, a non-empty talk id and a positive post id, since
        // onCreate could not fetch the post without them.
        if (context == null || TextUtils.isEmpty(talkId) || postId <= 0) return;

        final Intent intent = new Intent(context, PostDetailActivity.class);
        intent.putExtra(TALK_ID, talkId);
        intent.putExtra(POST_ID, postId);
        intent.putExtra(SHOW_TALK_ICON, showTalkToolbarIcon);
        // A comment id of zero or less is left out, so onCreate reads the default -1 and no
        // startup scroll toward a comment happens.
        if (commentId > 0) {
            intent.putExtra(COMMENT_ID, commentId);
        }

        AnimationUtil.startSlideActivityAnimation(context, intent);
        context.startActivity(intent);
    }

    public static void launchActivity(@NonNull Context context, @Nullable NGGPost post, int commentId) {
        if (context == null || post == null) return;

        final Intent intent = new Intent(context, PostDetailActivity.class);
        // The post goes in as a Parcelable, so onCreate can build the views at once without a
        // fetch.
        intent.putExtra(POST, post);
        if (commentId > 0) {
            intent.putExtra(COMMENT_ID, commentId);
        }

        context.startActivity(intent);
    }

    public static void launchActivity(@NonNull Activity activity, @Nullable NGGPost post) {
        if (activity == null || post == null) return;

        final Intent intent = new Intent(activity, PostDetailActivity.class);
        intent.putExtra(POST, post);
        // The caller receives RESULT_OK for this request when the user confirms deleting the post
        // in handlePostDelete.
        activity.startActivityForResult(intent, 102);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_detail);

        Bundle bundle = getIntent().getExtras();
        // A posted parcel takes priority; the id-based fetch below runs only when no post was
        // passed.
        mPost = bundle.getParcelable(POST);
        mPresenter = new PostDetailPresenter(this, this);
        setPresenter(mPresenter);
        if (mPost != null) {
            // A null good count is read as zero clap total.
            mClapCount = mPost.getGood() != null ? mPost.getGood() : 0;
            mPresenter.setPost(mPost);
            init();
        } else {
            String shareId, talkId;
            long postId;
            shareId = bundle.getString(SHARE_ID);
            talkId = bundle.getString(TALK_ID);
            postId = bundle.getLong(POST_ID);
            // The share id wins over the talk id when both are given, and either one needs a
            // positive post id; for example a share id with postId 0 goes to onBackPressed.
            if ((!TextUtils.isEmpty(shareId) || !TextUtils.isEmpty(talkId)) && postId > 0) {
                if(!TextUtils.isEmpty(shareId)) {
                    mPresenter.getTalkAndPost(shareId, postId);
                    // Marks the screen as opened from outside the talk, so onBackPressed first
                    // opens the talk timeline.
                    mStartParentActivity = true;
                } else {
                    mPresenter.getPost(talkId, postId);
                }
            } else {
                onBackPressed();
            }
        }

        LogTrackingManager.getManager(this).logTrackingView(this,
                "talk", "talk/post");
    }

    /**
     * Builds the views and starts the first comment load; it needs mPost set, and is called either
     * from onCreate or from onLoadPostSucceed after a fetch.
     */
    private void init() {
        initToolbar();
        initRecyclerView();
        initCommentInputView();
        // Runs after initCommentInputView because it reads the input view's height.
        initViewTreeObserver();
        initScrollToNewCommentView();

        final Bundle bundle = getIntent().getExtras();

        // Reads the value from getClappedCount and then clears it on the post, so this count is
        // only used for the first load.
        final long commentCount = mPost.getClappedCount();
        mPost.setClappedCount(0);

        mCommentId = bundle.getInt(COMMENT_ID, -1);

        // mCommentId - 1 > 0 holds only for ids of 2 or more; with no extra, -1 - 1 is -2, so the
        // post opens without a comment target unless the count is positive.
        if (commentCount > 0 || mCommentId - 1 > 0) {
            mShouldGotoComment = true;
            // Integer.MAX_VALUE sends null as the anchor, so the presenter is asked for the newest
            // comments; any other target is passed as one below its id.
            mPresenter.onViewCreated(commentCount, mCommentId != Integer.MAX_VALUE? (mCommentId - 1) : null);
        } else {
            mPresenter.onViewCreated(null, null);
        }

        // Marks the load begun by onViewCreated as in flight so scroll events don't start a second
        // one before it returns.
        mIsPostCommentLoading = true;
    }


    /**
     * Keeps the bottom of the list in view when the screen or the input box changes height by
     * scrolling the list by the change.
     */
    private void initViewTreeObserver() {
        final View layout = findViewById(R.id.post_detail_layout);
        if (layout != null) {
            mRootViewPreviousHeight = layout.getHeight();
            mInputViewPreviousHeight = mPostCommentInputView.getHeight();
            ViewTreeObserver vto = layout.getViewTreeObserver();
            if (vto != null && vto.isAlive() && mPostCommentInputView != null) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = layout.getHeight() - mRootViewPreviousHeight;
                        int inputViewHeightDiff = mPostCommentInputView.getHeight() - mInputViewPreviousHeight;
                        if (mRecyclerView != null) {
                            if (heightDiff != 0) {
                                // Only a shrinking root scrolls; for example a root going from
                                // 1800 to 1100 pixels gives -700 and scrolls the list down by 700,
                                // while a growing root does nothing.
                                if (heightDiff < 0) {
                                    mRecyclerView.scrollBy(0, Math.abs(heightDiff));
                                }
                            } else if (inputViewHeightDiff != 0) {
                                mRecyclerView.scrollBy(0, Math.abs(inputViewHeightDiff));
                            }
                        }

                        // Stores the current heights so the next layout pass compares against
                        // them, not against the first measure.
                        mRootViewPreviousHeight = layout.getHeight();
                        mInputViewPreviousHeight = mPostCommentInputView.getHeight();
                    }
                });
            }
        }
    }

    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.post_detail_toolbar);
        if (toolbar == null) return;

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_black));

        // A post with no talk gets an empty toolbar title.
        NGGTalk talk = mPost.getPostTalkSafety();
        toolbar.setTitle((talk != null) ? talk.getName() : "");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.post_detail_list);
        mAdapter = new PostDetailAdapter(mPost, this);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Pages in newer comments when the last adapter row becomes visible; for example with 25
        // rows, reaching position 24 starts the next load unless one is already running.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int viewLastPosition = mLayoutManager.findLastVisibleItemPosition();
                if (mAdapter.getItemCount() - 1 == viewLastPosition) {
                    if (!mIsPostCommentLoading) {
                        if (mScrollToNewComment != null) {
                            // The user has reached the bottom, so the jump-to-new-comment button
                            // is no longer needed.
                            mScrollToNewComment.setVisibility(View.GONE);
                        }

                        loadNextPostComments();
                    }
                }
            }
        });

        // The tracking helper is tied to this list; onLoadPostCommentSucceed sends all its logs
        // when the list cannot scroll.
        mPostDetailTrackingHelper = PostDetailTrackingHelper.createHelper(mRecyclerView);
        mAdapter.init();
    }

    private void initCommentInputView() {
        mPostCommentInputView = (PostCommentInputView) findViewById(R.id.post_comment_input);
        if (mPostCommentInputView == null) return;

        // Stamp and deleted posts take no comments, so the input is hidden and disabled and the
        // menu is rebuilt.
        if (mPost == null || mPost.isStamp() || mPost.isDeleted()) {
            mPostCommentInputView.setVisibility(View.GONE);
            mPostCommentInputView.setInputView(false);
            invalidateOptionsMenu();
        } else if (mPost.getCommentCount() != null && mPost.getCommentCount() >= ApplicationConst.MAX_POST_COMMENT_SIZE) {
            mPostCommentInputView.setInputView(false);
        }
    }

    private void initScrollToNewCommentView() {
        mScrollToNewComment = findViewById(R.id.scroll_to_new_comment);
        if (mScrollToNewComment != null) {
            mScrollToNewComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mScrollToNewComment != null) {
                        mScrollToNewComment.setVisibility(View.GONE);
                    }

                    if (mPresenter != null) {
                        // Asks for the newest 10 comments with no anchor, and sets the reset flag
                        // so the result replaces the list rather than merging into it.
                        mPresenter.loadLatestPostComment(null, 10);
                        mResetPostComments = true;
                        mIsPostCommentLoading = true;
                    }
                }
            });
        }
    }

    /**
     * Requests the next 30 comments after the last one loaded and returns true only if a request
     * was started; it does nothing when the list has no comment or a load is running.
     */
    private boolean loadNextPostComments() {
        CommentInfo lastComment = mAdapter.getLastPostComment();
        if (lastComment != null && !mIsPostCommentLoading) {
            mPresenter.loadNextPostComment(lastComment.commentId, 30);
            mIsPostCommentLoading = true;
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        // Bus handlers below run only while the screen is resumed, because registration is tied to
        // onResume and onPause.
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post_detail, menu);

        // The talk image item is only set up when the post has a talk with a non-empty thumbnail.
        if (mPost != null && mPost.getTalk() != null && !TextUtils.isEmpty(mPost.getTalk().getThumbnail())) {
            final MenuItem item = menu.findItem(R.id.action_talk_image);
            MenuItemCompat.setActionView(item, R.layout.toolbar_menu_talk_image);
            SimpleDraweeView talkImageView = (SimpleDraweeView) MenuItemCompat.getActionView(item)
                    .findViewById(R.id.toolbar_talk_image_view);

            Bundle bundle = getIntent().getExtras();
            // Intents made from an NGGPost never set this extra, so it defaults to false and the
            // image is hidden.
            boolean showTalkToolbarIcon = bundle.getBoolean(SHOW_TALK_ICON, false);

            if (!showTalkToolbarIcon) {
                talkImageView.setVisibility(View.GONE);
                return true;
            }

            MenuItemCompat.getActionView(item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseTimeLineActivity.launchActivityByPostId(PostDetailActivity.this, mPost.getTalkId(),
                            (int) mPost.getPostId(), "comment");
                }
            });


            if (talkImageView != null) {
                Toolbar toolbar = (Toolbar) findViewById(R.id.post_detail_toolbar);
                if (toolbar != null) {
                    // Right padding keeps the talk image from sitting against the toolbar edge.
                    toolbar.setPadding(0, 0, getResources().getDimensionPixelOffset(R.dimen.dp16), 0);
                }

                String imageUrl = mPost.getTalk().getThumbnail();
                talkImageView.setImageURI(Uri.parse(imageUrl));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_talk_image) {
            // Opens the talk timeline at this post; the post id is cast to int for that call.
            BaseTimeLineActivity.launchActivityByPostId(this, mPost.getTalkId(), (int) mPost.getPostId(), "comment");

        } else if (itemId == R.id.post_detail_share) {
            ShareUtil.showShareDialog(this, mPost);
            if (mPost != null) {
                LogTrackingManager.getManager(this).logTrackingTalkShare(
                        this, mPost.getTalkId(), (int) mPost.getPostId());
            }
        }

        // Always returns the superclass result, so other items still reach the base handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A deleted post keeps the share item visible but disabled.
        if (menu != null && mPost != null && mPost.isDeleted()) {
            menu.findItem(R.id.post_detail_share).setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        if(mStartParentActivity && mPost!= null) {
            // Only when opened by share id; the talk timeline is opened before this screen closes
            // so the user lands in the talk.
            BaseTimeLineActivity.launchActivityByPostId(this, mPost.getTalkId(), (int) mPost.getPostId(), "comment");
        }
        super.onBackPressed();
    }

    @Override
    public void onReTalk() {
        if (mPost == null) return;
        // The dialog calls tapReTalk on this activity when the user picks a talk.
        new ReTalkDialog.Builder(this)
                .from(mPost, mPost.isNews())
                .setListener(this)
                .show();
    }

    @Override
    public void onComment() {
        if (mAdapter != null) {
            mAdapter.scrollToPostCommentSection(mLayoutManager);
        }
        if (mPostCommentInputView != null) {
            mPostCommentInputView.openEditor();
        }
    }

    @Override
    public void onClap() {
        //inc clap count
        mAdapter.setCount(PostDetailAdapter.CLAP_COUNT, ++mClapCount);

        mPresenter.clap();
    }

    @Override
    public void onOthers() {
        if (mPost == null) return;

        ListView listView = new ListView(this);

        // The dialog has one row: report for other users' posts, delete for the owner's own post.
        String[] array = !mPost.isOwnerPost(this) ? new String[]{getString(R.string.report_title)} :
                new String[]{getString(R.string.delete)};

        listView.setAdapter(new ArrayAdapter<>(this, R.layout.item_list_dialog_default, Arrays.asList(array)));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DefaultDialogTheme);
        alertDialogBuilder.setView(listView);
        AlertDialog dialog = alertDialogBuilder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull AdapterView<?> parent, @NonNull View view, int position, long id) {
                // Ownership is checked again instead of using the position, since the single row's
                // meaning depends on it.
                if (!mPost.isOwnerPost(PostDetailActivity.this)) {
                    Context context = parent.getContext();
                    Intent intent = new ReportActivity.IntentBuilder(context)
                            .post(mPost)
                            .build();
                    context.startActivity(intent);
                } else {
                    handlePostDelete();
                }

                dialog.dismiss();
            }
        });


        dialog.show();
    }

    @Override
    public void tapReTalk(@NonNull NGGTalk talk, @NonNull NGGPost post) {
        // Passes the shown post, the chosen talk's id and the post handed back by the dialog.
        mPresenter.retalk(mPost, talk.getTalkId(), post);
    }

    @Override
    public void onLoadPostSucceed(NGGPost post) {
        this.mPost = post;
        // Views are only built now that a fetched post exists; the share id and talk id paths in
        // onCreate end here.
        init();
    }

    @Override
    public void onLoadPostFailed(Throwable e) {
        // A failed fetch closes the screen, and for the share id path mPost is still null so no
        // timeline opens.
        onBackPressed();
    }

    @Override
    public void onLoadClapUsers(List<GoodUsersDto> list) {
        mAdapter.setCount(PostDetailAdapter.CLAP_COUNT, mPost.getGood());
        mAdapter.setClapUsers(list);
    }

    @Override
    public void onLoadReTalkUsers(List<NGGPost> list, Integer maxId) {
        mAdapter.setCount(PostDetailAdapter.RETALK_COUNT, mPost.getRtCount());
        //display more retalkers button if it has more item
        mAdapter.setReTalkPosts(list, maxId != null);
    }

    @Override
    public void onClapSuccess(long clapCount) {
        // Keeps the server's count even when the user row can't be added yet.
        mClapCount = clapCount;
        // Without the current user the clap row can't be built, so the user is loaded now and this
        // result adds no row.
        if (mCurrentUser == null) {
            mPresenter.loadCurrentUser();
            return;
        }
        GoodUsersDto goodUser = new GoodUsersDto();
        goodUser.user = UserUtil.convertUser(mCurrentUser);
        goodUser.count = (int) clapCount;
        //add clap user to top
        mAdapter.setClapUser(goodUser);
        mAdapter.setCount(PostDetailAdapter.CLAP_COUNT, clapCount);

        // Takes the presenter's post first, so the new good count is written onto that copy before
        // it is saved.
        refreshPost();
        mPost.setGood(clapCount);
        mPost.safeUpdate();
    }

    @Override
    public void onReTalkSuccess(NGGPost post) {
        ReTalkToastView toastView
                = (ReTalkToastView) findViewById(R.id.retalk_toast);
        // Shows a toast naming the talk the post was retalked into.
        toastView.setTalk(post.getTalkId(), post.getPostTalk());

        if (mScrollToNewComment != null && mScrollToNewComment.getVisibility() == View.VISIBLE) {
            mScrollToNewComment.setVisibility(View.GONE);
        }

        //add retalk to top
        mAdapter.insertNewestRetalk(post);

        refreshPost();
        // The retalk count is raised locally by one instead of reloading the post.
        mPost.setRtCount(mPost.getRtCount() + 1);
        mAdapter.setCount(PostDetailAdapter.RETALK_COUNT, mPost.getRtCount());
    }

    @Override
    public void onLoadCurrentUser(NGGUser user) {
        mCurrentUser = user;
    }

    @Override
    public void onDeletePostCommentSucceed(CommentInfo commentInfo) {
        if (mAdapter != null) {
            // Error comments don't lower the count; otherwise the count drops by one and never
            // goes below zero, so 1 becomes 0 and null becomes 0.
            if (!commentInfo.isError()) mPost.setCommentCount((mPost.getCommentCount() != null && mPost.getCommentCount() >= 1) ? mPost.getCommentCount() - 1 : 0);
            mAdapter.setCount(PostDetailAdapter.COMMENT_COUNT,
                    (mPost.getCommentCount() != null) ? mPost.getCommentCount() : 0);
            mAdapter.removePostComment(commentInfo);
        }

        dismissProgressDialog();
    }

    @Override
    public void onDeletePostCommentFailed(Throwable e) {
        dismissProgressDialog();
    }

    @Override
    public void onSendPostCommentSucceed(CommentInfo commentInfo) {
        if (mAdapter != null) {
            // A null comment count becomes 1 after a send, otherwise it rises by one.
            mPost.setCommentCount((mPost.getCommentCount() != null) ? mPost.getCommentCount() + 1 : 1);
            mAdapter.setCount(PostDetailAdapter.COMMENT_COUNT,
                    (mPost.getCommentCount() != null) ? mPost.getCommentCount() : 0);

            // Decides where the new comment goes by comparing it with the comment in the last
            // visible row.
            int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
            CommentInfo lastComment = mAdapter.getPostComment(lastVisiblePosition);

            // The last visible row is not a comment: a next-page load is tried first, and only if
            // none could start is the new comment added by itself.
            if (lastComment == null) {
                if (!loadNextPostComments()) {
                    commentInfo.sortType = CommentInfo.SORT_TYPE_DESC;
                    mAdapter.setPostComments(Collections.singletonList(commentInfo), mHasPrevComments);
                }
                shouldShowNewCommentButton(commentInfo);
            } else if (commentInfo.commentId - lastComment.commentId == 1) {
                commentInfo.sortType = CommentInfo.SORT_TYPE_DESC;
                mAdapter.setPostComments(Collections.singletonList(commentInfo), mHasPrevComments);
                scrollToPostCommentSection(true, commentInfo.commentId);
            } else {
                shouldShowNewCommentButton(commentInfo);
            }
        }

        dismissProgressDialog();
    }

    @Override
    public void onSendPostCommentFailed(CommentInfo commentInfo) {
        if (mAdapter != null) {
            // The failed comment is still put in the list as a descending-sort row so it can be
            // resent or deleted.
            commentInfo.sortType = CommentInfo.SORT_TYPE_DESC;
            mAdapter.setCount(PostDetailAdapter.COMMENT_COUNT,
                    (mPost.getCommentCount() != null) ? mPost.getCommentCount() : 0);
            mAdapter.setPostComments(Collections.singletonList(commentInfo), mHasPrevComments);
        }
        dismissProgressDialog();
    }

    @Override
    public void onLoadPostCommentSucceed(List<CommentInfo> infos, Boolean hasPrev) {
        mIsPostCommentLoading = false;
        // A null hasPrev keeps the earlier value.
        if (hasPrev != null) {
            mHasPrevComments = hasPrev;
        }

        if (mAdapter != null) {
            mAdapter.setCount(PostDetailAdapter.COMMENT_COUNT,
                    mPost.getCommentCount() != null ? mPost.getCommentCount() : 0);
            mAdapter.setPostComments(infos, mHasPrevComments);
            if (!mResetPostComments) {
                // Startup scroll waits for at least 4 loaded comments; with 3, for example, 7
                // older ones are requested before the first, and that result triggers the scroll.
                if (mShouldGotoComment && infos != null) {
                    int visibleCommentCount = mAdapter.getValidPostCommentSize();
                    if (visibleCommentCount >= 4) {
                        scrollToPostCommentSectionForStartup();
                    } else {
                        CommentInfo firstComment = mAdapter.getFirstPostComment();
                        if (firstComment != null && mPresenter != null) {
                            mPresenter.loadPreviousPostComment(firstComment.commentId,
                                    10 - visibleCommentCount);
                        }
                    }
                }
            } else {
                //Reset all previous message and scroll to bottom
                mResetPostComments = false;
                // The third argument true makes this call replace the earlier rows; the flag is
                // cleared first so later loads merge normally.
                mAdapter.setPostComments(infos, mHasPrevComments, true);
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        }

        // When all rows fit on screen there is no scrolling, so every tracking log is sent at
        // once.
        if (mPostDetailTrackingHelper != null && !mPostDetailTrackingHelper.isRecyclerViewScrollable()) {
            mPostDetailTrackingHelper.sendAllLogs();
        }
    }

    @Override
    public void onLoadPostPreviousCommentSucceed(List<CommentInfo> infos, Boolean hasPrev) {
        mIsPostCommentLoading = false;

        if (hasPrev != null) {
            mHasPrevComments = hasPrev;
        }

        if (mAdapter != null && mRecyclerView != null) {

            // The first visible comment's position and pixel offset are taken before the older
            // rows are inserted.
            final Pair<Integer, Float> firstVisiblePostCommentOffset
                    = mAdapter.getFirstVisiblePostCommentOffset(mRecyclerView);

            mAdapter.setCount(PostDetailAdapter.COMMENT_COUNT,
                    mPost.getCommentCount() != null ? mPost.getCommentCount() : 0);
            if (!mResetPostComments) {
                int lastLoadCommentCount = mAdapter.setPostComments(infos, mHasPrevComments);
                if (infos != null && firstVisiblePostCommentOffset != null) {
                    //Scroll to previous item offset
                    int firstPosition = firstVisiblePostCommentOffset.first;
                    // The saved position is shifted by the number of rows added; for example
                    // position 5 with 30 added restores position 35 at the same offset, so the
                    // view doesn't jump.
                    if (firstPosition > 0) {
                        mLayoutManager.scrollToPositionWithOffset(firstPosition + lastLoadCommentCount,
                                (int) firstVisiblePostCommentOffset.second.floatValue());
                    }
                }

                // Does nothing unless the startup scroll is still pending, which is the case when
                // too few comments came in the first load.
                scrollToPostCommentSectionForStartup();

            } else {
                //Reset all previous message and scroll to bottom
                mResetPostComments = false;
                mAdapter.setPostComments(infos, mHasPrevComments, true);
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void onLoadPostCommentFailed(Throwable e) {
        // Only clears the in-flight flag, so scrolling or tapping can try the load again.
        mIsPostCommentLoading = false;
    }

    private void scrollToPostCommentSection(boolean animated, final int commentId) {
        if (mAdapter == null) return;

        if (animated) {
            if (mPresenter != null) {
                // The 500 ms delay gives the list time to lay out the new row before scrolling to
                // it.
                mPresenter.timer(500, new CrashlyticsObserver<Object>() {
                    @Override
                    public void onNext(Object object) {
                        super.onNext(object);
                        mAdapter.scrollToPostComment(mLayoutManager, commentId);
                    }
                });
            }
        } else {
            mAdapter.scrollToPostComment(mLayoutManager, commentId);
        }
    }

    /**
     * Runs the startup scroll only once because it clears mShouldGotoComment before scheduling the
     * 200 ms delayed scroll.
     */
    private void scrollToPostCommentSectionForStartup() {
        if (mShouldGotoComment) {
            mShouldGotoComment = false;
            if (mPresenter != null) {
                mPresenter.timer(200, new CrashlyticsObserver<Object>() {
                    @Override
                    public void onNext(Object object) {
                        super.onNext(object);
                        // Integer.MAX_VALUE was set by the latest-comment launcher and means
                        // scroll to the bottom.
                        if (mCommentId == Integer.MAX_VALUE) {
                            mAdapter.scrollToBottom(mLayoutManager);
                        } else {
                            mAdapter.scrollToPostComment(mLayoutManager, mCommentId);
                        }
                    }
                });
            }
        }
    }

    private void shouldShowNewCommentButton(CommentInfo commentInfo) {
        if (commentInfo == null) return;

        if (mScrollToNewComment != null && mLayoutManager != null) {
            int bottomPosition = mLayoutManager.findLastVisibleItemPosition();
            CommentInfo bottomComment = mAdapter.getPostComment(bottomPosition);
            // The button shows unless the bottom visible row is already the new comment, as
            // compared by id.
            if (bottomComment == null || !bottomComment.commentId.equals(commentInfo.commentId)) {
                mScrollToNewComment.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refresh post
     */
    private void refreshPost() {
        if (mPresenter != null) {
            // Keeps the current post when the presenter has none.
            NGGPost post = mPresenter.getPost();
            if (post != null) {
                mPost = post;
            }
        }
    }

    private void handlePostDelete() {
        // show confirm dialog
        AlertUtil.showAlert(this, "", getString(R.string.label_talk_post_delete_alert), getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Posts the delete on the bus, sets RESULT_OK for a caller that started this
                // screen for a result, then closes.
                BusProvider.getInstance().post(new DeletePostEvent(mPost));
                setResult(RESULT_OK);
                finish();
            }
        }, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    @Subscribe
    public void handleReadMoreRetalk(PostDetailMoreRetalkEvent event) {
        if (mPost != null) {
            RetalkListActivity.launchActivity(this, mPost);
            LogTrackingManager.getManager(this).logTrackingClickWithTalkId(
                    this, mPost.getTalkId(), "talk", "talk/rt/list");
        }
    }

    /**
     * Only handle when view is created
     *
     * @param event event post comment previous
     */
    @Subscribe
    public void handlePostCommentReadPrevious(PostCommentReadPreviousEvent event) {
        // Ignored while any comment load runs; otherwise 30 older comments before the first loaded
        // one are requested.
        if (mAdapter != null && mPresenter != null && !mIsPostCommentLoading) {
            CommentInfo firstComment = mAdapter.getFirstPostComment();
            if (firstComment != null) {
                mPresenter.loadPreviousPostComment(firstComment.commentId, 30);
                mIsPostCommentLoading = true;
            }
        }
    }

    @Subscribe
    public void handlePostCommentUserReplay(PostCommentUserReplyEvent event) {
        if (mPostCommentInputView != null) {
            // Sets the reply target before opening the editor so the reply is addressed to that
            // user.
            mPostCommentInputView.setReplyUserInfo(event.userId, event.userName);
            mPostCommentInputView.openEditor();
        }
    }

    @Subscribe
    public void handlePostCommentSending(PostCommentSendingEvent event) {
        // Empty text is not sent; a progress dialog covers the request until the send callbacks
        // dismiss it.
        if (mPresenter != null && !TextUtils.isEmpty(event.text)) {
            showProgressDialog();
            mPresenter.sendPostComment(event.text, event.userId);
        }
    }

    @Subscribe
    public void handlePostCommentDelete(PostCommentDeleteEvent event) {
        if (mPresenter != null && event.commentInfo != null) {
            // The progress dialog is skipped for comments already in error, and
            // onDeletePostCommentSucceed dismisses it either way.
            if (!event.commentInfo.isError()) {
                showProgressDialog();
            }

            mPresenter.removePostComment(event.commentInfo);
        }
    }

    @Subscribe
    public void handlePostCommentResend(PostCommentResendEvent event) {
        if (mPresenter != null && event.commentInfo != null) {
            showProgressDialog();
            mPresenter.resendPostComment(event.commentInfo);
        }
    }

    @Subscribe
    public void handlePostCommentUserBlock(PostCommentUserBlockEvent event) {
        if (mPresenter != null && event.commentInfo != null) {
            showProgressDialog();
            mPresenter.blockPostCommentSender(event.commentInfo);
        }
    }

    @Subscribe
    public void onClickStamp(ClickStampEvent event) {
        // Uses the mIsResumed flag from the base activity as a further check before sending.
        if (mIsResumed) {
            Editable text = SpannableUtil.handleClickEmoticonEvent(event);
            // The stamp is sent at once as a comment to the current reply target, with no progress
            // dialog, and the reply target and editor are then cleared.
            mPresenter.sendPostComment(text, mPostCommentInputView.getCurrentReplyUserInfo());
            mPostCommentInputView.clearUserInfo();
            mPostCommentInputView.closeEditor();
        }
    }
}
