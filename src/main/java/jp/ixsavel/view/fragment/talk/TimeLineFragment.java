/*
 * Shows one talk's posts in a RecyclerView and hosts the post input view, acting as the view for a
 * TimelinePresenter that loads data and reports back through the on...Success/on...Error callbacks
 * below. The talk comes from the arguments or a local lookup by id; when that copy is incomplete,
 * talk info is fetched first and mTalkInfoLoading holds back startLoad until onLoadTalkInfoSuccess
 * starts the timeline load itself. Scroll listeners page older and newer posts, with header and
 * footer loading rows marking where more data exists, and most load requests are skipped while
 * mIsLoadingData is set between onStartLoading and onFinishLoading. Otto bus subscriptions,
 * registered in onCreate and unregistered in onDestroy, carry comment, deletion and drawer-menu
 * events. The draft post is saved on pause and restored once the input view is ready.
 */
package jp.ixsavel.view.fragment.talk;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;
import java.util.Map;

import jp.ixsavel.R;
import jp.ixsavel.adapter.TimeLineAdapter;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.Image;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.exception.ApiError;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.manager.ImageManager;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.model.view.dto.FooterLoadingDto;
import jp.ixsavel.model.view.dto.HeaderLoadingDto;
import jp.ixsavel.model.view.talk.PostSummaryModel;
import jp.ixsavel.presenters.TimelinePresenter;
import jp.ixsavel.presenters.views.ReTalkView;
import jp.ixsavel.presenters.views.TimelineView;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.event.ClickHashTagButtonEvent;
import jp.ixsavel.reset.model.event.ClickReadFirstPostEvent;
import jp.ixsavel.reset.model.event.ClickReadLatestPostEvent;
import jp.ixsavel.reset.model.event.ClickTalkCustomEvent;
import jp.ixsavel.reset.model.event.CommentBadgeEvent;
import jp.ixsavel.reset.model.event.CommentReplyEvent;
import jp.ixsavel.reset.model.event.DeletePostEvent;
import jp.ixsavel.reset.model.event.DeleteThumbFromEditTextEvent;
import jp.ixsavel.reset.model.event.LatestCommentReceiveEvent;
import jp.ixsavel.reset.model.event.TalkCustomTutorialHeaderEvent;
import jp.ixsavel.reset.model.event.TalkInfoChangedEvent;
import jp.ixsavel.reset.model.event.TwitterRegisterStatusEvent;
import jp.ixsavel.reset.provider.database.DatabaseManager;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.EditTextUtil;
import jp.ixsavel.utils.FileUtil;
import jp.ixsavel.utils.FrescoUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.StringUtil;
import jp.ixsavel.utils.TalkUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.VideoCropUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.activity.EditVideoActivity;
import jp.ixsavel.view.activity.ImageGalleryActivity;
import jp.ixsavel.view.activity.PostDetailActivity;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.activity.talk.custom.TalkCustomSettingActivity;
import jp.ixsavel.view.component.ReTalkToastView;
import jp.ixsavel.view.component.TalkOwnerFollowView;
import jp.ixsavel.view.component.TimelineHeaderDecoration;
import jp.ixsavel.view.component.keyboard.InputPostView;
import jp.ixsavel.view.component.keyboard.InputPostViewAction;
import jp.ixsavel.view.fragment.BaseProgressBarFragment;
import jp.ixsavel.view.listener.DrawerController;
import jp.ixsavel.view.listener.TalkMenuLoadListener;
import jp.ixsavel.view.timeline.LoadingViewHolder;
import jp.ixsavel.view.timeline.PostViewHolder;
import jp.ixsavel.view.timeline.ToNextViewHolder;
import jp.ixsavel.view.timeline.custom.TalkCustomTutorialHeader;
import jp.ixsavel.view.timeline.viewpager.VerticalViewPager;

/**
 * The primary class for timeline.
 * It shows a talk history.
 * It can provide a post function.
 */
public class TimeLineFragment extends BaseProgressBarFragment implements InputPostViewAction, ReTalkView,
        TimelineView, PostViewHolder.PostCallbacks, TalkOwnerFollowView.TalkOwnerFollowCallback {

    /**
     * Argument keys read in onCreateView, except COMMENT_ID, which onLoadTimelineSuccess reads to
     * decide whether to open the comments after the first load.
     */
    public static final String COMMENT_ID = "commentId";
    public static final String NEXT_TALK = "nextTalk";
    public static final String START_TALK_WATCH = "start_talk_watch";
    public static final String START_WITH_KEYBOARD = "start_with_keyboard";
    public static final String TALK = "talk";
    public static final String TALK_ID = "talkId";
    public static final String POST_ID = "postId";
    /**
     * Request code whose result onActivityResult reads as the "thumbnailUri" and "videoUri"
     * extras: the thumbnail goes into the editor and both URIs are kept by the presenter for the
     * upload.
     */
    public static final int VIDEO_REQUEST = 101;
    public static final int POST_DELETE_REQUEST = 102;
    /**
     * A RESULT_OK for this request closes the drawer through toggleDrawer(false) and skips all
     * media handling in onActivityResult.
     */
    private static final int REQUEST_TALK_CUSTOM_SETTING = 103;

    /**
     * These codes serve both as activity request codes and as permission request codes; when a
     * permission is missing, the request* methods only ask for it and start no activity in that
     * call.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_IMAGE_GALLERY = 2;
    private static final int REQUEST_VIDEO_GALLERY = 3;
    /**
     * Extensions are compared in lower case, matching the output of getFileExtension and
     * getMimeType; isSupportedImage and isSupportedVideo also accept an empty string.
     */
    private static final String JPEG = "jpeg";
    private static final String JPG = "jpg";
    private static final String PNG = "png";
    private static final String MP4 = "mp4";
    private static final String THREEGP = "3gp";
    /**
     * Bundle key for the absolute path of mPhotoFile, so a camera result that arrives after the
     * fragment is recreated can still find the captured file.
     */
    private static final String PHOTO_FILE_PATH = "photo_file_path";

    /**
     * True from onCreateView until the first onLoadTimelineSuccess. While it is set, onScrolled
     * returns at once, onResume skips its refresh block, startLoad and onLoadTalkInfoSuccess may
     * start a load, and the first result replaces the adapter's posts instead of merging into
     * them.
     */
    private boolean mIsPostTimelineFirstStart = false;

    /**
     * If true, watching starts on resume and the talk UI setting is applied to the status bar.
     */
    private boolean mStartTalkWatch = false;

    /**
     * True once the timeline has been loaded.
     */
    private boolean mTimelineLoaded = false;

    /**
     * Set to true when an unread comment arrives,
     * set to false when a comment button is tapped.
     */
    private boolean mHasNewComment = false;

    /**
     * true when the talk owner menu is shown.
     */
    private boolean mShowOwnerHeader = false;

    /**
     * true while talk info is loading.
     */
    private boolean mTalkInfoLoading = false;

    /**
     * True if the input post view is be opened when this fragment is started.
     */
    private boolean mStartWithKeyboard = false;

    private SimpleDraweeView mBackgroundImageView;
    private View mBackgroundMaskView;
    private View mCoordinatorLayout;
    private View mParentView;
    private RecyclerView mRecyclerView;
    private View mScrollToNewPostView;
    private Toolbar mToolbar;
    private InputPostView mInputPostView;
    /**
     * Holds posts together with non-post rows such as header and footer loading rows and the
     * to-next row; the code treats a null from getPost(index) as a non-post row.
     */
    private TimeLineAdapter mAdapter;
    private SimpleDraweeView mCommentMaskView;
    private TalkOwnerFollowView mTalkOwnerFollowView;
    private TalkCustomTutorialHeader mTalkCustomTutorialHeader;
    private View mTalkMenuArrow;
    private View mTalkMenuBackgroundView;
    private AppBarLayout mAppBarLayout;
    /**
     * Replaced several times by the presenter's local lookup; each replacement is followed by
     * mAdapter.setTalk so the adapter sees the same talk object.
     */
    private NGGTalk mTalk;
    /**
     * Handed to the adapter, whose to-next row calls viewPagerOnPaging when tapped.
     */
    private NGGTalk mNextTalk;
    private TalkUiSetting mTalkUiSetting;
    /**
     * Cached copy of the adapter's last post, re-read before each use in the scroll and paging
     * code; onFooterPagingSuccess falls back to it when a page comes back empty.
     */
    private NGGPost mLastPost;
    private View mNotificationSettingView;
    /** The talk's follow flag as this screen last saw it: mTalk is the cached object a follow answer updates in place. */
    private Boolean mTalkFollow;
    private TimelinePresenter mTimelinePresenter;
    private TimelineHeaderDecoration mDecoration;
    /**
     * Post to position the list on after the next timeline load; zero or less means scroll to the
     * bottom. onLoadTimelineSuccess resets it to 0 once used.
     */
    private int mLoadPostId;

    /**
     * Starts empty; if the arguments hold no TALK_ID and no talk, Bundle.getString gives null, and
     * getLastUnreadPostId then returns Integer.MAX_VALUE.
     */
    private String mTalkId = "";
    /**
     * Set by tapTwitterButton when the user is logged in with Twitter, consumed by the next
     * tapSendButton and cleared right after it; a stamp post never uses it.
     */
    private boolean mTwitterShare = false;
    private View mTalkImageDisplayView;
    /**
     * Set by onStartLoading and cleared by onFinishLoading and onPause; the paging and load paths
     * check it before asking the presenter for more posts.
     */
    private boolean mIsLoadingData;
    /**
     * True while the app bar offset is 0; chooses whether checkToNextViewPosition adds the toolbar
     * height.
     */
    private boolean mExpanded = true;
    /**
     * Until this becomes true, checkToNextViewPosition keeps the to-next row INVISIBLE. The app
     * bar listener sets it once that row is found or the bar moves, and nothing here resets it.
     */
    private boolean mHasSetToNextView = false;
    /**
     * Target file of a camera capture, assigned in requestCamera and persisted by
     * onSaveInstanceState.
     */
    private File mPhotoFile;
    /**
     * Tracking referrer from the host activity, passed to the follow analytics in onFollow.
     */
    private String mReferrer;
    /**
     * Comment being quoted by the next post. Set by onReplyComment, passed to the presenter in
     * tapSendButton, and cleared by onPostSuccess or onPostError for comment posts and by the
     * reply close button.
     */
    private CommentInfo mQuoteComment;
    /**
     * Latest comment id received.
     */
    private int mLatestCommentId;
    /**
     * Last state seen by onScrollStateChanged; both touch handlers act on ACTION_UP only when this
     * is idle, so the end of a drag or fling is not treated as a tap.
     */
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;

    /**
     * The instance carries no arguments; onCreateView reads TALK, TALK_ID and the other keys only
     * when arguments have been attached.
     */
    public static TimeLineFragment newInstance() {
        return new TimeLineFragment();
    }

    // Start lifeCircle.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering here and unregistering in onDestroy keeps the @Subscribe handlers receiving
        // bus events across view destruction and recreation.
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Restores the camera target saved in onSaveInstanceState, so onActivityResult can still
        // insert the capture after recreation.
        if (savedInstanceState != null) {
            String str = savedInstanceState.getString(PHOTO_FILE_PATH);
            if (str != null) {
                mPhotoFile = new File(str);
            }
        }
        // When TALK_ID is absent but a talk is passed, the id falls back to the talk's own id.
        if (getArguments() != null) {
            mTalk = getArguments().getParcelable(TALK);
            mTalkId = getArguments().getString(TALK_ID);
            mLoadPostId = getArguments().getInt(POST_ID);
            mNextTalk = getArguments().getParcelable(NEXT_TALK);
            if (mTalkId == null && mTalk != null) {
                mTalkId = mTalk.getTalkId();
            }

            mStartTalkWatch = getArguments().getBoolean(START_TALK_WATCH, false);
            mStartWithKeyboard = getArguments().getBoolean(START_WITH_KEYBOARD, false);
        }
        // Marks the first start; onResume skips its refresh block and onScrolled ignores scrolling
        // until onLoadTimelineSuccess clears this flag.
        mIsPostTimelineFirstStart = true;
        // The host is cast to BaseTimeLineActivity here and in many handlers below.
        mReferrer = ((BaseTimeLineActivity) getActivity()).getTrackingReferrer();

        mParentView = inflater.inflate(R.layout.fragment_talk, container, false);

        mCoordinatorLayout = mParentView.findViewById(R.id.coordinator_layout);
        mTalkOwnerFollowView = (TalkOwnerFollowView) mParentView.findViewById(R.id.timeline_talk_owner_follow_menu);
        mTalkCustomTutorialHeader = (TalkCustomTutorialHeader) mParentView.findViewById(R.id.talk_custom_tutorial_header);
        mTalkMenuArrow = mParentView.findViewById(R.id.talk_menu_arrow);
        mBackgroundImageView = (SimpleDraweeView) mParentView.findViewById(R.id.background_image);
        mBackgroundMaskView = mParentView.findViewById(R.id.background_mask_view);
        mTalkMenuBackgroundView = mParentView.findViewById(R.id.talk_menu_background_view);
        mTalkImageDisplayView = mParentView.findViewById(R.id.talk_image_displaying_message);

        // The presenter is built with the talk from the arguments, which may be null or partial;
        // setPresenter hands it to the base fragment.
        mTimelinePresenter = new TimelinePresenter(getContext(), mTalk, this);
        setPresenter(mTimelinePresenter);
        mScrollToNewPostView = mParentView.findViewById(R.id.timeline_scroll_to_new_post);

        // initRecyclerView creates mAdapter, which initTalkStatus, setupKeyboard and the talk
        // lookups below rely on.
        initToolbar();
        initRecyclerView();
        initNotificationSettingView();
        initAppBarLayout();

        mInputPostView = (InputPostView) mParentView.findViewById(R.id.input_post_view);
        mInputPostView.setContentView(mRecyclerView);
        mInputPostView.setOnKeyboardStateListener(new InputPostView.InputPostViewListener() {
            // Starts at 0, so the first layout callback with a height above 1 scrolls the list by
            // the whole input area height.
            private int mPreviousHeight;

            @Override
            public void onKeyboardStateChanged(boolean isShow) {
                // The drawer is locked closed while the keyboard is shown and unlocked when it
                // hides, so it cannot be swiped open while typing.
                if (getActivity() == null) return;

                ((BaseTimeLineActivity) getActivity()).changeLockMode(isShow ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onGlobalLayoutChanged(int height) {
                // Keeps the bottom of the list in view when the input area changes height; a
                // change of 1 pixel or less is ignored. On growth, when the last child is the
                // to-next row, the gap from that row's top to the list bottom is subtracted.
                // Example: height 0 to 300, list height 1000, to-next row at y 800, scroll 300 -
                // 200 = 100. Any other case scrolls by the plain difference, negative when the
                // area shrinks.
                if (mRecyclerView != null && Math.abs(height - mPreviousHeight) > 1
                        && mRecyclerView.getChildCount() > 1) {
                    View view = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1);

                    if (view != null) {
                        int position = mRecyclerView.getChildAdapterPosition(view);
                        if (height > mPreviousHeight && position >= 0 &&
                                mAdapter.isNextView(position)) {
                            mRecyclerView.scrollBy(0, height - mPreviousHeight - (int) (mRecyclerView.getHeight() - view.getY()));
                        } else {
                            mRecyclerView.scrollBy(0, height - mPreviousHeight);
                        }
                    }


                }
                // Updated on every callback, including ignored ones, so each scroll uses only the
                // change since the last layout.
                mPreviousHeight = height;

            }
        });

        // With no talk code, the talk is looked up locally by id. If it is still missing its code
        // or owner, or its last post id is below 1, talk info is requested and mTalkInfoLoading
        // holds back startLoad. Otherwise, with no post requested and unread posts present, the
        // load starts at the last read post. Example: last read 40, last post 52 gives mLoadPostId
        // 40.
        if (mTalk == null || TextUtils.isEmpty(mTalk.getTalkCode())) {
            mTalk = mTimelinePresenter.getTalk(mTalkId);

            if (mTalk == null || TextUtils.isEmpty(mTalk.getTalkCode())
                    || mTalk.getTalkOwner() == null || mTalk.getLastPostId() == null
                    || mTalk.getLastPostId() < 1) {
                mTalkInfoLoading = true;
                mTimelinePresenter.loadTalkInfo(mTalkId);
            } else if (mLoadPostId <= 0 && mTalk.getLastPostId() != null &&
                    mTalk.getLastReadPostId() != null && mTalk.getLastReadPostId() < mTalk.getLastPostId()) {
                mLoadPostId = mTalk.getLastReadPostId().intValue();
            }
        } else {
            // A talk that arrives complete seeds mLatestCommentId, which the comment button and
            // openDrawer pass on as the read marker.
            if (mTalk.getLastCommentId() != null) {
                mLatestCommentId = mTalk.getLastCommentId().intValue();
            }
        }

        // The UI setting is applied only once a talk code is known. On Android 5 and above, a talk
        // about to be watched with no custom setting gets the default talk toolbar color on the
        // status bar.
        if (mTalk != null && !TextUtils.isEmpty(mTalk.getTalkCode())) {
            mTalkUiSetting = mTalk.getTalkUiSetting();
            setTalkUiSetting(mStartTalkWatch);
            if (mStartTalkWatch && mTalkUiSetting == null && CommonUtils.isAndroid5Above()) {
                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.talk_toolbar));
            }
        }

        // Tapping the full-screen background image, revealed by onClickPostView, fades the
        // timeline back in.
        mBackgroundImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBackgroundImage();
            }
        });
        return mParentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observers use mTalk's id when a talk is known and the argument id otherwise,
        // matching the choice in onPause and timelineStart.
        mTimelinePresenter.startNoticeObservable(mTalk == null ? mTalkId : mTalk.getTalkId());
        // One-shot: watching and the first load start on the first resume only, then the flag is
        // cleared.
        if (mStartTalkWatch) {
            timelineStart();
            startLoad();
            mStartTalkWatch = false;
        }
        mTimelinePresenter.startTalkNoticeObservable(mTalk == null ? mTalkId : mTalk.getTalkId());
        // Starts post summary polling; updatePostSummary sends the ids of the rows now visible.
        mTimelinePresenter.startPostSummaryPolling();

        updatePostSummary();
        // On later resumes the talk is reloaded locally, newer posts are fetched if the list is at
        // the bottom, input visibility is checked again without restoring the draft, a timeline
        // that never loaded is loaded, and the UI setting is requested again.
        if (!mIsPostTimelineFirstStart) {
            refreshCurrentTalk();
            forceLoadLatestPost();
            setupKeyboard(mTalk, false);
            if (!mTimelineLoaded) {
                timelineStart();
                startLoad();
            }
            getTalkUiSetting();
        }
        // Only talks that are started and accept posts ask for a message; it arrives in
        // onPostMessage.
        if (mTalk != null && mTalk.isStarted() && mTalk.canSendPost()) {
            mTimelinePresenter.setMessage();
        }

        // The app bar elevation is 0 while the tutorial header or owner follow view is visible;
        // otherwise it goes back to 4dp unless the talk drawer is open.
        if (CommonUtils.isAndroid5Above() && (mTalkCustomTutorialHeader.getVisibility() == View.VISIBLE
                || mTalkOwnerFollowView.getVisibility() == View.VISIBLE)) {
            mAppBarLayout.setElevation(0);
            mTalkCustomTutorialHeader.refresh();
        } else if (CommonUtils.isAndroid5Above() && !((BaseTimeLineActivity) getActivity()).isTalkDrawerOpen()) {
            mAppBarLayout.setElevation(getResources().getDimensionPixelOffset(R.dimen.dp4));
        }
    }

    /**
     * Initializes the talk status and loads the timeline if it has not been loaded yet.
     */
    public void startLoad() {
        // Does nothing while talk info is loading, since onLoadTalkInfoSuccess starts the load
        // itself. The timeline is loaded only on first start, with no load running, and for a talk
        // whose last post id is at least 1.
        if (mTalk != null && !mTalkInfoLoading) {

            initTalkStatus(mTalk);

            if (!mIsLoadingData && mIsPostTimelineFirstStart && mTalk.getLastPostId() != null && mTalk.getLastPostId() >= 1) {
                loadTimeline();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is saved; onCreateView rebuilds the File from it.
        if (mPhotoFile != null)
            outState.putString(PHOTO_FILE_PATH, mPhotoFile.getAbsolutePath());
    }

    @Override
    public void onPause() {
        // Expands a collapsed app bar before leaving, without animation.
        showToolbar(false);
        super.onPause();

        if (mInputPostView != null) {
            // The editor is closed first, then the draft is saved; saveDraftPost writes only while
            // the input view is visible.
            mInputPostView.closeEditor();
            saveDraftPost();
        }

        // updateLastReadPostId stores the last seen post id plus one, so the server gets one less.
        // Example: last visible post 57, stored 58, sent 57.
        if (mTalk != null) {
            refreshCurrentTalk();
            if (mTimelinePresenter != null && mTalk.getLastReadPostId() != null && mTalk.getLastReadPostId() > 0) {
                int readPostId = mTalk.getLastReadPostId().intValue();
                mTimelinePresenter.sendLastReadPostId(mTalk.getTalkId(), readPostId - 1);
            }

            mTalk.safeUpdate();
        }

        // Ends the watch that timelineStart started with the same id choice.
        mTimelinePresenter.endWatch(mTalk == null ? mTalkId : mTalk.getTalkId());

        // Cleared so the loading guards start open on the next resume even if onFinishLoading
        // never arrived.
        mIsLoadingData = false;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets RecyclerView recycle its rows while the fragment instance and
        // mAdapter live on.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mInputPostView != null) {
            mInputPostView.onDestroy();
        }

        // Unregistration pairs with onCreate; on Android 5 and above the Fresco memory cache and
        // the database cache are also cleared.
        BusProvider.getInstance().unregister(this);
        if (CommonUtils.isAndroid5Above()) {
            FrescoUtil.removeAllMemoryCached();
            new DatabaseManager(IxsavelApplication.gAppContext).cacheClear();
        }
        super.onDestroy();
    }
    // End Common Lifecircle

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery result with this result code goes straight to the camera instead of inserting
        // anything.
        if (resultCode == 1984 && requestCode == REQUEST_IMAGE_GALLERY) {
            requestCamera();
            return;
        }

        // A confirmed custom-setting result closes the drawer without selecting comments.
        if (requestCode == REQUEST_TALK_CUSTOM_SETTING && resultCode == Activity.RESULT_OK) {
            toggleDrawer(false);
            return;
        }

        // A cancelled result, or one with neither data nor a camera file, reopens the editor on
        // the media palette.
        if (resultCode != Activity.RESULT_OK || (data == null && mPhotoFile == null)) {
            mInputPostView.openEditorWithMediaPallet();
            return;
        }

        // A camera result is read from mPhotoFile, the file named as EXTRA_OUTPUT in
        // requestCamera, not from the intent.
        if (requestCode == REQUEST_CAMERA && mPhotoFile != null) {
            insertImageToEditorFromUri(mInputPostView, Uri.fromFile(mPhotoFile), null);
            mTimelinePresenter.showKeyboardWithDelay(200);
            return;
        }

        // Past this point every branch reads the intent, so a result with no data just brings the
        // keyboard back.
        if (data == null) {
            mTimelinePresenter.showKeyboardWithDelay(200);
            return;
        }

        // Drops any earlier attachment held by the presenter before a new one is inserted.
        mTimelinePresenter.postDataClear();
        String filePath;
        String extension;
        Uri videoUri;
        switch (requestCode) {
            // Video results wait 1000 ms before showing the keyboard, against 200 ms for images.
            case VIDEO_REQUEST:
                videoUri = data.getParcelableExtra("thumbnailUri");
                Uri fileUri = data.getParcelableExtra("videoUri");
                insertImageToEditorFromUri(mInputPostView, videoUri, fileUri);
                mTimelinePresenter.showKeyboardWithDelay(1000);
                mTimelinePresenter.setVideoUris(videoUri, fileUri);
                break;
            case REQUEST_IMAGE_GALLERY:
                // The gallery returns an absolute file path in this extra; an empty path is
                // reported as a load failure.
                filePath = data.getStringExtra("jp.ixsavel.ImageGalleryActivity.original");
                if (TextUtils.isEmpty(filePath)) {
                    Toast.makeText(getContext(), R.string.loading_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: "/sd/IMG_1.JPG" gives "jpg". A path with no dot yields the whole
                // lower-cased path, which fails the check.
                extension = getFileExtension(filePath);
                if (isSupportedImage(extension)) {
                    insertImageToEditorFromUri(mInputPostView, Uri.fromFile(new File(filePath)), null);
                    mTimelinePresenter.showKeyboardWithDelay(200);
                } else {
                    Toast.makeText(getContext(), R.string.non_supported_format, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_VIDEO_GALLERY:
                filePath = data.getStringExtra("jp.ixsavel.ImageGalleryActivity.original");
                if (TextUtils.isEmpty(filePath)) {
                    Toast.makeText(getContext(), R.string.loading_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                videoUri = Uri.fromFile(new File(filePath));
                // The gallery path is resolved through the content resolver's DATA column. A null
                // result keeps the path returned by the gallery.
                String resolvedPath = getFilePath(videoUri);
                if (resolvedPath != null) {
                    filePath = resolvedPath;
                }
                // The duration check runs on the presenter and ends in onLoadDuration or
                // onLoadDurationError, which dismiss the progress dialog shown here.
                extension = getFileExtension(filePath != null ? filePath.toLowerCase() : "");
                if (isSupportedVideo(extension)) {
                    showProgressDialog();
                    mTimelinePresenter.getVideoDuration(videoUri);
                } else {
                    Toast.makeText(getContext(), R.string.non_supported_format, Toast.LENGTH_SHORT).show();
                }
                break;
            // Any other request maps the result URI's MIME type to an extension; an unknown type
            // gives "", which isSupportedImage accepts.
            default:
                String type = getMimeType(data.getData());
                if (isSupportedImage(type)) {
                    insertImageToEditorFromUri(mInputPostView, data.getData(), null);
                    mTimelinePresenter.showKeyboardWithDelay(200);
                } else {
                    Toast.makeText(getContext(), R.string.non_supported_format, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void onBackPressed() {
        // Records the last read post before the screen is left.
        updateLastReadPostId();
    }

    private void initAppBarLayout() {
        mAppBarLayout = (AppBarLayout) mParentView.findViewById(R.id.app_bar_layout);
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Offset callbacks are ignored unless the fragment is attached, resumed and not
                // being removed.
                if (isDetached() || !isAdded() || !isResumed() || isRemoving()) {
                    return;
                }
                // The offset is 0 when fully expanded and negative while collapsing, so toolbar
                // height plus offset is the part of the bar still shown. Example: toolbar 168 px,
                // offset -40, check with 128.
                mExpanded = verticalOffset == 0;

                if (checkToNextViewPosition(getResources().getDimensionPixelSize(R.dimen.toolbar_height) + verticalOffset)
                        || verticalOffset != 0) {
                    mHasSetToNextView = true;
                }
            }
        });
    }

    private void initToolbar() {
        mToolbar = (Toolbar) mParentView.findViewById(R.id.talk_toolbar);
        mCommentMaskView = (SimpleDraweeView) mToolbar.findViewById(R.id.comment_mark_image_view);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The comment button opens comments in the activity, toggles the drawer, marks comments
        // read up to mLatestCommentId, clears the badge, and broadcasts CommentBadgeEvent with the
        // talk color so other views update.
        ImageView commentButton = (ImageView) mToolbar.findViewById(R.id.comment_button);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseTimeLineActivity) getActivity()).openComment();
                toggleDrawer();
                mInputPostView.closeEditor();
                mTimelinePresenter.setCommentReadMarker(mLatestCommentId, mTalk);
                mCommentMaskView.setVisibility(View.INVISIBLE);
                mHasNewComment = false;
                BusProvider.getInstance().post(new CommentBadgeEvent(mHasNewComment, mTalkUiSetting != null ? mTalkUiSetting.color : null));
                AnswersLogManager.getInstance().sendTalkRoomButtonCount("Talk", "Comment");
            }
        });
    }

    /**
     * The banner button turns on notifications for the current talk when one is known, and hides
     * the banner in every case.
     */
    private void initNotificationSettingView() {
        mNotificationSettingView = mParentView.findViewById(R.id.notification_setting);
        if (mNotificationSettingView != null) {
            View turnOnPushNotificationButton = mNotificationSettingView.findViewById(R.id.notification_setting_button);
            if (turnOnPushNotificationButton != null) {
                turnOnPushNotificationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTimelinePresenter != null && mTalk != null && !TextUtils.isEmpty(mTalk.getTalkId())) {
                            mTimelinePresenter.turnOnNotification(mTalk.getTalkId());
                        }
                        mNotificationSettingView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private void initRecyclerView() {

        // The adapter takes the next talk and this fragment as its callbacks; the to-next row's
        // click is routed to viewPagerOnPaging.
        mAdapter = new TimeLineAdapter(mNextTalk, this, this, mTalk);
        mAdapter.setOnNextClickListener(new TimeLineAdapter.OnNextClickListener() {
            @Override
            public void onClick() {
                viewPagerOnPaging();
            }
        });

        mRecyclerView = (RecyclerView) mParentView.findViewById(R.id.post_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        // Rows are drawn from the activity's shared RecycledViewPool.
        mRecyclerView.setRecycledViewPool(((BaseTimeLineActivity) getActivity()).getRecycledViewPool());

        // The decoration is built from the adapter and handed back to it; setAlpha later changes
        // its top header alpha through the adapter.
        mDecoration = TimelineHeaderDecoration.createTimelineHeaderDecoration(mAdapter);
        mAdapter.setTimelineDecoration(mDecoration);
        mRecyclerView.addItemDecoration(mDecoration);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Ignored until the first load finishes, so the initial scrollToPost or
                // scrollToBottom does not start paging.
                if (mIsPostTimelineFirstStart) {
                    return;
                }
                if (recyclerView.getAdapter() == null) {
                    return;
                }
                // Counts every row, loading rows and the to-next row included.
                int lastIndex = recyclerView.getAdapter().getItemCount() - 1;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                checkToNextViewPosition();

                // The new-post button is hidden once the last row falls within the first visible
                // position plus the visible child count.
                if (lastIndex <= (layoutManager.findFirstVisibleItemPosition() + recyclerView.getChildCount()) &&
                        mScrollToNewPostView.getVisibility() == View.VISIBLE) {
                    mScrollToNewPostView.setVisibility(View.GONE);
                }
                int topIndex;

                // Scrolling toward the top, with dy 0 included, loads older posts before the first
                // one when the top row is reached by a real upward scroll, or when the top row is
                // a header loading row.
                if (dy <= 0) {
                    topIndex = layoutManager.findFirstVisibleItemPosition();
                    NGGPost firstPost = mAdapter.getFirstPost();
                    if (firstPost == null) return;

                    if ((dy < 0) && (lastIndex >= 0) && (topIndex == 0)) {
                        if (!mIsLoadingData) {
                            mTimelinePresenter.loadPreviousPost(mTalk.getTalkId(), mTalk.getTalkCode(), (int) firstPost.getPostId());
                        }
                    } else if ((dy <= 0) && (topIndex >= 0) && (lastIndex >= 0) &&
                            (topIndex < mRecyclerView.getChildCount()) && !mIsLoadingData && (getViewHolder(topIndex) instanceof LoadingViewHolder)) {
                            mTimelinePresenter.loadPreviousPost(mTalk.getTalkId(), mTalk.getTalkCode(), (int) firstPost.getPostId());
                    }
                } else {
                    // Scrolling toward the bottom checks the last completely visible row against
                    // the last three. Example: last index 40, row 37 visible, 37 >= 37 triggers.
                    // If the adapter's last post is older than the talk's last post id a footer
                    // page loads; otherwise members reload failed or sending posts.
                    int lastIndexInCurrentView = layoutManager.findLastCompletelyVisibleItemPosition();
                    mLastPost = mAdapter.getLastPost();
                    if (mLastPost != null) {
                        if ((lastIndexInCurrentView >= (lastIndex - 3)) && !mIsLoadingData) {
                            if (mLastPost.getPostId() < mTalk.getLastPostId()) {
                                mTimelinePresenter.footerPaging(mTalk.getTalkId(), mLastPost);
                            } else if (mTalk.isMember()) {
                                mTimelinePresenter.loadErrorOrSendingPost(mTalk.getTalkId());
                            }
                        }
                    }
                    // The read marker only advances while scrolling down.
                    updateLastReadPostId();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Stored first so the touch handlers see the new state.
                mScrollState = newState;
                super.onScrollStateChanged(recyclerView, newState);

                // The presenter animates the top header from its current alpha and reports each
                // value through setAlpha; 1 is used when there is no decoration.
                mTimelinePresenter.animateTopHeader(newState,
                        mDecoration != null ? Math.abs(mDecoration.getCurrentTopHeaderAlpha()) : 1f);

                // While dragging or settling, the adapter gets -1 and the paging checks below wait
                // until scrolling stops.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    mAdapter.setTopHeaderAlpha(-1f);
                    return;
                }

                if (recyclerView.getAdapter() == null) {
                    return;
                }
                int lastIndex = recyclerView.getAdapter().getItemCount() - 1;
                if (lastIndex < 0) return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int topIndex = layoutManager.findFirstVisibleItemPosition();
                // getViewHolder gives null for positions that are not laid out, so an off-screen
                // top row never counts as loading.
                boolean isTopLoading = getViewHolder(topIndex) instanceof LoadingViewHolder;

                // A header loading row at the top loads older posts once scrolling stops.
                if ((topIndex >= 0) && (topIndex < mRecyclerView.getChildCount()) && !mIsLoadingData) {
                    NGGPost firstPost = mAdapter.getFirstPost();
                    if (isTopLoading && firstPost != null) {
                        mTimelinePresenter.loadPreviousPost(mTalk.getTalkId(), mTalk.getTalkCode(), (int) firstPost.getPostId());
                    }
                }

                // Runs when the second-to-last row is the last one visible. A footer page loads
                // when the top row, or the row above it, is a loading row; otherwise members
                // reload failed or sending posts. With topIndex 0 and no loading row, nothing
                // loads.
                int lastIndexInCurrentView = layoutManager.findLastVisibleItemPosition();
                mLastPost = mAdapter.getLastPost();
                if (lastIndexInCurrentView == lastIndex - 1 && !mIsLoadingData) {
                    if (isTopLoading) {
                        mTimelinePresenter.footerPaging(mTalk.getTalkId(), mLastPost);
                    } else if (topIndex > 0) {
                        if (getViewHolder(topIndex - 1) instanceof LoadingViewHolder) {
                            mTimelinePresenter.footerPaging(mTalk.getTalkId(), mLastPost);
                        } else if (mTalk.isMember()) {
                            mTimelinePresenter.loadErrorOrSendingPost(mTalk.getTalkId());
                        }
                    }
                }
            }
        });

        // An idle ACTION_UP on the list closes the editor and unlocks the drawer; returning false
        // leaves the event to the list and its rows.
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (mScrollState == RecyclerView.SCROLL_STATE_IDLE &&
                        e.getAction() == MotionEvent.ACTION_UP &&
                        mInputPostView != null &&
                        mInputPostView.getVisibility() == View.VISIBLE) {
                    mInputPostView.closeEditor();
                    ((BaseTimeLineActivity) getActivity()).changeLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // Gets the event only when no row consumed it, so a tap on empty list space toggles the
        // background image and consumes the ACTION_UP.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mScrollState == RecyclerView.SCROLL_STATE_IDLE
                        && event.getAction() == MotionEvent.ACTION_UP) {
                    onClickPostView();
                    return true;
                }
                return false;
            }

        });
    }

    // call back for update timelineHeaderDecoration alpha.
    @Override
    public void setAlpha(float alpha) {
        // Negative alpha is clamped to 0 before it reaches the adapter, and invalidate redraws the
        // decoration with it.
        if (mAdapter == null || mRecyclerView == null) {
            return;
        }
        mAdapter.setTopHeaderAlpha(alpha < 0 ? 0 : alpha);
        mRecyclerView.invalidate();
    }

    @Override
    public void onLoadDurationError(boolean isVideoLengthLimit) {
        // Dismisses the progress dialog shown in onActivityResult; the flag chooses between the
        // length-limit and the generic load-failure message.
        dismissProgressDialog();
        Toast
                .makeText(getContext(), isVideoLengthLimit ? getString(R.string.video_length_problem)
                        : getString(R.string.video_loading_failed), Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void onLoadDuration(Uri uri, int videoDuration) {
        // The checked video and its duration go to EditVideoActivity.
        dismissProgressDialog();
        EditVideoActivity.launchActivity(getActivity(), uri, videoDuration);
    }

    private void viewPagerOnPaging() {
        // Paging needs an activity implementing VerticalViewPager.Callback; otherwise a
        // ClassCastException is logged, not thrown.
        if (getActivity() instanceof VerticalViewPager.Callback) {
            if (mInputPostView != null) {
                mInputPostView.closeEditor();
            }
            ((VerticalViewPager.Callback) getActivity()).onPaging();
            AnswersLogManager.getInstance().sendTalkRoomVerticalPaging();
        } else {
            LogUtil.me(new ClassCastException("Activity does not implement VerticalViewPager.Callback."));
        }
    }

    @Nullable
    private RecyclerView.ViewHolder getViewHolder(int index) {
        // Null for negative positions and, by RecyclerView's contract, for positions with no
        // laid-out view.
        if (index < 0) return null;
        return mRecyclerView == null ? null : mRecyclerView.findViewHolderForAdapterPosition(index);
    }


    /**
     * Checks whether the last completely visible item is the to-next view and, if so, adjusts its position.
     */
    public boolean checkToNextViewPosition() {
        // The toolbar height is added only while the app bar is expanded.
        int offset = mExpanded ? getResources().getDimensionPixelSize(R.dimen.toolbar_height) : 0;
        return checkToNextViewPosition(offset);
    }

    /**
     * @param offset header offset used to place the to-next view.
     */
    public boolean checkToNextViewPosition(int offset) {
        // Positions the to-next row when it is the last completely visible row. Target y is screen
        // height minus row height, input height, offset less 1dp, and status bar. Example: 1920 -
        // (300 + 150 + 165 + 72) = 1233. A row above the target moves down to it; a row more than
        // 100 px below the previous child's bottom moves up to it. Returns true whenever the row
        // was found.
        if (mRecyclerView == null) {
            return false;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
        RecyclerView.ViewHolder vh = getViewHolder(lastItem);
        if (vh instanceof ToNextViewHolder) {
            offset -= getResources().getDimensionPixelSize(R.dimen.dp1);
            int screenHeight = ViewUtil.getScreenHeight();
            int statusBarHeight = ViewUtil.getStatusBarHeight(getContext());
            int position = screenHeight
                    - (vh.itemView.getHeight() + mInputPostView.getHeight() + offset + statusBarHeight);

            if (!mHasSetToNextView) {
                vh.itemView.setVisibility(View.INVISIBLE);
            } else {
                vh.itemView.setVisibility(View.VISIBLE);
            }

            float itemViewYPosition = vh.itemView.getY();
            if (itemViewYPosition < position) {
                vh.itemView.setY(position);
            } else if (mRecyclerView.getChildCount() > 2) {
                View view = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 2);

                if (view != null) {
                    float y = view.getHeight() + view.getY();
                    float offsetY = 100;
                    if (vh.itemView.getY() - y > offsetY) {
                        vh.itemView.setY(position);
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Also marks comments read up to mLatestCommentId; only with the comment tab selected does it
     * hide the badge dot and log the view.
     */
    public void openDrawer(boolean commentSelected) {
        if (mInputPostView != null)
            mInputPostView.closeEditor();

        mTimelinePresenter.setCommentReadMarker(mLatestCommentId, mTalk);
        if (commentSelected) {
            mCommentMaskView.setVisibility(View.INVISIBLE);

            LogTrackingManager.getManager(getContext()).logTrackingView(getContext(),
                    "talk", "talk/comment");
        }
    }

    /**
     * Fades the timeline parts together while the menu background fades the other way. Example:
     * alpha 0.3 gives the menu background 0.7. The status bar follows the talk color at the same
     * alpha.
     */
    public void setTimelineAlpha(float alpha) {
        mRecyclerView.setAlpha(alpha);
        mToolbar.setAlpha(alpha);

        if (CommonUtils.isAndroid5Above()) {
            // Elevation is left alone while the tutorial header or owner follow view is shown.
            if (mTalkCustomTutorialHeader.getVisibility() == View.VISIBLE || mTalkOwnerFollowView.getVisibility() == View.VISIBLE) {
                // nothing to do.
            } else {
                mAppBarLayout.setElevation(alpha == 1.0f ? getResources().getDimensionPixelOffset(R.dimen.dp4) : 0);
            }
        }

        mTalkOwnerFollowView.setAlpha(alpha);
        mTalkCustomTutorialHeader.setAlpha(alpha);
        mInputPostView.setAlpha(alpha);
        mScrollToNewPostView.setAlpha(alpha);

        if (CommonUtils.isAndroid5Above() && mTalkUiSetting != null && mTalkUiSetting.color != null) {
            getActivity().getWindow().setStatusBarColor(mTalkUiSetting.color.rgba.getColor(alpha));
        }

        mTalkMenuBackgroundView.setAlpha(1.0f - alpha);

        // A mask that is GONE stays GONE; only a visible mask follows the alpha.
        if(mBackgroundMaskView.getVisibility() == View.VISIBLE) {
            mBackgroundMaskView.setAlpha(alpha);
        }
    }

    /**
     * Fades the timeline out to reveal the background image. At the start the drawer is locked,
     * the status bar animates to color 0 over 300 ms, the input and new-post views are hidden, and
     * the background-image message fades in; at the end the timeline becomes INVISIBLE.
     */
    private void showBackgroundImage() {
        AnimationUtil.fadeOut(mCoordinatorLayout, new AnimationUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (getActivity() instanceof BaseTimeLineActivity) {
                    ((BaseTimeLineActivity) getActivity()).changeLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                if (CommonUtils.isAndroid5Above() && getActivity() != null) {
                    AnimationUtil.statusBarColorAnimation(getActivity().getWindow(), getActivity().getWindow().getStatusBarColor(), 0, 300, null);
                }
                // Only views that are not GONE become INVISIBLE, so hideBackgroundImage, which
                // restores only INVISIBLE views, brings back just those it hid.
                if (mInputPostView.getVisibility() != View.GONE) {
                    mInputPostView.setVisibility(View.INVISIBLE);
                }
                if (mScrollToNewPostView.getVisibility() != View.GONE) {
                    mScrollToNewPostView.setVisibility(View.INVISIBLE);
                }
                mTalkImageDisplayView.setAlpha(0);
                mTalkImageDisplayView.setVisibility(View.VISIBLE);
                mTalkImageDisplayView.animate().alpha(1f).start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCoordinatorLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Reverses showBackgroundImage. The status bar returns to the toolbar's color when its
     * background is a ColorDrawable, else to the default talk toolbar color; the drawer is
     * unlocked when the fade ends.
     */
    private void hideBackgroundImage() {
        AnimationUtil.fadeIn(mCoordinatorLayout, new AnimationUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mCoordinatorLayout.setVisibility(View.VISIBLE);
                mTalkImageDisplayView.setVisibility(View.GONE);

                if (CommonUtils.isAndroid5Above() && getActivity() != null) {
                    int toStatusBarColor = mToolbar.getBackground() instanceof ColorDrawable? ((ColorDrawable) mToolbar.getBackground()).getColor()
                            : ContextCompat.getColor(getContext(), R.color.talk_toolbar);
                    AnimationUtil.statusBarColorAnimation(getActivity().getWindow(), getActivity().getWindow().getStatusBarColor(), toStatusBarColor, 300, null);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getActivity() instanceof BaseTimeLineActivity) {
                    ((BaseTimeLineActivity) getActivity()).changeLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                if (mInputPostView.getVisibility() == View.INVISIBLE) {
                    mInputPostView.setVisibility(View.VISIBLE);
                }
                if (mScrollToNewPostView.getVisibility() == View.INVISIBLE) {
                    mScrollToNewPostView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void showToolbar(boolean animate) {
        // Expands only when collapsed, so an expanded bar gets no extra layout pass.
        if (!mExpanded) {
            mAppBarLayout.setExpanded(true, animate);
        }
    }

    /**
     * add Footer loading view when loadmore.
     */
    private void setFooterLoading() {
        // Any old footer row is removed, then one is added before the last row when the adapter's
        // last post is older than the talk's last post, unless that last post is deleted and fewer
        // than 15 ids ahead. Example: adapter 90, talk 100 gives a row; if post 100 is deleted, 10
        // < 15 gives none.
        removeItem(FooterLoadingDto.class);

        NGGPost lastPost = mTalk.getLastPost();
        mLastPost = mAdapter.getLastPost();
        if (lastPost == null || mLastPost == null || mLastPost.getPostId() >= lastPost.getPostId()
                || (lastPost.isDeleted() && lastPost.getPostId() - mLastPost.getPostId() < 15)) {
            return;
        }

        mAdapter.addLoadingItem(mAdapter.getItemCount() - 1, new FooterLoadingDto());
    }

    /**
     * add Header loading view when loadmore.
     */
    protected void setHeaderLoading() {
        // A header row is added at position 0 when the first post id is above 1, so older posts
        // may exist; an empty adapter gets none.
        removeItem(HeaderLoadingDto.class);

        NGGPost firstPost = mAdapter.getFirstPost();
        if (firstPost == null) return;

        if (firstPost.getPostId() > 1) {
            mAdapter.addLoadingItem(0, new HeaderLoadingDto());
        }
    }

    private void removeItem(@NonNull Class clazz) {
        if (mAdapter == null) return;

        mAdapter.removeItem(clazz);
    }

    private void insertImageToEditorFromUri(@NonNull InputPostView inputPostView, @NonNull Uri original, @Nullable Uri videoOriginal) {

        // A null reduced URI inserts nothing and shows no message.
        Uri uri = ImageManager.getReducedImageUri(getContext(), original);
        if (uri == null) return;

        inputPostView.insertPhotoInInputEdit(uri, videoOriginal);
    }

    private boolean isSupportedImage(String extension) {
        // An empty extension, from a path ending in a dot or an unknown MIME type, passes as
        // supported.
        return extension.isEmpty() || extension.equals(JPEG) || extension.equals(JPG) || extension.equals(PNG);
    }

    private boolean isSupportedVideo(String extension) {
        return extension.isEmpty() || extension.equals(MP4) || extension.equals(THREEGP);
    }

    private String getFilePath(@NonNull Uri contentUri) {
        // Reads the DATA column of the first row; null only when the query gives no cursor, which
        // makes the caller keep the gallery path.
        Cursor cursor = getContext().getContentResolver().query(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            String str = cursor.getString(0);
            cursor.close();
            return str;
        }
        return null;
    }

    private String getFileExtension(@NonNull String filePath) {
        // Takes everything after the last dot, lower-cased.
        return filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
    }

    @NonNull
    private String getMimeType(@NonNull Uri contentUri) {
        // Unknown content types give "" instead of null, so callers can call isEmpty and equals
        // safely.
        String mime = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContext().getContentResolver().getType(contentUri));
        return mime == null ? "" : mime.toLowerCase();
    }

    private void setLatestScrollButton(NGGPost post) {
        if (post == null) return;


        // A visible post hides the button. Otherwise it shows when the post id is at or beyond the
        // first unread id. Example: first unread 120, post 125, shown; post 118, hidden. The
        // toolbar is brought to the front so the button does not cover it.
        if (mAdapter.isPostVisible(post, (LinearLayoutManager) mRecyclerView.getLayoutManager())) {
            mScrollToNewPostView.setVisibility(View.GONE);
        } else {
            if (getLastUnreadPostId() <= post.getPostId()) {
                mScrollToNewPostView.setVisibility(View.VISIBLE);
                AnswersLogManager.getInstance().sendTalkRoomNewButtonShow();
            } else {
                mScrollToNewPostView.setVisibility(View.GONE);
            }

            if (mToolbar != null) {
                mToolbar.bringToFront();
            }

            mScrollToNewPostView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The progress dialog is shown even when a load is running; the latest load
                    // starts only when none is, and onFinishLoading dismisses the dialog.
                    AnswersLogManager.getInstance().sendTalkRoomNewButtonTap();
                    showProgressDialog();
                    if (!mIsLoadingData) {
                        mTimelinePresenter.loadLatestPost(mTalk.getTalkId());
                    }
                    mScrollToNewPostView.setVisibility(View.GONE);
                }
            });
        }
    }

    public void setTitle(@NonNull String title, @Nullable Integer totalWatches) {
        TextView userCountView = (TextView) mToolbar.findViewById(R.id.talk_watch_count);
        TextView titleView = (TextView) mToolbar.findViewById(R.id.timeline_talk_title);
        // A null watch count leaves the count text unchanged; otherwise digits are grouped by
        // StringUtil.delimitDigits.
        titleView.setText(title);
        if (totalWatches != null)
            userCountView.setText(getString(R.string.formatter_total_watch_count, StringUtil.delimitDigits("" + totalWatches)));
    }

    /**
     * Initialize talk info.
     * Set post input field area visibility.
     * Set talk owner button and talk menu button.
     */
    public void initTalkStatus(@NonNull NGGTalk talk) {
        // Both views start hidden; setupKeyboard brings the input back through the presenter's
        // wait and afterWait with isRealStart true, which also restores the draft.
        mScrollToNewPostView.setVisibility(View.GONE);
        mInputPostView.setVisibility(View.GONE);

        setupKeyboard(talk, true);
        // Baseline for refreshTalkInfo, which offers notifications when the talk turns from not
        // followed to followed.
        mTalkFollow = talk.getFollow();
        mTimelinePresenter.showNotificationViewIfFirstTime();

        // show or hide auditorButton.
        ImageView audienceButton = (ImageView) mToolbar.findViewById(R.id.watcher_button);
        // With the watcher button hidden, the menu button is aligned to the parent's right edge;
        // otherwise it sits left of the watcher button. The opposing rules are removed first so
        // both are never set, and the start/end rules only on API 17 and above, where those
        // constants exist.
        boolean hasWatherRight = talk.hasWatherRight(getContext());
        audienceButton.setVisibility(hasWatherRight ? View.VISIBLE : View.GONE);
        View talkMenuButton = mToolbar.findViewById(R.id.talk_menu_button);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) talkMenuButton.getLayoutParams();

        if (audienceButton.getVisibility() == View.GONE) {
            ViewUtil.removeRule(layoutParams, RelativeLayout.LEFT_OF);
            if (CommonUtils.isSDK17Above()) {
                ViewUtil.removeRule(layoutParams, RelativeLayout.ALIGN_START);
            }
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            talkMenuButton.setLayoutParams(layoutParams);
        } else {
            ViewUtil.removeRule(layoutParams, RelativeLayout.ALIGN_PARENT_RIGHT);
            if (CommonUtils.isSDK17Above()) {
                ViewUtil.removeRule(layoutParams, RelativeLayout.ALIGN_PARENT_END);
            }
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.watcher_button);
            talkMenuButton.setLayoutParams(layoutParams);
        }

        audienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputPostView.closeEditor();
                ((BaseTimeLineActivity) getActivity()).openWatcherList();

                LogTrackingManager.getManager(getContext()).logTrackingView(getContext(),
                        "talk", "talk/watcher");
                AnswersLogManager.getInstance().sendTalkRoomButtonCount("Talk", "Watcher");
            }
        });

        talkMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mInputPostView.closeEditor();
                ((BaseTimeLineActivity) getActivity()).openTalkMenu();

                LogTrackingManager.getManager(getContext()).logTrackingView(getContext(),
                        "talk", "talk/info");
                AnswersLogManager.getInstance().sendTalkRoomButtonCount("Talk", "TalkMenu");
            }
        });
    }

    /**
     * Set post input field area visibility.
     * If a user can write post, show the area. Otherwise, hide the area.
     *
     * @param talk talk object.
     */
    private void setupKeyboard(@Nullable NGGTalk talk, boolean isRealStart) {
        // A null talk is a no-op. Posting needs a started talk that accepts posts; if allowed and
        // hidden, the presenter waits for view initialisation and calls afterWait. If not allowed,
        // the input hides, the list's bottom padding is removed and the new-post button is pinned
        // to the bottom. Allowed and visible changes nothing.
        if (talk == null) {
            return;
        }

        boolean hasKeyboard = talk.isStarted() && talk.canSendPost();

        if (hasKeyboard && mInputPostView.getVisibility() != View.VISIBLE) {
            mTimelinePresenter.waitViewInitialize(isRealStart);
        } else if (!hasKeyboard) {
            mInputPostView.setVisibility(View.GONE);

            mRecyclerView.setPadding(0, 0, 0, 0); // disable bottom padding

            if (mScrollToNewPostView != null) {
                ((RelativeLayout.LayoutParams) mScrollToNewPostView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }
    }

    /**
     * Called when the view is ready; initializes the post input view.
     */
    @Override
    public void afterWait(boolean isRealStart) {
        // Runs after the presenter's wait. The draft is restored only on a real start from
        // initTalkStatus, not on resume re-checks. mStartWithKeyboard is one-shot: the keyboard
        // opens after 200 ms, and showKeyboard then makes the input visible.
        if (mInputPostView != null) {
            mInputPostView.setInputPostViewAction(this);
            if (isRealStart) {
                restoreDraftPost();
            }

            if (mStartWithKeyboard) {
                mStartWithKeyboard = false;
                mTimelinePresenter.showKeyboardWithDelay(200);
            } else {
                mInputPostView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the last visible row, or the one before it when that row is not a post. It stores post
     * id plus one only if the post is at least first unread minus one, so the marker never goes
     * back. Example: marker 50, post 49 keeps 50; post 55 gives 56; post 45 changes nothing.
     */
    private void updateLastReadPostId() {
        if (mRecyclerView == null || this.mAdapter == null) return;

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int readIndex = layoutManager.findLastVisibleItemPosition();

        NGGPost post = this.mAdapter.getPost(readIndex);

        if (post == null) {
            post = this.mAdapter.getPost(readIndex - 1);
        }

        if (post != null && post.getPostId() >= getLastUnreadPostId() - 1) {
            mTalk.setLastReadPostId(post.getPostId() + 1);
        }
    }

    /**
     * The result arrives in onLoadTalkCustomUiSetting or onLoadTalkCustomUiSettingError.
     */
    private void getTalkUiSetting() {
        if (mTalk != null && mTimelinePresenter != null) {
            mTimelinePresenter.getTalkCustomUiSetting(mTalk.getTalkCode(), mTalk.isOwnerTalk(getContext()));
        }
    }

    /**
     * Applies the talk UI setting; the status bar is only updated when this fragment is the
     * activity's current timeline fragment.
     */
    private void setTalkUiSetting() {
        // Falls back to treating this fragment as active when the host is not a
        // BaseTimeLineActivity or reports no current timeline fragment.
        if (getActivity() instanceof BaseTimeLineActivity) {

            TimeLineFragment timelineFragment = ((BaseTimeLineActivity) getActivity()).getTimelineFragment();

            if (timelineFragment != null) {
                setTalkUiSetting(timelineFragment == this);
                return;
            }
        }
        setTalkUiSetting(true);
    }

    /**
     * Applies the toolbar color, background image and background mask of the talk UI setting.
     */
    private void setTalkUiSetting(boolean isActive) {
        // A null setting changes nothing. The toolbar and the comment badge background take the
        // talk color; the status bar does too only when active, on Android 5 and above, with the
        // drawer closed. The mask is shown only for a user's custom image with a mask color.
        if (mTalkUiSetting == null) {
            return;
        }
        if (mTalkUiSetting.color != null) {
            mToolbar.setBackgroundColor(mTalkUiSetting.color.rgba.getColor());
            if (mTalkUiSetting.color != null) {
                if (isActive && CommonUtils.isAndroid5Above() && !((BaseTimeLineActivity) getActivity()).isTalkDrawerOpen()) {
                    getActivity().getWindow().setStatusBarColor(mTalkUiSetting.color.rgba.getColor());
                }
                mCommentMaskView.getHierarchy().setBackgroundImage(new ColorDrawable(mTalkUiSetting.color.rgba.getColor()));
            }
        }

        Image image = mTalkUiSetting.getImage();

        if (image != null) {
            ImageUtil.loadImageWithMaxSize(image.url, mBackgroundImageView, image.size.width,
                    image.size.height, false, true);
        }

        if (mTalkUiSetting.isUserCustomImage() && mTalkUiSetting.getUserCustomBackgroundMaskColor() != null) {
            mBackgroundMaskView.setBackgroundColor(mTalkUiSetting.getUserCustomBackgroundMaskColor().getColor());
            mBackgroundMaskView.setVisibility(View.VISIBLE);
        } else {
            mBackgroundMaskView.setVisibility(View.GONE);
        }
    }

    /**
     * Same check as downward scrolling with a tighter threshold: the last visible row must be one
     * of the final two. Nothing happens with no adapter or no posts.
     */
    public void forceLoadLatestPost() {
        if (mRecyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if (mRecyclerView.getAdapter() == null) {
                return;
            }
            int lastIndex = mRecyclerView.getAdapter().getItemCount() - 1;

            int lastIndexInCurrentView = layoutManager.findLastVisibleItemPosition();
            mLastPost = mAdapter.getLastPost();
            if (mLastPost == null) return;
            if ((lastIndexInCurrentView >= (lastIndex - 1)) && !mIsLoadingData) {
                if (mLastPost.getPostId() < mTalk.getLastPostId()) {
                    mTimelinePresenter.footerPaging(mTalk.getTalkId(), mLastPost);
                } else if (mTalk.isMember()) {
                    mTimelinePresenter.loadErrorOrSendingPost(mTalk.getTalkId());
                }
            }
        }
    }

    /**
     * Joins the ids of post rows among the first 15 positions. Example: posts 101, 102, 103 give
     * "101,102,103". Non-post rows take up positions, so fewer than 15 ids can be sent, and the
     * talk id comes from mTalkId.
     */
    public void updatePostSummaryFirstTime() {
        if (mAdapter == null || mTalkId == null) return;
        StringBuilder sb = new StringBuilder();


        for (int index = 0; index < mAdapter.getItemCount() && index < 15; index++) {
            NGGPost post = mAdapter.getPost(index);

            if (post != null) {
                sb.append(",").append(post.getPostId());
            }
        }

        // substring(1) drops the leading comma that every appended id brings; no posts give an
        // empty string.
        String postIds = (sb.length() > 0) ? sb.toString().substring(1) : "";

        PostSummaryModel model = new PostSummaryModel(mTalkId, postIds);
        mTimelinePresenter.updatePostSummary(model);
    }

    @Nullable
    private PostSummaryModel getCurrentVisiblePostSummary() {
        String selectedTalkId = null;
        String postIds = "";

        if (mAdapter == null || mRecyclerView == null) return null;

        StringBuilder sb = new StringBuilder();

        int headIndex = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastTailIndex = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();

        for (int index = headIndex; index <= lastTailIndex; index++) {
            NGGPost post = mAdapter.getPost(index);

            if (post != null) {
                selectedTalkId = post.getTalkId();
                sb.append(",").append(post.getPostId());
            }
        }

        postIds = (sb.length() > 0) ? sb.toString().substring(1) : "";

        if (TextUtils.isEmpty(postIds) || TextUtils.isEmpty(selectedTalkId)) return null;

        return new PostSummaryModel(selectedTalkId, postIds);
    }

    // InputPostViewAction implementation.

    @Override
    public void requestImageGallery() {
        // On Android 6 and above without storage permission, the permission is requested through
        // the activity with REQUEST_IMAGE_GALLERY and the gallery is not opened in that call.
        Intent intent = new ImageGalleryActivity.IntentBuilder(getContext()).build();
        if (CommonUtils.isAndroid6Above()) {
            if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_IMAGE_GALLERY);
            } else {
                startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
            }
        } else {
            startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
        }
    }

    @Override
    public void requestVideoGallery() {
        // Same flow as the image gallery, with the video flag set and REQUEST_VIDEO_GALLERY used
        // for both the activity and the permission request.
        Intent intent = new ImageGalleryActivity.IntentBuilder(getContext())
                .isVideo(true)
                .build();
        if (CommonUtils.isAndroid6Above()) {
            if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_VIDEO_GALLERY);
            } else {
                startActivityForResult(intent, REQUEST_VIDEO_GALLERY);
            }
        } else {
            startActivityForResult(intent, REQUEST_VIDEO_GALLERY);
        }
    }

    @Override
    public void requestCamera() {
        // mPhotoFile is set before the permission check and named after the current time in
        // milliseconds; onActivityResult reads it to find the capture. EXTRA_OUTPUT is set only
        // when the file was created.
        mPhotoFile = FileUtil.createImageFile(getContext(), System.currentTimeMillis() + ".jpg");
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (mPhotoFile != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.createImageUri(getContext(), mPhotoFile));
        }
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
        if (CommonUtils.isAndroid6Above()) {
            if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        } else {
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /**
     * Call from postButton of inputPostEditor.
     */
    @Override
    public void tapSendButton(Editable editable) {
        // Steps after sending: the Twitter flag and button are reset, pending data is cleared, the
        // editor closes, the drawer unlocks, media buttons disabled by a reply are re-enabled, and
        // the reply box is emptied. mQuoteComment stays until onPostSuccess or onPostError handles
        // the comment post.
        stopTutorial();
        if (mQuoteComment != null) {
            mTimelinePresenter.setComment(mQuoteComment);
        }
        mTimelinePresenter.sendPost(editable, mTalk.getTalkId(), mTalk.getTalkCode(), false, mTwitterShare);
        mTwitterShare = false;
        if (mInputPostView != null) {
            mInputPostView.setTwitterButtonSelected(false);
        }
        mTimelinePresenter.postDataClear();
        mInputPostView.closeEditor();
        ((BaseTimeLineActivity) getActivity()).changeLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        mInputPostView.setMediaButtonEnable(true);
        mInputPostView.setCommentInfo(null);
        mInputPostView.clearFocus();
    }

    /**
     * Call from stampButton of inputPostEditor.
     */
    @Override
    public void tapStampButton(Editable editable) {
        stopTutorial();
        // Sends a stamp (the true flag), never shared to Twitter, and leaves the editor, reply and
        // attachment state as they are.
        mTimelinePresenter.sendPost(editable, mTalk.getTalkId(), mTalk.getTalkCode(), true, false);
    }

    @Override
    public void onHashTagTextChanged(String tag) {
        mTimelinePresenter.loadHashTagList(tag);
    }

    /**
     * Call from twitterButton of inputPostEditor.
     */
    @Override
    public void tapTwitterButton(boolean isSelected) {
        // Only a selection is handled: it sets the share flag when logged in with Twitter, or
        // starts Twitter registration in the activity; a deselect changes nothing here.
        if (isSelected) {
            if (UserUtil.isLoginWithTwitter(getContext())) {
                mTwitterShare = true;
            } else if (getActivity() instanceof BaseTimeLineActivity) {
                ((BaseTimeLineActivity) getActivity()).twitterRegister();
            }
        }
    }

    @Override
    public void onLike(NGGPost post) {
        // A retalked post gets its clap on the root post; a retalk without a root post is ignored.
        if (post.isRTPost()) {
            NGGPost rootPost = post.getRootPost();
            if (rootPost != null) {
                mTimelinePresenter.clap(rootPost);
            }
        } else {
            mTimelinePresenter.clap(post);
        }
    }

    @Override

    public void onDelete(NGGPost post) {
        // A failed post exists only locally, so it is deleted directly; others are deleted through
        // the presenter. The adapter row goes in both cases.
        if (post.isError()) {
            post.delete();
        } else {
            mTimelinePresenter.deletePost(post);
        }
        mAdapter.deletePost(post);
    }

    @Override
    public void onResend(NGGPost post) {
        // The post is shown as sending before the presenter resends it.
        mAdapter.addSendingPost(post);
        mTimelinePresenter.resendPost(mTalk.getTalkId(), mTalk.getTalkCode(), post);
    }

    @Override
    public void onOpenDetail(NGGPost post) {
        // Sending or failed posts have no detail page. A pending clap is cancelled first, and the
        // local clap count is reset to 0 once the detail is launched.
        if (post == null || post.isSending() || post.isError()) {
            return;
        }
        if (mTimelinePresenter != null) {
            mTimelinePresenter.cancelClap(post);
        }

        PostDetailActivity.launchActivity(getActivity(), post);
        post.setClappedCount(0);
    }

    @Override
    public void goToPost(int postId) {
        // Sets the scroll target and reloads the timeline around it; ids of 0 or less are ignored.
        if (mTimelinePresenter != null && mTalk != null && postId > 0) {
            mLoadPostId = postId;
            loadTimeline();
        }
    }

    @Override
    public void clickRTButton(NGGPost post) {
        updatePostSummary();
    }

    @Override
    public void onClickPostView() {
        if (mRecyclerView.getVisibility() == View.VISIBLE) {
            showBackgroundImage();
        } else {
            hideBackgroundImage();
        }
    }

    @Override
    public void tapReTalk(NGGTalk talk, NGGPost post) {
        // The presenter gets the toast view to show the result, and the current talk's id, not the
        // retalked talk's.
        if (talk == null || post == null) {
            return;
        }
        AnswersLogManager.getInstance().sendRetalkReaction("talkroom");

        ReTalkToastView reTalkToastView = (ReTalkToastView) mParentView.findViewById(R.id.timeline_retalk_toast);
        mTimelinePresenter.reTalk(talk.getTalkId(), post, reTalkToastView, mTalk == null ? mTalkId : mTalk.getTalkId());
        updatePostSummary();
    }

    @Override
    public void onDummyPostCreated(@NonNull NGGPost post) {
        // A temporary post shown while sending goes through the same append check as real posts.
        addNewPostsAndRefresh(post);
    }

    @Override
    public void onVideoPostSuccess(@NonNull String postedTalkId) {
        updatePostSummary();
    }

    @Override
    public void onPostSuccess(@NonNull NGGPost post) {
        // The talk is reloaded locally before the append so its last post id covers the new post.
        // If appended, the list smooth-scrolls to the end when the new id is within 3 of the post
        // above the first fully visible row. Example: 97 and 100 give 3, which scrolls.
        if (post.isCommentPost()) {
            mInputPostView.setCommentInfo(null);
            mQuoteComment = null;
        }

        mTimelinePresenter.postDataClear();

        mTalk = mTimelinePresenter.getTalk(mTalkId);
        mAdapter.setTalk(mTalk);
        final boolean hasScrolledToBottom = addNewPostsAndRefresh(post);

        if (hasScrolledToBottom) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int headIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            NGGPost prevPost = mAdapter.getPost(headIndex - 1);

            if (prevPost != null && (post.getPostId() - prevPost.getPostId() <= 3)) {
                mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount());
            }
        }
        setLatestScrollButton(post);
    }

    @Override
    public void onPostError(NGGPost post) {
        // A null post falls back to the presenter's current sending post, which is marked as
        // failed and saved before being shown.
        if (post == null) {
            post = mTimelinePresenter.getCurrentSendingPost();
        }
        post.setError();
        post.safeUpdate();
        addNewPostsAndRefresh(post);

        if (post.isCommentPost()) {
            if (mInputPostView != null) {
                mInputPostView.setCommentInfo(null);
            }
            mQuoteComment = null;
        }
    }

    @Override
    public void onGetTalkEntityFromLocal(@NonNull NGGTalk entity, int latestPostId) {
        // When the local talk's last post id equals the latest id, the list already ends at the
        // newest post, so the new-post button and footer row are removed.
        if (entity.getLastPostId().longValue() == latestPostId) {
            mParentView.findViewById(R.id.timeline_scroll_to_new_post).setVisibility(View.GONE);
            removeItem(FooterLoadingDto.class);
        }
    }

    @Override
    public void onFooterPagingSuccess(@NonNull List<NGGPost> posts) {
        dismissProgressDialog();
        mAdapter.removeItem(FooterLoadingDto.class);
        mAdapter.addPosts(posts, false);
        if (posts.size() > 0) {
            setLatestScrollButton(posts.get(posts.size() - 1));
            setFooterLoading();
        } else if (mLastPost != null) {
            setLatestScrollButton(mLastPost);
        }
    }

    @Override
    public void onFirstTimeShow(boolean hasShownOwnerMenu, boolean isVisitTalk) {

        // An unseen owner menu on a visited talk, an unstarted talk, or an ownerless talk leads to
        // the tutorial branch. There the talk owner gets the custom tutorial header while either
        // tutorial setting is false; other users get header height 0. Otherwise the owner follow
        // view is shown. Either header's height is measured after a delay and elevation drops to 0
        // after 500 ms.
        mTalkOwnerFollowView.setView(mTalk, this);
        if ((!hasShownOwnerMenu && isVisitTalk) || !mTalk.isStarted() || !mTalk.hasOwner()) {

            // For the talk owner, show the custom tutorial header until it has been handled.
            if (mTalk.isOwnerTalk(getContext())
                    && (!AppSettingUtil.loadTalkCustomTutorialSetting(getContext())
                    || !AppSettingUtil.loadTalkCustomTutorialSettable(getContext()))) {
                mTalkCustomTutorialHeader.setVisibility(View.VISIBLE);
                AnimationUtil.fadeIn(mTalkMenuArrow, 300, 300);
                sendOwnerHeaderHeight(true);

                if (CommonUtils.isAndroid5Above()) {
                    mAppBarLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAppBarLayout.setElevation(0);
                        }
                    }, 500);
                }
            } else {
                sendOwnerHeaderHeight(false);
            }

        } else {
            mTalkOwnerFollowView.setVisibility(View.VISIBLE);
            mTalkOwnerFollowView.bringToFront();
            mShowOwnerHeader = true;
            sendOwnerHeaderHeight(true);

            if (CommonUtils.isAndroid5Above()) {
                mAppBarLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAppBarLayout.setElevation(0);
                    }
                }, 500);
            }
        }
    }

    /**
     * Replaces posts on the first load and merges later. Loading rows are rebuilt, then the list
     * moves to the requested post (offset 20) or the bottom, which ends the first start. The
     * button, post summary, and, when the COMMENT_ID argument is above 0, a delayed comment view
     * follow. A main talk with postHeight below 1 loads the tutorial images.
     */
    @Override
    public void onLoadTimelineSuccess(@NonNull List<NGGPost> postDtoList, int postHeight) {
        mTimelineLoaded = true;

        mRecyclerView.animate()
                .alpha(1.0f)
                .setStartDelay(300)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // The activity loads its talk menu for this talk if it implements TalkMenuLoadListener;
        // otherwise a ClassCastException is logged.
        if (getActivity() instanceof TalkMenuLoadListener) {
            ((TalkMenuLoadListener) getActivity()).onLoadTalkMenu(mTalk);
        } else {
            LogUtil.me(new ClassCastException("Activity does not implement TalkMenuLoadListener."));
        }

        setTitle(mTalk.getName(), mTalk.getTotalWatchCount() != null
                ? Integer.valueOf(mTalk.getTotalWatchCount().intValue()) : null);

        if (mTalk != null && mTalk.isMainTalk() && postHeight < 1) {
            mTimelinePresenter.loadTutorialImage();
        } else {
            stopTutorial();
        }

        if (mIsPostTimelineFirstStart) {
            mAdapter.refreshPosts(postDtoList, getLastUnreadPostId());
        } else {
            mAdapter.mergePosts(postDtoList, getLastUnreadPostId());
        }
        setHeaderLoading();
        setFooterLoading();

        if (mLoadPostId > 0) {
            mAdapter.scrollToPost(mLoadPostId, mRecyclerView, 20);
            mLoadPostId = 0;
            mIsPostTimelineFirstStart = false;
        } else {
            mAdapter.scrollToBottom(mRecyclerView);
            mIsPostTimelineFirstStart = false;
        }
        if (postDtoList.size() > 0) {
            setLatestScrollButton(postDtoList.get(postDtoList.size() - 1));
        }
        updatePostSummaryFirstTime();

        if (getArguments().getInt(COMMENT_ID) > 0) {
            mTimelinePresenter.showCommentWithDelay();
        }
    }

    @Override
    public void onLoadTimelineError(Throwable throwable) {
        // Also clears mTalkInfoLoading so a later startLoad can run.
        dismissProgressDialog();
        handleBlockedError(throwable);
        mTalkInfoLoading = false;
    }

    @Override
    public void onLoadTalkInfoSuccess(NGGTalk entity) {
        dismissProgressDialog();
        // A null talk closes the activity. With no requested post, the load aims at the last read
        // post while it lies between 1 and the last post, else at the last post. Example: read 40,
        // last 52, loadTimeline(40) starts at 37. Loading waits for first start and no running
        // load.
        if (entity == null) {
            getActivity().finish();
            return;
        }

        mTalk = entity;
        initTalkStatus(mTalk);
        getTalkUiSetting();
        mAdapter.setTalk(mTalk);

        if (mLoadPostId <= 0) {
            if (mTalk.getLastPostId() != null) {
                if (mTalk.getLastReadPostId() != null && mTalk.getLastReadPostId() >= 1 && mTalk.getLastReadPostId() < mTalk.getLastPostId()) {
                    mLoadPostId = mTalk.getLastReadPostId().intValue();
                } else {
                    mLoadPostId = mTalk.getLastPostId().intValue();
                }
            }
            if (!mIsLoadingData && mIsPostTimelineFirstStart) {
                loadTimeline(mLoadPostId);
                mTalkInfoLoading = false;
                return;
            }
        }
        if (!mIsLoadingData && mIsPostTimelineFirstStart) {
            loadTimeline();
        }
        mTalkInfoLoading = false;
    }

    @Override
    public void onLoadTalkInfoError(Throwable throwable) {
        // The blocked-talk case is handled, and other errors only dismiss the dialog.
        dismissProgressDialog();
        handleBlockedError(throwable);
    }

    @Override
    public void onLoadPreviousPostSuccess(@NonNull List<NGGPost> postDtoList) {
        // The first post before the insert is kept as an anchor. After prepending, the list
        // scrolls back to it with the second child's top as offset, so the rows the user was
        // reading stay in place. With no anchor, the newest post of the page is shown.
        NGGPost remeberPost = mAdapter.getFirstPost();

        mAdapter.addPosts(postDtoList, true, getLastUnreadPostId());
        setHeaderLoading();
        setFooterLoading();

        // 読み込み後は保存している指標となるpostへスクロールする
        if (remeberPost != null) {
            int topOffset = 0;
            if (mRecyclerView.getLayoutManager().getChildCount() > 0) {
                View itemView = mRecyclerView.getLayoutManager().getChildAt(1);
                if (itemView != null) {
                    topOffset = itemView.getTop();
                }
            }
            mAdapter.scrollToPost((int) remeberPost.getPostId(), mRecyclerView, topOffset);
        } else if (postDtoList.size() > 0) {
            mAdapter.scrollToPost((int) postDtoList.get(postDtoList.size() - 1).getPostId(), mRecyclerView);
        }
    }

    @Override
    public void onLoadLatestPostSuccess(@NonNull List<NGGPost> visiblePosts) {
        // Replaces the posts, then sets the adapter again so every row is rebound. The list
        // scrolls to the newest post offset by minus 80dp, or to the bottom when the list is
        // empty; only the header row is rebuilt.
        mAdapter.refreshPosts(visiblePosts, getLastUnreadPostId(), true);
        mRecyclerView.setAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
        if (visiblePosts != null && visiblePosts.size() > 0) {
            final NGGPost lastPost = visiblePosts.get(visiblePosts.size() - 1);
            final int offset = -getResources().getDimensionPixelSize(R.dimen.height_80);
            mAdapter.scrollToPost((int) lastPost.getPostId(), mRecyclerView, offset);
        } else {
            mAdapter.scrollToBottom(mRecyclerView);
        }
        setHeaderLoading();
    }

    @Override
    public void onLoadFirstPostSuccess(@NonNull List<NGGPost> visiblePosts) {
        // Replaces the posts with the first page, scrolls to the top and adds a footer row if
        // newer posts remain.
        mAdapter.refreshPosts(visiblePosts, getLastUnreadPostId());
        mAdapter.scrollToTop(mRecyclerView);
        setFooterLoading();
    }

    @Override
    public void onGetPostSummary(Pair<Integer, Map<Integer, NGGPost>> integerMapPair) {
        // The first value of the pair is the total watch count and the second the posts passed to
        // the adapter to update the visible rows.
        TextView watchCountTextView = (TextView) mParentView.findViewById(R.id.talk_watch_count);
        watchCountTextView.setText(getString(R.string.formatter_total_watch_count,
                StringUtil.delimitDigits("" + String.valueOf(integerMapPair.first))));
        mAdapter.updatePostSummary(integerMapPair.second, mRecyclerView);
        dismissProgressDialog();
    }

    @Override
    public void onStartNotice(NGGPost post) {
        // Notices before a talk is known are dropped. A post newer than the talk's last post id
        // means the talk copy is stale, so it is reloaded before the button check.
        if (mTalk == null) return;

        addNewPostsAndRefresh(post);

        long lastPostId = mTalk.getLastPostId() != null ? mTalk.getLastPostId().longValue() : 0L;
        // 最新ポストが表示されているポストの一番下より古い場合、Talk情報から更新
        if (lastPostId < post.getPostId()) {
            mTalk = mTimelinePresenter.getTalk(mTalkId);
            mAdapter.setTalk(mTalk);
        }

        if (mTalk != null && mTalk.getLastPostId() != null) {
            setLatestScrollButton(post);
        }
    }

    @Override
    public void onStartTalkNotice(NGGTalk entity) {
        // Live talk changes update the title, and the watch count only when it is present.
        TextView titleView = (TextView) mToolbar.findViewById(R.id.timeline_talk_title);
        TextView talkUserCount = (TextView) mToolbar.findViewById(R.id.talk_watch_count);
        titleView.setText(entity.getName());
        if (entity.getTotalWatchCount() != null)
            talkUserCount.setText(getString(R.string.formatter_total_watch_count,
                    StringUtil.delimitDigits("" + entity.getTotalWatchCount())));
    }

    @Override
    public void onStartLoading() {
        // Set here and cleared in onFinishLoading; the load guards in this class check this flag.
        mIsLoadingData = true;
    }

    @Override
    public void onFinishLoading() {
        dismissProgressDialog();
        mIsLoadingData = false;
    }

    @Override
    public void onFollow(String mentionId, boolean isTalk, String talkId) {

        // The owner menu hides as soon as a follow is chosen, even when the ids are empty and
        // nothing is sent.
        TalkOwnerFollowView ownerMenu = (TalkOwnerFollowView) mParentView.findViewById(R.id.timeline_talk_owner_follow_menu);
        if (ownerMenu != null) {
            ownerMenu.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(mentionId) || TextUtils.isEmpty(talkId)) {
            return;
        }

        // isTalk selects following the talk instead of the mentioned user; each path logs its own
        // analytics event.
        if (!isTalk) {
            mTimelinePresenter.followUser(mentionId, talkId);
            AnswersLogManager.getInstance().followUser(mReferrer, "talkroom");
        } else {
            mTimelinePresenter.followTalk(talkId);
            AnswersLogManager.getInstance().followTalk(mReferrer);
        }
    }

    @Override
    public View getCurrentView() {
        return getView();
    }

    @Override
    public void onPostMessage(String message) {
        mInputPostView.setMessage(message);
    }

    @Override
    public void onLoadTutorialImages(List<String> tutorialImages) {
        // Fewer than three URLs show nothing. Empty entries become Uri.parse(""), and the tutorial
        // is shown with the activity's welcome alert.
        if (tutorialImages.size() < 3) return;

        SimpleDraweeView guide_1 = (SimpleDraweeView) mParentView.findViewById(R.id.guide_1);
        SimpleDraweeView guide_2 = (SimpleDraweeView) mParentView.findViewById(R.id.guide_2);
        SimpleDraweeView guide_3 = (SimpleDraweeView) mParentView.findViewById(R.id.guide_3);

        guide_1.setImageURI(Uri.parse(TextUtils.isEmpty(tutorialImages.get(0)) ? "" : tutorialImages.get(0)));
        guide_2.setImageURI(Uri.parse(TextUtils.isEmpty(tutorialImages.get(1)) ? "" : tutorialImages.get(1)));
        guide_3.setImageURI(Uri.parse(TextUtils.isEmpty(tutorialImages.get(2)) ? "" : tutorialImages.get(2)));

        mParentView.findViewById(R.id.talk_tutorial).setVisibility(View.VISIBLE);
        ((BaseTimeLineActivity) getActivity()).showWelcomeAlert();
    }

    @Override
    public void onLoadTalkCustomUiSetting(TalkUiSetting talkUiSetting) {
        // A null setting is ignored. The new one goes to the toolbar (status bar only when this is
        // the current fragment), the adapter, a visible owner follow view, and the tutorial header
        // color.
        if (talkUiSetting == null) return;

        mTalkUiSetting = talkUiSetting;
        setTalkUiSetting();

        if (mAdapter != null) {
            mAdapter.setTalkUiSetting(mTalkUiSetting);
        }

        if (mTalkOwnerFollowView.getVisibility() == View.VISIBLE) {
            mTalkOwnerFollowView.setView(mTalk, this);
        }


        if (mTalkUiSetting.color != null) {
            mTalkCustomTutorialHeader.setInfo(mTalkUiSetting.color.rgba.getColor(), mTalkId);
        }
    }

    @Override
    public void onLoadTalkCustomUiSettingError(Throwable throwable, TalkUiSetting talkCustomUiSetting) {
        // Falls back to the setting passed with the error, or else the talk's stored setting; with
        // neither, nothing changes.
        if (talkCustomUiSetting != null || mTalk != null) {
            mTalkUiSetting = talkCustomUiSetting == null ? mTalk.getTalkUiSetting() : talkCustomUiSetting;
            setTalkUiSetting();
        }
    }

    private int getLastUnreadPostId() {
        // Gives the first unread post id: the read marker, or last post id plus one when there is
        // none, or Integer.MAX_VALUE without a talk id. Example: last post 52, no marker, gives
        // 53.
        return mTalkId != null ? mTalk.getLastReadPostId() != null ? mTalk.getLastReadPostId().intValue()
                : mTalk.getLastPostId().intValue() + 1 : Integer.MAX_VALUE;
    }

    private void sendOwnerHeaderHeight(boolean showMenu) {
        // A header shown just now is measured after a delay by the presenter, which calls
        // setOwnerHeaderHeight; otherwise it is measured at once.
        if (mAdapter != null && (mTalkOwnerFollowView != null || mTalkCustomTutorialHeader != null)) {
            if (showMenu) {
                mTimelinePresenter.setOwnerHeaderHeightToAdapterWithDelay();
            } else {
                setOwnerHeaderHeight();
            }
        }
    }

    @Override
    public void setOwnerHeaderHeight() {
        // The owner follow view takes priority over the tutorial header; with neither visible the
        // adapter gets 0.
        if (mTalkOwnerFollowView != null
                && mTalkOwnerFollowView.getVisibility() == View.VISIBLE) {
            mAdapter.setOwnerHeaderHeight(mTalkOwnerFollowView.getHeight());
        } else if (mTalkCustomTutorialHeader != null
                && mTalkCustomTutorialHeader.getVisibility() == View.VISIBLE) {
            mAdapter.setOwnerHeaderHeight(mTalkCustomTutorialHeader.getHeight());
        } else {
            mAdapter.setOwnerHeaderHeight(0);
        }
    }

    private void handleBlockedError(Throwable throwable) {
        // Only an ApiError with this code is handled: its message is shown, and OK closes the
        // activity. Other errors pass silently.
        if (throwable instanceof ApiError && ((ApiError) throwable).code == 1304) {
            AlertUtil.showMessageAlert(getActivity(),
                    throwable.getMessage(), getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
        }
    }

    public void timelineStart() {
        // Closes the editor, unlocks the drawer, and starts the watch that onPause ends. The
        // refreshed talk is marked without a notification and not unread, then saved, and the UI
        // setting is requested.
        if (mInputPostView != null) {
            mInputPostView.closeEditor();
            ((BaseTimeLineActivity) getActivity()).changeLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        if (mTimelinePresenter != null) {
            mTimelinePresenter.startWatch(mTalk == null ? mTalkId : mTalk.getTalkId());

            if (mTalk != null) {
                refreshCurrentTalk();

                mTalk.setNotificationFlag(false);
                mTalk.setIsUnread(false);
                mTalk.safeUpdate();
            }
        }

        getTalkUiSetting();
    }

    public void loadTimeline(int loadPostId) {
        // Loading starts three posts before the target so earlier context shows above it. Example:
        // 40 loads from 37; 1 to 3 load from 1; 0 or less passes null.
        if (loadPostId > 3) {
            mTimelinePresenter.loadTimeline(mTalk, loadPostId - 3);
        } else {
            mTimelinePresenter.loadTimeline(mTalk, loadPostId <= 0 ? null : 1);
        }
    }

    public void loadTimeline() {
        loadTimeline(mLoadPostId);
    }

    public void loadLatestPost() {
        if (mTimelinePresenter != null) {
            mTimelinePresenter.loadLatestPost(mTalk.getTalkId());
        }
    }

    // 最新ポストを追加し、view更新
    private boolean addNewPostsAndRefresh(NGGPost post) {
        // Appends only when the adapter's last post is at most one behind the talk's last post, or
        // the adapter is empty. Example: adapter 99, talk 100 appends; adapter 98 instead adds the
        // footer loading row. Returns true only when appended.
        if (post == null) {
            return false;
        }

        NGGPost latestPost = mTalk.getLastPost();
        mLastPost = mAdapter.getLastPost();
        boolean hasNextPost;
        hasNextPost = !(mLastPost != null && (latestPost == null || mLastPost.getPostId() < latestPost.getPostId() - 1)
                && mLastPost != null && mLastPost.getPostId() < mTalk.getLastPostId() - 1);
        if (hasNextPost) {
            mAdapter.addNewPostsAndRefresh(post);
            return true;
        } else {
            setFooterLoading();
        }
        return false;
    }

    // 最新のコメントIDをViewに設定する
    @Subscribe
    public void setLatestCommentId(LatestCommentReceiveEvent latestCommentReceiveEvent) {
        // Ignores events for other talks unless mTalkId is null. The dot shows for others'
        // comments newer than the read marker, to members or the owner, only if the comment button
        // is visible; every handled event broadcasts CommentBadgeEvent.
        if (latestCommentReceiveEvent == null) return;

        // postをこのviewが担保しているtalkId以外で、このビューでlastCommentIdの変更をしないようにする
        if (mTalkId == null || mTalkId.equals(latestCommentReceiveEvent.talkId)) {
            mLatestCommentId = latestCommentReceiveEvent.latestCommentId;
            if (mTalk != null && !latestCommentReceiveEvent.isMyComment
                    && (mTalk.getLastReadCommentId() == null || mTalk.getLastReadCommentId() < latestCommentReceiveEvent.latestCommentId)
                    && (mTalk.isMember() || mTalk.isOwnerTalk(getContext()))) {
                if (mToolbar.findViewById(R.id.comment_button).getVisibility() == View.VISIBLE) {
                    mCommentMaskView.setVisibility(View.VISIBLE);
                }
                mHasNewComment = true;
                BusProvider.getInstance().post(new CommentBadgeEvent(mHasNewComment, mTalkUiSetting != null ? mTalkUiSetting.color : null));
            } else {
                mCommentMaskView.setVisibility(View.INVISIBLE);
                mHasNewComment = false;

                BusProvider.getInstance().post(new CommentBadgeEvent(mHasNewComment, mTalkUiSetting != null ? mTalkUiSetting.color : null));
            }
        }
    }

    @Subscribe
    public void onReplyComment(CommentReplyEvent commentReplyEvent) {
        // Starting a reply clears any pending attachment and disables the media buttons, since a
        // post quoting a comment carries no media here; the close button restores both.
        if (commentReplyEvent == null) return;

        if (commentReplyEvent.toggleDrawer) {
            toggleDrawer();
        }

        mTimelinePresenter.postDataClear();
        mQuoteComment = commentReplyEvent.replyComment;
        mInputPostView.setMediaButtonEnable(false);
        if (mQuoteComment != null) {
            mInputPostView.setMediaButtonEnable(false);
        }
        mInputPostView.setCommentInfo(mQuoteComment);
        mInputPostView.setCommentCloseButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mTimelinePresenter.postDataClear();
                mInputPostView.setMediaButtonEnable(true);
                mInputPostView.setCommentInfo(null);
                mQuoteComment = null;
            }
        });

        // The thumbnail is removed after the editor opens, and the drawer stays locked while
        // replying.
        mInputPostView.openEditor();
        mInputPostView.removeThumbnail();
        ((BaseTimeLineActivity) getActivity()).changeLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void toggleDrawer() {
        // A toggle from a callback always selects the comment tab.
        toggleDrawer(true);
    }

    public void toggleDrawer(boolean commentSelected) {
        // Needs an activity implementing DrawerController; otherwise a ClassCastException is
        // logged.
        if (getActivity() instanceof DrawerController) {
            ((DrawerController) getActivity()).toggle(commentSelected);
        } else {
            LogUtil.me(new ClassCastException("Activity does not implement DrawerController."));
        }
    }

    @Override
    public void showKeyboard() {

        // The input view is made visible first, because afterWait may still have it hidden when
        // the presenter's delayed keyboard call arrives.
        if (mInputPostView != null) {
            if (mInputPostView.getVisibility() != View.VISIBLE) {
                mInputPostView.setVisibility(View.VISIBLE);
            }
            mInputPostView.openEditor();
            ((BaseTimeLineActivity) getActivity()).changeLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void updatePostSummary() {
        // Nothing is sent when no post row is visible.
        final PostSummaryModel model = getCurrentVisiblePostSummary();
        if (model == null) return;

        if (mTimelinePresenter != null) {
            mTimelinePresenter.updatePostSummary(model);
        }
    }

    @Subscribe
    public void deletePost(DeletePostEvent event) {
        // Deletion events for other talks are ignored; matching posts go through onDelete.
        NGGPost post = event.deletePost;
        if (mTalkId.equals(post.getTalkId())) {
            onDelete(post);
        }
    }

    @Subscribe
    public void talkInfoUpdated(TalkInfoChangedEvent event) {
        // Events without a talk id, or for another talk, are ignored.
        if (event == null || TextUtils.isEmpty(event.talkId)) return;
        if (mTalkId != null && mTalkId.equals(event.talkId)) {
            refreshTalkInfo();
        }
    }

    @Override
    public void refreshTalkInfo() {

        // Offers notifications when the talk turns followed while GCM is off, then updates the
        // baseline. An owner's block status decides the header, overriding the earlier check. The
        // tutorial header is shown to the owner as in onFirstTimeShow, and a closed talk ends the
        // activity.
        if (mTimelinePresenter == null) return;
        NGGTalk talk = mTimelinePresenter.getTalk(mTalkId);
        if (talk != null) {

            // Offer notifications when the talk has just been followed.
            if ((mTalkFollow == null || !mTalkFollow) && talk.getFollow() != null && talk.getFollow() && !mTalk.isReceiveGCM()) {
                mTimelinePresenter.showNotificationView(mNotificationSettingView);
            }
            mTalkFollow = talk.getFollow();

            mTalk = talk;
            mAdapter.setTalk(mTalk);
            mShowOwnerHeader = ((mTalk.isTalkFirstOpen() || !mTalk.isHome())) && mTalk.isStarted() && mTalk.hasOwner();
            NGGUser talkOwner = mTalk.getTalkOwner();
            if (talkOwner != null) {
                mShowOwnerHeader = !talkOwner.isBlock();
            }
            mTalkOwnerFollowView.setView(mTalk, this);
            if (!mShowOwnerHeader) {
                mTalkOwnerFollowView.setVisibility(View.GONE);
            }
            if (mTalk.isOwnerTalk(getContext()) && (!AppSettingUtil.loadTalkCustomTutorialSetting(getContext())
                    || !AppSettingUtil.loadTalkCustomTutorialSettable(getContext()))) {
                mTalkCustomTutorialHeader.setVisibility(View.VISIBLE);
                mTalkCustomTutorialHeader.refresh();
                AnimationUtil.fadeIn(mTalkMenuArrow, 300, 300);

                if (CommonUtils.isAndroid5Above()) {
                    mAppBarLayout.setElevation(0);
                }
            }

            sendOwnerHeaderHeight(false);

            if (talk.isClosed()) {
                getActivity().finish();
            }
        }
    }

    private void refreshCurrentTalk() {
        // A failed lookup keeps the current talk, so mTalk is not set to null here.
        if (mTimelinePresenter != null) {
            NGGTalk talk = mTimelinePresenter.getTalk(mTalkId);
            if (talk != null) {
                mTalk = talk;
                mAdapter.setTalk(mTalk);
            }
        }
    }

    private void stopTutorial() {
        // Hides the tutorial and stops its flipper so it stops cycling while hidden.
        mParentView.findViewById(R.id.talk_tutorial).setVisibility(View.GONE);
        ((ViewFlipper) mParentView.findViewById(R.id.talk_tutorial_flipper)).stopFlipping();
    }

    private void saveDraftPost() {
        // Saved only while the input view is visible: the editor text, the presenter's video URI,
        // and the quoted comment, keyed by talk id.
        if (mInputPostView != null
                && mInputPostView.getVisibility() == View.VISIBLE
                && mInputPostView.getEditText() != null) {
            Uri uri = null;
            if (mTimelinePresenter != null) {
                uri = mTimelinePresenter.getVideoUri();
            }
            TalkUtil.saveDraftPost(
                    getContext(),
                    mTalkId,
                    mInputPostView.getEditText().getText().toString(),
                    uri != null ? uri.toString() : null,
                    mTimelinePresenter != null ? mTimelinePresenter.getComment() : null);
        }
    }

    private void restoreDraftPost() {
        // Restores only into an empty editor. A photo found in the saved text is attached if its
        // file still exists, with the video when that file also exists. The text is appended
        // without the photo markup and one leading newline. A quoted comment returns only without
        // an attachment, through onReplyComment with toggleDrawer off.
        if (mInputPostView == null
                || mInputPostView.getEditText() == null
                || !TextUtils.isEmpty(mInputPostView.getEditText().getText())) {
            return;
        }
        final String oldPost = TalkUtil.loadDraftPost(getContext(), mTalkId);
        String photoUriStr = EditTextUtil.getPhotoContents(oldPost);
        String movieUriStr = TalkUtil.loadDraftPostVideo(getContext(), mTalkId);

        boolean isAttachFile = false;
        Uri photoUri = (!TextUtils.isEmpty(photoUriStr) ? Uri.parse(photoUriStr) : null);
        if (photoUri != null && VideoCropUtil.fileExists(getContext(), photoUri)) {
            Uri videoUri = TextUtils.isEmpty(movieUriStr) ? null : Uri.parse(movieUriStr);
            if (videoUri != null && VideoCropUtil.fileExists(getContext(), videoUri) && mTimelinePresenter != null) {
                mTimelinePresenter.setVideoUris(photoUri, videoUri);
                insertImageToEditorFromUri(mInputPostView, photoUri, videoUri);
            } else {
                insertImageToEditorFromUri(mInputPostView, photoUri, null);
            }
            isAttachFile = true;
        }

        if (!TextUtils.isEmpty(oldPost)) {
            String text = EditTextUtil.removePhotoContents(oldPost);
            if (text.startsWith("\n")) {
                text = text.replaceFirst("\n", "");
            }
            EditTextUtil.appendTextToEditText(mInputPostView.getEditText(), text);
        }

        if (!isAttachFile) {
            final CommentInfo comment = TalkUtil.loadDraftPostComment(getContext(), mTalkId);
            if (comment != null) {
                CommentReplyEvent event = new CommentReplyEvent(comment);
                event.toggleDrawer = false;
                onReplyComment(event);
            }
        }
    }

    @Subscribe
    public void twitterRegister(TwitterRegisterStatusEvent event) {
        // Any status event while not logged in with Twitter turns sharing off and deselects the
        // button.
        if (!UserUtil.isLoginWithTwitter(getContext())) {
            mTwitterShare = false;

            if (mInputPostView != null) {
                mInputPostView.setTwitterButtonSelected(false);
            }
        }
    }

    @Subscribe
    public void handleClickTalkCustomEvent(ClickTalkCustomEvent event) {
        // Ignored for another talk or before a talk is known; the setting screen is opened for a
        // result, and RESULT_OK closes the drawer.
        if ((mTalkId != null && !mTalkId.equals(event.talkId)) || mTalk == null) {
            return;
        }
        startActivityForResult(
                new TalkCustomSettingActivity.IntentBuilder(getContext())
                        .talkUiSetting(mTalkUiSetting)
                        .talkName(mTalk.getName())
                        .build(),
                REQUEST_TALK_CUSTOM_SETTING
        );
    }

    @Subscribe
    public void handleClickReadFirstPostEvent(ClickReadFirstPostEvent event) {
        // Matches on either the talk id or the talk code; the progress dialog is shown only when
        // the load actually starts.
        if (mTalkId != null && (!mTalkId.equals(event.talkId) && !mTalkId.equals(event.talkCode))) {
            return;
        }

        toggleDrawer(false);
        if (!mIsLoadingData) {
            showProgressDialog();
            mTimelinePresenter.loadFirstPost(mTalk.getTalkId(), mTalk.getTalkCode());
        }
    }

    @Subscribe
    public void handleClickReadLatestPostEvent(ClickReadLatestPostEvent event) {
        // Unlike the first-post handler, the progress dialog is shown even while a load runs;
        // onFinishLoading dismisses it.
        if (mTalkId != null && (!mTalkId.equals(event.talkId) && !mTalkId.equals(event.talkCode))) {
            return;
        }
        toggleDrawer(false);
        showProgressDialog();
        if (!mIsLoadingData) {
            mTimelinePresenter.loadLatestPost(mTalk.getTalkId());
        }
    }

    @Subscribe
    public void handleTalkCustomTutorialHeaderEvent(TalkCustomTutorialHeaderEvent event) {
        if (mTalkId != null && (!mTalkId.equals(event.talkId))) {
            return;
        }
        // The header hides at once, the menu arrow fades out and elevation returns to 4dp after
        // the fade, and the adapter's header height is measured again. The custom setting opens
        // without waiting for a result.
        mTalkCustomTutorialHeader.setVisibility(View.GONE);
        AnimationUtil.fadeOut(mTalkMenuArrow, 300, new AnimationUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (CommonUtils.isAndroid5Above()) {
                    mAppBarLayout.setElevation(getResources().getDimensionPixelOffset(R.dimen.dp4));
                }
            }
        });
        setOwnerHeaderHeight();

        if (event.openTalkCustomSetting) {
            startActivity(
                    new TalkCustomSettingActivity.IntentBuilder(getContext())
                            .talkUiSetting(mTalkUiSetting)
                            .talkName(mTalk.getName())
                            .build());
        }
    }

    @Override
    public void onLoadHashTagList(List<String> hashTagList) {
        // Suggestions are applied only while resumed.
        if (mInputPostView != null && isResumed()) {
            mInputPostView.setHashTagList(hashTagList);
        }
    }

    @Subscribe
    public void openHashTagList(ClickHashTagButtonEvent event) {
        // Only a selection loads the list, with an empty prefix.
        if (!event.isSelected) {
            return;
        }

        mTimelinePresenter.loadHashTagList("");
    }

    @Subscribe
    public void deleteMediaThumbnail(DeleteThumbFromEditTextEvent event) {
        // Clears the video URIs only while resumed and the pending post is a video.
        if (mInputPostView != null && isResumed() && mTimelinePresenter.isVideoPost()) {
            mTimelinePresenter.clearVideoUris();
        }
    }
}
