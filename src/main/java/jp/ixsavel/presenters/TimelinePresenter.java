/*
 * Runs a talk's timeline screen: it turns composer input into post bodies, picks a post type,
 * saves a local placeholder post, sends it through the timeline model handler and reports each
 * result to the TimelineView. Stamp posts are sent one at a time: a flag and a concurrent queue
 * hold later stamps, and each request's success or failure starts the next one. The paging methods
 * load post lists and wrap the work in onStartLoading and onFinishLoading. Clap taps are batched
 * per post key with delayed Handler runnables, and a Twitter share waits in a local-id map until
 * the server returns the post. Timers and intervals drive UI delays, the header fade and summary
 * polling, and every subscription goes into the inherited mCompositeSubscription.
 */
package jp.ixsavel.presenters;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.api.ApiClient;
import jp.ixsavel.data.api.HashTagApi;
import jp.ixsavel.data.constant.ApplicationConst;
import jp.ixsavel.data.model.ApiResponse;
import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.helpers.VideoThumbnailHelper;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.manager.VideoUploadManager;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.response.GoodResponse;
import jp.ixsavel.model.response.HttpResponseDto;
import jp.ixsavel.model.response.MessageResponse;
import jp.ixsavel.model.response.MovieMultiUploadResponse;
import jp.ixsavel.model.response.MovieUploadResponse;
import jp.ixsavel.model.response.TalkPostGuidesResponse;
import jp.ixsavel.model.view.talk.PostSummaryModel;
import jp.ixsavel.presenters.views.TimelineView;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.event.TalkInfoChangedEvent;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.TimelineModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.FrescoUtil;
import jp.ixsavel.utils.JsonUtil;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.SnackbarUtil;
import jp.ixsavel.utils.SpannableUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.utils.VideoCropUtil;
import jp.ixsavel.view.component.ReTalkToastView;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;

public class TimelinePresenter extends BasePresenter<TimelineView> {
    /**
     * These values are matched against each body's bodyType in getPostType and also serve as post
     * types. The post types 6, 7 and 8 are combinations chosen there: video alone, text plus
     * photo, and text plus video. BODY_TYPE_VIDEO is 8 as a body type, while post type 8 means
     * text plus video.
     */
    private static final int BODY_TYPE_TEXT = 1;
    private static final int BODY_TYPE_STAMP = 2;
    private static final int BODY_TYPE_PHOTO = 3;
    private static final int BODY_TYPE_COMMENT = 4;
    private static final int BODY_TYPE_VIDEO = 8;

    private TimelineModelHandler mTLModelHandler;
    private TalkModelHandler mTalkModelHandler;
    private UserModelHandler mUserModelHandler;

    /**
     * Set by sendPost and resendPost before post runs, because getPostType returns the stamp type
     * for any non-empty list while this is true. postDataClear resets it.
     */
    private boolean mIsStamp = false;
    /**
     * When this and mVideoThumbnailUri are both non-null, isVideoPost is true. castBodyTypes then
     * turns photo bodies into video bodies, and getPostType yields 6 or 8.
     */
    private Uri mVideoUri;
    private Uri mVideoThumbnailUri;
    private CommentInfo mComment;
    /**
     * Supplies the height and width for video bodies and uploads. setVideoUris creates it.
     * clearVideoUris and postDataClear leave it in place, and castBodyTypes creates it when a
     * video post finds it null.
     */
    @Nullable
    private VideoThumbnailHelper mThumbnailHelper;

    /** 投稿が送信された際にのダミーポストデータを保持する */
    private NGGPost mDummyPost;

    /** 連続スタンプ送信を実現するためのフラグ（true:現在、スタンプ送信中） */
    private boolean mIsStampSending = false;

    /**
     * May be null until loadLatestPost, loadTalkInfo, getTalk or setCommentReadMarker fills it.
     * Several requests use its talk id in place of the id passed in.
     */
    @Nullable
    private NGGTalk mTalk;

    /**
     * A Handler created with no arguments binds to the looper of the thread that builds the
     * presenter. Clap tasks are delayed and cancelled through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Holds the local ids of posts that should be shared to Twitter. createDummyPost adds an
     * entry, twitterShare removes it once the share is requested, and resendPost checks it so a
     * retried post keeps the choice.
     */
    private final Map<String, Boolean> mTwitterShareLocalIdMap = new HashMap<>();

    /** スタンプを連続で送信するためのキュー */
    private final Queue<NGGPost> mStampSendingQueue = new ConcurrentLinkedQueue<>();

    /** Map<postKey, runnable> */
    private final HashMap<String, Runnable> mClappedThreadMap = new HashMap<>();

    /**
     * The header alpha of the running fade. Each tick lowers it, and the new value goes to the
     * view.
     */
    private float mTopHeaderCurrentAlpha = 1;
    /**
     * The fade subscription currently running. animateTopHeader replaces it or clears it, and the
     * fade clears it when alpha reaches zero.
     */
    private Subscription mTopHeaderAnimationSubscription;

    /**
     * The talk may be null. Three model handlers are built from the same context.
     */
    public TimelinePresenter(Context context, @Nullable NGGTalk talk, TimelineView view) {
        super(context, view);
        mTalk = talk;
        mTLModelHandler = new TimelineModelHandler(context);
        mTalkModelHandler = new TalkModelHandler(context);
        mUserModelHandler = new UserModelHandler(context);
    }

    /**
     * The helper is built from the video URI, not from the thumbnail, so its height and width
     * describe the video itself.
     */
    public void setVideoUris(Uri thumbnail, Uri uri) {
        mThumbnailHelper = new VideoThumbnailHelper(mContext, uri);
        mVideoThumbnailUri = thumbnail;
        mVideoUri = uri;
    }

    /**
     * Only the two URIs are cleared, so isVideoPost becomes false. The thumbnail helper stays in
     * place.
     */
    public void clearVideoUris() {
        mVideoThumbnailUri = null;
        mVideoUri = null;
    }

    /**
     * createBodyList returns null when the text cannot be parsed. In that case nothing is sent and
     * the first-send flag keeps its value. A Twitter share is never requested for a stamp.
     */
    public void sendPost(Editable editable, String talkId, String talkCode, boolean isStamp, boolean isTwitterShare) {
        List<BodyDto.BaseBodyType> bodyList = createBodyList(editable);
        mIsStamp = isStamp;

        if (bodyList != null) {
            post(bodyList, isTwitterShare && !isStamp, talkId, talkCode);
            // The first-send status is cleared on the first send that gets a body list, whether or
            // not the upload later succeeds.
            if(AppSettingUtil.isFistTimeSendPost(mContext)) {
                AppSettingUtil.savePostSendStatus(mContext, false);
            }
        }
    }

    /**
     * Resends an existing post, so no new placeholder is made and the local id stays the same. Its
     * stored post type decides the stamp mode. The share flag is true only if its local id is
     * still in the share map, that is, if no share was requested for it yet.
     */
    public void resendPost(String talkId, String talkCode, NGGPost ngePost) {
        mIsStamp = ngePost.getPostType() == BODY_TYPE_STAMP;

        post(ngePost.getBodyList(), talkId, talkCode, ngePost, mTwitterShareLocalIdMap.containsKey(ngePost.getLocalId()));
    }

    public void post(List<BodyDto.BaseBodyType> bodyList, boolean isTwitterShare, String talkId, String talkCode) {
        post(bodyList, talkId, talkCode, null, isTwitterShare);
    }

    /**
     * Dispatches on the post type from getPostType. In each case a placeholder is created only
     * when ngePost is null, and mDummyPost holds the post being sent. An empty list gives -1,
     * which matches no case, so nothing happens. For example, text plus photo gives 7 and goes to
     * requestTalkMultiPhotoPost.
     */
    public void post(List<BodyDto.BaseBodyType> bodyList, String talkId, String talkCode, @Nullable NGGPost ngePost, boolean isTwitterShare) {
        List<BodyDto.BaseBodyType> postBodyList = new ArrayList<>();

        int postType = getPostType(bodyList);
        switch (postType) {
            case BODY_TYPE_TEXT:
                List<BodyDto.BaseBodyType> bodies = castBodyTypes(bodyList);
                mDummyPost = null == ngePost ? createDummyPost(bodies, talkId, talkCode, postType, isTwitterShare) : ngePost;
                requestTalkPost(talkId, mDummyPost);
                break;
            case BODY_TYPE_STAMP:
                // A stamp is sent only when the first body is a stamp body. Otherwise the case
                // does nothing.
                if (bodyList.get(0) instanceof BodyDto.BodyType2) {
                    BodyDto.BodyType2 body = (BodyDto.BodyType2) bodyList.get(0);

                    postBodyList.add(body);
                    mDummyPost = null == ngePost ? createDummyPost(postBodyList, talkId, talkCode, postType, false) : ngePost;

                    // When no stamp is in flight, this one is sent at once and raises the flag.
                    // Otherwise it waits in the queue, and the callbacks in requestTalkPost start
                    // it later. Stamp placeholders are never shared to Twitter.
                    if (!mIsStampSending) {
                        mIsStampSending = true;
                        requestTalkPost(talkId, mDummyPost);
                    } else {
                        mStampSendingQueue.add(mDummyPost);
                    }
                }

                break;

            case BODY_TYPE_PHOTO:
                // The photo path reads only the first body and casts it to a photo body, so it
                // expects a list holding a single photo. Its image string is parsed into the URI
                // that is uploaded.
                BodyDto.BodyType3 bodyType3 = (BodyDto.BodyType3) bodyList.get(0);
                postBodyList.add(bodyType3);

                mDummyPost = null == ngePost ? createDummyPost(postBodyList, talkId, talkCode, postType, isTwitterShare) : ngePost;
                requestTalkImageUpload(Uri.parse(bodyType3.image), mDummyPost);
                break;

            case BODY_TYPE_COMMENT:
                // Saves the replied-to comment locally before the post is sent. createComment does
                // nothing when the comment or its user or comment data is missing.
                createComment(mComment);

                bodies = castBodyTypes(bodyList);
                mDummyPost = null == ngePost ? createDummyPost(bodies, talkId, talkCode, postType, isTwitterShare) : ngePost;
                requestTalkPost(talkId, mDummyPost);
                break;
            // Post type 6 is a video without text.
            case 6:
                bodies = castBodyTypes(bodyList);
                mDummyPost = null == ngePost ? createDummyPost(bodies, talkId, talkCode, postType, isTwitterShare) : ngePost;
                requestVideoUpload(mDummyPost);
                break;
            // Post type 7 is text together with a photo.
            case 7:
                bodies = castBodyTypes(bodyList);
                mDummyPost = null == ngePost ? createDummyPost(bodies, talkId, talkCode, postType, isTwitterShare) : ngePost;
                requestTalkMultiPhotoPost(mDummyPost);
                break;
            // Post type 8 is text together with a video.
            case 8:
                bodies = castBodyTypes(bodyList);
                mDummyPost = null == ngePost ? createDummyPost(bodies, talkId, talkCode, postType, isTwitterShare) : ngePost;
                requestVideoMultiUpload(mDummyPost);
                break;
        }
    }

    /**
     * Skipped when either the talk id or the post id is missing.
     */
    private void requestTwitterShare(String talkId, Integer postId){
        if (TextUtils.isEmpty(talkId) || null == postId){
            return;
        }

        mCompositeSubscription.add(mTLModelHandler.requestTalkPostTwitterShare(talkId, postId)
                .subscribe(new CrashlyticsObserver<Void>() {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        super.onNext(aVoid);
                    }
                }));
    }

    /**
     * Resets the composer state after a photo or video upload succeeds. It leaves the thumbnail
     * helper and mDummyPost as they are.
     */
    public void postDataClear() {
        mIsStamp = false;
        mVideoUri = null;
        mVideoThumbnailUri = null;
        mComment = null;
    }

    /**
     * 入力したテキストからPOSTデータの種類を解析する.
     */
    private List<BodyDto.BaseBodyType> createBodyList(Editable text) {
        // A comment reply puts its comment body first, and the bodies parsed from the text follow
        // it. Any throwable from the parser makes the method return null, which sendPost treats as
        // nothing to send.
        List<BodyDto.BaseBodyType> bodies = new ArrayList<>();

        // コメント＆スタンプ対応
        if (isComment()) {
            BodyDto.BodyType4 bodyType4 = new BodyDto.BodyType4();
            bodyType4.commentId = mComment.commentId;
            bodies.add(0, bodyType4);
        }

        try {
            List<BodyDto.BaseBodyType> postBodyList = SpannableUtil.parseEditableToPostBody(text);
            bodies.addAll(postBodyList);
        } catch (Throwable e) {
            return null;
        }

        return bodies;
    }

    /**
     * Copies the bodies of known types into a new list and drops any other type. A comment body is
     * moved to the front. When isVideoPost is true, a photo body becomes a video body. For
     * example, [text, photo] with video URIs set becomes [text, video], whose video body takes the
     * video URI, the photo's thumbnail and the helper's size.
     */
    private List<BodyDto.BaseBodyType> castBodyTypes(List<BodyDto.BaseBodyType> bodyList) {
        List<BodyDto.BaseBodyType> castBodyList = new ArrayList<>();

        for (BodyDto.BaseBodyType body : bodyList) {
            if (body instanceof BodyDto.BodyType1) {
                castBodyList.add((BodyDto.BodyType1) body);

            } else if (body instanceof BodyDto.BodyType2) {
                // スタンプ
                castBodyList.add((BodyDto.BodyType2) body);

            } else if (body instanceof BodyDto.BodyType3) {
                // 動画投稿の場合は写真bodyを動画bodyに置き換える
                if (isVideoPost()) {
                    BodyDto.BodyType3 bodyType3 = (BodyDto.BodyType3) body;
                    BodyDto.BodyType8 body8 = new BodyDto.BodyType8();
                    body8.movieUrlHls = mVideoUri.toString();
                    body8.thumbnailUrl = bodyType3.thumbnail;
                    // Builds the helper from the photo's thumbnail and the current video URI when
                    // none exists yet, so that the height and width can be read below.
                    if (mThumbnailHelper == null) {
                        setVideoUris(Uri.parse(bodyType3.thumbnail), mVideoUri);
                    }
                    body8.height = mThumbnailHelper.getHeight();
                    body8.width = mThumbnailHelper.getWidth();
                    castBodyList.add(body8);
                } else {
                    castBodyList.add((BodyDto.BodyType3) body);
                }
            } else if (body instanceof BodyDto.BodyType4) {
                // コメント
                castBodyList.add(0, (BodyDto.BodyType4) body);

            } else if(body instanceof BodyDto.BodyType8) {
                castBodyList.add((BodyDto.BodyType8) body);
            }
        }
        return castBodyList;
    }

    /**
     * A null post ends the stamp chain: onError and onNext pass in the queue's poll(), which is
     * null once the queue is empty. The request runs on the IO scheduler, and its callbacks run on
     * the main thread.
     */
    private void requestTalkPost(String talkId, NGGPost ngePost) {
        if (ngePost == null) {
            mIsStampSending = false;
            return;
        }

        mCompositeSubscription.add(
                mTLModelHandler.requestTalkPost(talkId, ngePost.getLocalId(), ngePost.getPostType(), ngePost.getBodyList())
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<NGGPost>() {
                            /** true once this request has started the next queued stamp */
                            private boolean mNextStarted = false;

                            // Clears the sending flag only if onNext did not start the next queued
                            // stamp. Otherwise a new stamp could skip the queue while the next one
                            // is still in flight.
                            @Override
                            public void onCompleted() {
                                if (!mNextStarted) {
                                    mIsStampSending = false;
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The view gets the failed post itself, so it can mark that post
                                // as failed.
                                mView.onPostError(ngePost);

                                // On failure the queue head is dropped only if it is this same
                                // post, matched by local id. For a stamp the next queued stamp is
                                // then started, or the flag is cleared when none is left.
                                if (mStampSendingQueue.peek() != null && mStampSendingQueue.peek().getLocalId().equals(ngePost.getLocalId())) {
                                    mStampSendingQueue.poll();
                                }
                                // Only a stamp continues the chain after a failure. The next
                                // stamp, or null, goes to requestTalkPost. A failed non-stamp post
                                // does not touch the flag.
                                if (ngePost.isStamp()) {
                                    requestTalkPost(talkId, mStampSendingQueue.poll());
                                }
                            }

                            @Override
                            public void onNext(NGGPost post) {
                                // The share runs first, so the post's server id is used while its
                                // local id is still in the share map.
                                twitterShare(post);

                                mView.onPostSuccess(post);

                                // スタンプキューの処理
                                synchronized (mStampSendingQueue) {
                                    // Both the success analytics and the queue steps apply only to
                                    // stamps.
                                    if (post.isStamp()) {
                                        AnswersLogManager.getInstance().sendSendStamp(post.getBodyList());

                                        // Drops the queue head if it is this same post, matched by
                                        // local id, so the post is not sent a second time.
                                        if (mStampSendingQueue.peek() != null && mStampSendingQueue.peek().getLocalId().equals(post.getLocalId())) {
                                            mStampSendingQueue.poll();
                                        }

                                        // Marks this request as having started the next stamp, so
                                        // its onCompleted leaves the sending flag set.
                                        if (!mStampSendingQueue.isEmpty()) {
                                            mNextStarted = true;
                                            requestTalkPost(talkId, mStampSendingQueue.poll());
                                        }
                                    }
                                }
                            }
                        })
        );
    }

    /**
     * Clears Fresco's memory cache first, then uploads the post together with the image URI. On
     * success it clears the composer state, tells the view, requests any pending share and deletes
     * the local image through CommonUtils.removeImage.
     */
    private void requestTalkImageUpload(final Uri uri, NGGPost ngePost) {

        FrescoUtil.removeAllMemoryCached();

        if (mTLModelHandler != null) {
            mCompositeSubscription.add(mTLModelHandler.requestTalkPost(
                    ngePost.getTalkId(),
                    ngePost.getLocalId(), ngePost.getPostType(),
                    ngePost.getBodyList(),
                    uri
            ).subscribe(new Observer<NGGPost>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    if (mView != null) {
                        SnackbarUtil.showSnackBar(mView.getCurrentView(), "写真のアップロードに失敗しました");
                    }
                    LogUtil.me(e);
                    // Unlike requestTalkPost, this reports the error with null instead of the
                    // failed post.
                    mView.onPostError(null);
                }

                @Override
                public void onNext(NGGPost post) {
                    postDataClear();

                    if (mView != null) {
                        SnackbarUtil.showSnackBar(mView.getCurrentView(), "写真のアップロードを完了しました");

                        twitterShare(post);

                        mView.onPostSuccess(post);
                    }

                    CommonUtils.removeImage(mContext, uri);
                }
            }));
        }
    }

    /**
     * Needs the thumbnail helper for the video's height and width, and reports an error with the
     * post when it is missing. When the post stores a video or thumbnail URL, as a resent post
     * does, that URL is used. Otherwise the presenter's current URIs are used.
     */
    private void requestVideoUpload(NGGPost post) {
        FrescoUtil.removeAllMemoryCached();

        if (mThumbnailHelper == null) {
            mView.onPostError(post);
            return;
        }

        VideoUploadManager videoUploadManager = new VideoUploadManager(mContext);
        String videoUrl = post.getVideoUrl();
        // For example, a resent post with a stored video URL uploads that file, while a new post
        // uploads mVideoUri.
        final Uri videoUri = videoUrl != null ? Uri.parse(videoUrl) : mVideoUri;

        String thumbnailUrl = post.getThumbnail();
        Uri thumbnailUri = thumbnailUrl != null ? Uri.parse(thumbnailUrl) : mVideoThumbnailUri;
        mCompositeSubscription.add(videoUploadManager.uploadVideo(
               post.getTalkId(),
                post.getLocalId(),
                thumbnailUri,
                videoUri,
                mThumbnailHelper.getHeight(),
                mThumbnailHelper.getWidth()
        )
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<MovieUploadResponse, Observable<MovieUploadResponse>>() {
                    // Shows the in-progress snackbar for each upload response and passes the
                    // response on unchanged.
                    @Override
                    public Observable<MovieUploadResponse> call(MovieUploadResponse movieUploadResponse) {
                        if (mView != null) {
                            SnackbarUtil.showSnackBar(mView.getCurrentView(), "動画をアップロード中です");
                        }

                        return Observable.just(movieUploadResponse);
                    }
                })
                .subscribe(new Observer<MovieUploadResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (mView != null) {
                    SnackbarUtil.showSnackBar(mView.getCurrentView(), "動画のアップロードに失敗しました");
                }
                LogUtil.me(e);
                mView.onPostError(null);
            }

            @Override
            public void onNext(MovieUploadResponse movieUploadResponse) {
                // After a successful upload the local video and thumbnail files are removed, the
                // composer state is cleared, and the view gets the response's local id to match
                // the placeholder.
                VideoCropUtil.removeVideo(mContext, videoUri);
                CommonUtils.removeImage(mContext, thumbnailUri);

                postDataClear();

                mView.onVideoPostSuccess(movieUploadResponse.localId);

                if (mView != null) {
                    SnackbarUtil.showSnackBar(mView.getCurrentView(), "動画のアップロードが完了しました");
                }
            }
        }));
    }

    /**
     * Sends post type 7 with the whole body list plus the image of the last photo body in it.
     * After success the local image is removed.
     */
    private void requestTalkMultiPhotoPost(NGGPost ngePost) {
        List<BodyDto.BaseBodyType> bodyList = ngePost.getBodyList();

        BodyDto.BodyType3 bodyType3 = new BodyDto.BodyType3();
        // When several photo bodies are present, the last one wins, because each match overwrites
        // the previous.
        for (BodyDto.BaseBodyType baseBody : bodyList) {
            if (baseBody instanceof BodyDto.BodyType3) {
                bodyType3 = (BodyDto.BodyType3) baseBody;
            }
        }

        final Uri uri = Uri.parse(bodyType3.image);

        List<BodyDto.BaseBodyType> copyBodyList = new ArrayList<>(bodyList);
        copyBodyList.remove(bodyType3);

        mCompositeSubscription.add(mTLModelHandler.requestTalkPost(ngePost.getTalkId(), ngePost.getLocalId(), 7, bodyList, uri)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NGGPost>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                        mView.onPostError(null);
                    }

                    @Override
                    public void onNext(NGGPost post) {
                        twitterShare(post);
                        mView.onPostSuccess(post);
                        CommonUtils.removeImage(mContext, uri);
                    }
                }));
    }

    /**
     * Uploads the last video body's file, using that body's height and width. It returns without
     * calling the view when the list has no video body.
     */
    private void requestVideoMultiUpload(NGGPost post) {
        List<BodyDto.BaseBodyType> bodyList = post.getBodyList();
        VideoUploadManager videoUploadManager = new VideoUploadManager(mContext);

        BodyDto.BodyType8 body8 = null;
        for (BodyDto.BaseBodyType body : bodyList) {
            if (body instanceof BodyDto.BodyType8) {
                body8 = (BodyDto.BodyType8) body;
            }
        }

        if (body8 == null) {
            return;
        }

        // The video body is removed from the list returned by getBodyList before upload, so only
        // the other bodies go with the multi-upload request.
        bodyList.remove(body8);

        String videoUrl = post.getVideoUrl();
        // As in requestVideoUpload, a URL stored on the post takes priority over the presenter's
        // current URIs.
        final Uri videoUri = videoUrl != null ? Uri.parse(videoUrl) : mVideoUri;

        String thumbnailUrl = post.getThumbnail();
        Uri thumbnailUri = thumbnailUrl != null ? Uri.parse(thumbnailUrl) : mVideoThumbnailUri;
        mCompositeSubscription.add(videoUploadManager.multiUploadVideo(
                videoUri,
                thumbnailUri,
                body8.height,
                body8.width,
                post.getTalkId(),
                post.getLocalId(),
                post.getPostType(),
                bodyList
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MovieMultiUploadResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.me(e);
                        mView.onPostError(null);
                    }

                    @Override
                    public void onNext(MovieMultiUploadResponse response) {
                        // The local video file is removed only when a video URI was known.
                        if (videoUri != null) {
                            VideoCropUtil.removeVideo(mContext, videoUri);
                        }

                        if (mView != null) {
                            SnackbarUtil.showSnackBar(mView.getCurrentView(), "動画をアップロード中です");
                            mView.onVideoPostSuccess(response.localId);
                        }

                        postDataClear();
                    }
                }));
    }

    // db insert
    private NGGPost createDummyPost(List<BodyDto.BaseBodyType> bodies, String talkId, String talkCode, int postType, boolean isTwitterShare) {
        NGGPost ngePost = new NGGPost();

        ngePost.setTalkId(talkId);
        ngePost.setTalkCode(talkCode);
        ngePost.setPostId(Integer.MAX_VALUE);
        String localId = UUID.randomUUID().toString();
        ngePost.setSender(UserUtil.loadLoginUserId(mContext));
        ngePost.setPostType(postType);
        ngePost.setLocalId(localId);
        ngePost.setPostKey(localId);
        ngePost.setCreationDate(new Date());
        ngePost.setBody(JsonUtil.bodyListToString(bodies));
        // Marks the placeholder as sending. loadErrorOrSendingPost asks for posts in that state or
        // in error.
        ngePost.setSending();

        mTLModelHandler.insertOrUpdatePost(ngePost);

        mView.onDummyPostCreated(ngePost);

        // Records the share request under the new local id. twitterShare reads it once the server
        // returns the post.
        if(isTwitterShare){
            mTwitterShareLocalIdMap.put(localId, true);
        }

        return ngePost;
    }

    /**
     * Returns the last post passed to post, whether new or resent. It may be null before the first
     * send.
     */
    public NGGPost getCurrentSendingPost(){
        return mDummyPost;
    }

    /**
     * isStamp -> 2
     * text and photo -> 7
     * text -> 1
     * photo -> 3
     */
    public int getPostType(List<BodyDto.BaseBodyType> bodyList) {
        // An empty or null list gives -1. Stamp mode gives 2 for any non-empty list, and any
        // comment body returns 4 at once. Stamp bodies count as text. The later checks override
        // the earlier ones: photo only gives 3, text only gives 1, no text with video gives 6,
        // text plus photo gives 7, and text with video gives 8. For example, [text, photo] with
        // video URIs set is first 7, then 8. A list holding only unknown types stays at -1.
        int postType = -1;
        boolean isText = false;
        boolean isPhoto = false;
        boolean isVideo = false;

        if (null == bodyList || bodyList.isEmpty()) {
            return postType;
        }

        if (mIsStamp) {
            return BODY_TYPE_STAMP;
        }

        for (BodyDto.BaseBodyType bodyType : bodyList) {
            switch (bodyType.bodyType) {
                case BODY_TYPE_PHOTO:
                    isPhoto = true;
                    break;
                case BODY_TYPE_TEXT:
                    isText = true;
                    break;
                case BODY_TYPE_STAMP:
                    isText = true;
                    break;
                case BODY_TYPE_COMMENT:
                    return BODY_TYPE_COMMENT;
                case BODY_TYPE_VIDEO:
                    isVideo = true;
                    break;
            }
        }

        if (!isText && isPhoto) {
            postType = BODY_TYPE_PHOTO;
        } else if (isText && !isPhoto) {
            postType = BODY_TYPE_TEXT;
        }

        // A video is detected either from a video body or from the presenter's video URIs, so
        // photo bodies of a video post still give 6 or 8.
        if (!isText && (isVideoPost() || isVideo)) {
            postType = 6;
        }

        if (isText && isPhoto) {
            postType = 7;
        }

        if (isText && (isVideoPost() || isVideo)) {
            postType = 8;
        }

        return postType;
    }

    // *************************************************************************
    // model
    // *************************************************************************

    public void updatePostSummary(PostSummaryModel model) {
        // Skipped when the model is null or has no post ids or talk id. The count-and-posts pair
        // is passed to the view unchanged.
        if (model == null || TextUtils.isEmpty(model.postIds)
                || TextUtils.isEmpty(model.talkId)) {
            return;
        }

        mCompositeSubscription.add(mTLModelHandler.requestPostActionCount(model.talkId, model.postIds)
                .subscribe(new CrashlyticsObserver<Pair<Integer, Map<Integer, NGGPost>>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Pair<Integer, Map<Integer, NGGPost>> integerMapPair) {
                        mView.onGetPostSummary(integerMapPair);
                    }
                }));
    }

    /**
     * Loads the posts before postId. An error still ends the loading state but passes nothing to
     * the view.
     */
    public void loadPreviousPost(String talkId, String talkCode, int postId) {
        mView.onStartLoading();
        mCompositeSubscription.add(mTLModelHandler.requestPreviousPostList(talkId, talkCode, postId)
                .subscribe(new Observer<List<NGGPost>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mView.onFinishLoading();
                    }

                    @Override
                    public void onNext(List<NGGPost> postList) {
                        mView.onLoadPreviousPostSuccess(postList);
                        mView.onFinishLoading();
                    }
                }));
    }

    /**
     * Fetches the talk first and caches it, then asks for previous posts from lastPostId + 1 so
     * that the last post is part of the result. For example, a last post id of 120 requests from
     * 121.
     */
    public void loadLatestPost(String talkId) {
        mView.onStartLoading();
        mCompositeSubscription.add(mTLModelHandler.requestOneTalkInfo(talkId)
                .flatMap(new Func1<NGGTalk, Observable<List<NGGPost>>>() {
                    @Override
                    public Observable<List<NGGPost>> call(NGGTalk talk) {
                        mTalk = talk;

                        return mTLModelHandler.requestPreviousPostList(
                                talk.getTalkId(),
                                talk.getTalkCode(),
                                (int) (talk.getLastPostId() + 1));
                    }
                })
                .subscribe(new CrashlyticsObserver<List<NGGPost>>() {
                    @Override
                    public void onNext(List<NGGPost> nggPosts) {
                        mView.onFinishLoading();
                        mView.onLoadLatestPostSuccess(nggPosts);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mView.onFinishLoading();
                    }
                }));
    }

    /**
     * Loads from post id 0. When the page is not empty but has fewer than five posts that are not
     * deleted, it pages further from the last post in the list. For example, eight posts with four
     * deleted gives four, so footerPaging runs.
     */
    public void loadFirstPost(String talkId, String talkCode) {
        mView.onStartLoading();

        Observable<List<NGGPost>> requestPostObservable =
                mTLModelHandler.requestNextPostList(talkId, talkCode, 0);

        mCompositeSubscription.add(requestPostObservable
                        .subscribe(new CrashlyticsObserver<List<NGGPost>>() {
                            @Override
                            public void onError(Throwable e) {
                                mView.onFinishLoading();
                                super.onError(e);
                            }

                            @Override
                            public void onNext(List<NGGPost> postList) {
                                mView.onFinishLoading();
                                mView.onLoadFirstPostSuccess(postList);

                                if (postList.size() > 0 && validPostsCount(postList) < 5) {
                                    NGGPost footerPost = postList.get(postList.size() - 1);
                                    footerPaging(talkId, footerPost);
                                }
                            }
                        }
                ));
    }

    /**
     * Reads the talk from local storage, tells the view the talk and the footer's post id, then
     * requests the posts after that id.
     */
    public void footerPaging(String talkId, final NGGPost footerPost) {
        mView.onStartLoading();

        mCompositeSubscription.add(mTLModelHandler.getTalkWithObservable(talkId)
                .flatMap(new Func1<NGGTalk, Observable<List<NGGPost>>>() {
                    @Override
                    public Observable<List<NGGPost>> call(NGGTalk ngeTalk) {
                        mView.onGetTalkEntityFromLocal(ngeTalk, (int)footerPost.getPostId());

                        return mTLModelHandler.requestNextPostList(
                                ngeTalk.getTalkId(),
                                ngeTalk.getTalkCode(),
                                (int) footerPost.getPostId());
                    }
                })
                .subscribe(new Observer<List<NGGPost>>() {
                    @Override
                    public void onCompleted() {
                        mView.onFinishLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mView.onFinishLoading();
                    }

                    @Override
                    public void onNext(List<NGGPost> postList) {
                        mView.onFooterPagingSuccess(postList);
                        mView.onFinishLoading();
                    }
                }));
    }

    /**
     * Loads the posts still in error or sending state and hands them to the view as a footer page.
     */
    public void loadErrorOrSendingPost(String talkId) {
        mView.onStartLoading();

        mCompositeSubscription.add(mTLModelHandler.requestErrorOrSendingPostList(talkId)
                .filter(new Func1<List<NGGPost>, Boolean>() {
                    @Override
                    public Boolean call(List<NGGPost> postList) {
                        for (NGGPost post : postList) {
                            // A single video post whose local file is gone makes the filter drop
                            // the whole list, so the view then gets none of those posts.
                            if (post.isVideoPost() && !VideoCropUtil.fileExists(mContext, Uri.parse(post.getVideoUrl()))) {
                                return false;
                            }
                        }

                        return true;
                    }
                })
                .subscribe(new CrashlyticsObserver<List<NGGPost>>() {
                    @Override
                    public void onCompleted() {
                        mView.onFinishLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mView.onFinishLoading();
                    }

                    @Override
                    public void onNext(List<NGGPost> postList) {
                        mView.onFooterPagingSuccess(postList);
                        mView.onFinishLoading();
                    }
                }));
    }

    // *************************************************************************
    // コメント対応
    // *************************************************************************
    private boolean isComment() {
        return mComment != null;
    }

    /**
     * When a comment is set, the next sendPost puts a comment body first, and getPostType returns
     * 4.
     */
    public void setComment(CommentInfo comment) {
        mComment = comment;
    }

    public CommentInfo getComment() {
        return mComment;
    }

    /**
     * コメントデータをNGGCommentに保存.
     *
     * @param comment コメントオブジェクト
     * @return NGGCommentオブジェクト
     */
    private NGGComment createComment(CommentInfo comment) {
        // Returns null, and saves nothing, when the comment or its user or comment data is
        // missing.
        if (comment == null || comment.userDto == null || comment.commentDto == null) {
            return null;
        }

        return mTLModelHandler.insertOrUpdateComment(comment.commentDto, comment.userDto);
    }

    /**
     * Both URIs must be set. setVideoUris sets them together, and clearVideoUris and postDataClear
     * clear them.
     */
    public boolean isVideoPost() {
        return mVideoUri != null && mVideoThumbnailUri != null;
    }

    public Uri getVideoUri() {
        return mVideoUri;
    }

    /**
     * Re-posts an existing post into another talk. The new post has type 5 and holds a single
     * BodyType7 that points at the original post by post id, talk id and local id. Nothing happens
     * when the target id is empty or the post or toast view is null.
     */
    public void reTalk(final String toReTalkTalkId, final NGGPost toReTalkPost, final ReTalkToastView reTalkToastView, final String talkIdOrCode) {
        if (TextUtils.isEmpty(toReTalkTalkId) || toReTalkPost == null || reTalkToastView == null) {
            return;
        }

        final List<BodyDto.BaseBodyType> bodyList = new ArrayList<>();
        BodyDto.BodyType7 bodyType7 = new BodyDto.BodyType7();

        bodyType7.postId = (int) toReTalkPost.getPostId();
        bodyType7.talkId = toReTalkPost.getTalkId();
        bodyType7.localId = toReTalkPost.getLocalId();
        bodyList.add(bodyType7);

        // Reads the target talk locally, then zips the new post's response with it, so the toast
        // gets the target talk once the post request returns.
        mCompositeSubscription.add(mTLModelHandler.getTalkWithObservable(toReTalkTalkId)
                .flatMap(new Func1<NGGTalk, Observable<Pair<NGGPost, NGGTalk>>>() {
                    @Override
                    public Observable<Pair<NGGPost, NGGTalk>> call(NGGTalk talk) {
                        return Observable.zip(
                                mTLModelHandler.requestTalkPost(
                                        toReTalkTalkId,
                                        UUID.randomUUID().toString(),
                                        5,
                                        bodyList
                                ),
                                Observable.just(talk),
                                new Func2<NGGPost, NGGTalk, Pair<NGGPost, NGGTalk>>() {
                                    @Override
                                    public Pair<NGGPost, NGGTalk> call(NGGPost post, NGGTalk talk) {
                                        return Pair.create(post, talk);
                                    }
                                }
                        );
                    }
                })
                .subscribe(new CrashlyticsObserver<Pair<NGGPost, NGGTalk>>() {
                    @Override
                    public void onNext(Pair<NGGPost, NGGTalk> listPair) {
                        // The first argument is the current talk's id when it is cached, and
                        // otherwise the id or code passed in.
                        reTalkToastView.setTalk(mTalk == null ? talkIdOrCode : mTalk.getTalkId(), listPair.second);
                    }
                })
        );
    }

    /**
     * Each tap raises the post's local count, cancels the task pending for the same post key and
     * schedules a new one after CLAP_INTERVAL. Taps closer together than the interval therefore
     * collapse into one request sent after the last tap. For example, three quick taps send one
     * request with a count of 3.
     */
    public void clap(NGGPost post) {
        if (post == null) {
            return;
        }

        post.incrementClappedCount();

        if (mClappedThreadMap.get(post.getPostKey()) != null) {
            mHandler.removeCallbacks(mClappedThreadMap.get(post.getPostKey()));
            mClappedThreadMap.remove(post.getPostKey());
        }

        Runnable task = createClapTask(post);

        mClappedThreadMap.put(post.getPostKey(), task);
        mHandler.postDelayed(task, ApplicationConst.CLAP_INTERVAL);
    }

    /**
     * Removes the pending task for the post key. The count already added to the post stays there
     * and goes out with the next clap task.
     */
    public void cancelClap(NGGPost post) {
        if (post == null) {
            return;
        }

        if (mClappedThreadMap.get(post.getPostKey()) != null) {
            mHandler.removeCallbacks(mClappedThreadMap.get(post.getPostKey()));
            mClappedThreadMap.remove(post.getPostKey());
        }
    }

    /**
     * Builds the delayed task that sends a post's collected clap count. The server's total then
     * updates the stored post.
     */
    private Runnable createClapTask(final NGGPost post) {
        return new Runnable() {

            @Override
            public void run() {
                // Sends the number of taps collected since the last request and clears the count
                // at once, so taps made while it is sent wait for the next request and taps that
                // fail are not resent.
                final Runnable task = this;
                final int sentCount = post.getClappedCount();
                post.setClappedCount(0);
                mCompositeSubscription.add(mTLModelHandler.requestGood(post.getTalkId(), post.getPostId(), sentCount)
                        .subscribe(new Observer<GoodResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onNext(GoodResponse response) {
                                if (mTalkModelHandler != null) {
                                    // The database copy found by post key is preferred, and the
                                    // in-memory post is the fallback. The good count is set to the
                                    // server's total, not to the local sum.
                                    NGGPost dbPost = mTalkModelHandler.getPost(post.getPostKey());
                                    dbPost = dbPost == null ? post : dbPost;
                                    dbPost.setGood((long) response.totalCount);
                                    dbPost.safeUpdate();

                                    // Clears the map entry for this key once the request has
                                    // finished, unless a newer task has replaced it. Otherwise a
                                    // later tap would try to cancel a task that already ran.
                                    Runnable clapTask = mClappedThreadMap.get(dbPost.getPostKey());
                                    if(clapTask == task){
                                        mClappedThreadMap.remove(dbPost.getPostKey());
                                        mHandler.removeCallbacks(clapTask);
                                    }
                                }
                            }
                        }));
            }
        };
    }

    /**
     * Marks the post deleted and saves it before asking the server, so a second call returns
     * early. The toast appears only after the server request succeeds.
     */
    public void deletePost(NGGPost post) {
        if (post.isDeleted()) {
            return;
        }

        post.setDelete(true);
        post.safeUpdate();

        mCompositeSubscription.add(mTalkModelHandler.requestTalkPostDelete(post.getTalkId(), (int) post.getPostId())
                .subscribe(new CrashlyticsObserver<Void>() {
                    @Override
                    public void onNext(Void aVoid) {
                        if (mView != null) {
                            Toast.makeText(mContext, "投稿を削除しました", Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
    }

    /**
     * Needs both a view and a cached talk. The view gets the talk's first-open and home flags.
     */
    public void showNotificationViewIfFirstTime() {
        if (mView == null || mTalk == null) {
            return;
        }

        mView.onFirstTimeShow(mTalk.isTalkFirstOpen(), mTalk.isHome());
    }

    /**
     * Caches the loaded talk before passing it to the view.
     */
    public void loadTalkInfo(String talkId) {
        mCompositeSubscription.add(mTLModelHandler.requestOneTalkInfo(talkId)
                .subscribe(new Observer<NGGTalk>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mView.onLoadTalkInfoError(e);
                    }

                    @Override
                    public void onNext(NGGTalk talk) {
                        mTalk = talk;

                        mView.onLoadTalkInfoSuccess(mTalk);
                    }
                })
        );
    }

    /**
     * Prefers the cached talk's id over the argument. The same choice applies in endWatch and
     * sendLastReadPostId.
     */
    public void startWatch(String talkId) {
        mCompositeSubscription.add(mTLModelHandler.requestTalkWatchStart(mTalk != null ? mTalk.getTalkId() : talkId)
                .subscribe(new CrashlyticsObserver<HttpResponseDto>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        super.onError(e);
                    }

                    @Override
                    public void onNext(HttpResponseDto httpResponseDto) {
                        super.onNext(httpResponseDto);
                    }
                })
        );
    }

    public void endWatch(String talkId) {
        mCompositeSubscription.add(mTLModelHandler.requestTalkWatchEnd(mTalk != null ? mTalk.getTalkId() : talkId)
                .subscribe(new CrashlyticsObserver<HttpResponseDto>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        super.onError(e);
                    }

                    @Override
                    public void onNext(HttpResponseDto httpResponseDto) {
                        super.onNext(httpResponseDto);
                    }
                })
        );
    }

    /**
     * fromPostId 開始位置, nullの場合は最新のポストから取得する.
     */
    public void loadTimeline(NGGTalk ngeTalk, Integer fromPostId) {
        // A null fromPostId loads the latest posts. Otherwise the next-post list starts at
        // fromPostId - 1 so the given post is included: 50 requests from 49.
        mView.onStartLoading();

        Observable<List<NGGPost>> requestPostObservable =
                fromPostId == null
                        ? mTLModelHandler.requestLatestPostList(ngeTalk.getTalkId(), ngeTalk.getTalkCode())
                        : mTLModelHandler.requestNextPostList(ngeTalk.getTalkId(), ngeTalk.getTalkCode(), fromPostId - 1);

        mCompositeSubscription.add(requestPostObservable
                        .subscribe(new CrashlyticsObserver<List<NGGPost>>() {
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                super.onError(e);

                                mView.onLoadTimelineError(e);
                                mView.onFinishLoading();
                            }

                            @Override
                            public void onNext(List<NGGPost> postList) {
                                // Counts the posts that have content. A post with an empty body,
                                // the literal body "null" or the deleted flag lowers the count.
                                // For example, ten posts with two deleted and one with body "null"
                                // report 7.
                                int cnt = postList.size();
                                for (NGGPost ngePost : postList) {
                                    if (!TextUtils.isEmpty(ngePost.getBody())
                                            && !ngePost.getBody().equals("null")
                                            && !ngePost.isDeleted()) {
                                        continue;
                                    }
                                    cnt--;
                                }
                                mView.onLoadTimelineSuccess(postList, cnt);
                                mView.onFinishLoading();
                            }
                        })
        );
    }

    /**
     * Reads the talk from the local model and replaces the cached talk, which may become null.
     */
    public NGGTalk getTalk(String talkId) {
        mTalk = mTLModelHandler.getTalk(talkId);
        return mTalk;
    }

    public void startNoticeObservable(String talkId) {
        mCompositeSubscription.add(mTLModelHandler.getPostNoticeObservable(talkId)
                .subscribe(new CrashlyticsObserver<NGGPost>() {
                    @Override
                    public void onNext(NGGPost ngePost) {
                        // Only video posts trigger a share from a notice. twitterShare still
                        // requires the local id to be in the share map.
                        if (ngePost.isVideoPost()) {
                            twitterShare(ngePost);
                        }

                        mView.onStartNotice(ngePost);
                    }
                })
        );
    }

    public void startTalkNoticeObservable(String talkId) {
        // Edit, register, member-add and member-exit notices for the talk are merged into one
        // stream, delivered on the main thread.
        mCompositeSubscription.add(Observable.merge(
                    mTLModelHandler.getTalkEditNoticeObservable(talkId),
                    mTLModelHandler.getTalkRegisterNoticeObservable(talkId),
                    mTLModelHandler.getTalkMemberAddNoticeObservable(talkId),
                    mTLModelHandler.getTalkMemberExitNoticeObservable(talkId))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CrashlyticsObserver<NGGTalk>() {
                @Override
                public void onNext(NGGTalk ngeTalk) {
                    mView.onStartTalkNotice(ngeTalk);
                }
            })
        );
    }

    /**
     * Replaces the given talk with a fresh local copy loaded by its id. The read marker and last
     * comment id only ever move forward, and the talk is saved only when the marker changes. For
     * example, a last-read id of 10 and a latest of 12 raise both to 12, while a latest of 8
     * changes nothing.
     */
    public void setCommentReadMarker(int latestCommentId, NGGTalk ngeTalk) {
        mTalk = ngeTalk;
        mTalk = getTalk(mTalk.getTalkId());

        if (mTalk != null) {
            Long lastReadCommentId = mTalk.getLastReadCommentId();

            if (lastReadCommentId == null || lastReadCommentId < latestCommentId) {
                mTalk.setLastReadCommentId((long) latestCommentId);

                Long lastCommentId = mTalk.getLastCommentId();
                if (lastCommentId == null || lastCommentId < latestCommentId) {
                    mTalk.setLastCommentId((long) latestCommentId);
                }

                mTalk.safeUpdate();
            }
        }
    }

    public void turnOnNotification(String talkIdOrCode) {
        // Sends the setting value 1. A non-null result posts a TalkInfoChangedEvent on the bus so
        // other screens can reload the talk.
        mCompositeSubscription.add(mTalkModelHandler.requestTalkSettingEdit(talkIdOrCode, 1)
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(NGGTalk talk) {
                        if (talk != null) {
                            BusProvider.getInstance().post(new TalkInfoChangedEvent(talk.getTalkId()));
                        }
                    }
                })
        );
    }

    public void sendLastReadPostId(String talkIdOrCode, int postId) {
        if (mTalkModelHandler == null) {
            return;
        }
        mTalkModelHandler.requestTalkPostRead(mTalk != null ? mTalk.getTalkId() : talkIdOrCode, postId)
                .subscribe(new CrashlyticsObserver<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        super.onNext(aVoid);
                    }
                });
    }

    /**
     * With more than one message the list is shuffled, so the first element shown is picked at
     * random. A null response or list shows nothing.
     */
    public void setMessage() {
        mCompositeSubscription.add(mTLModelHandler.getMessageList()
                .subscribe(new CrashlyticsObserver<MessageResponse>() {
                    @Override
                    public void onNext(MessageResponse response) {
                        if (response == null || response.messages == null) {
                            return;
                        }

                        if (response.messages.size() > 1) {
                            Collections.shuffle(response.messages);
                        }

                        if (!response.messages.isEmpty()) {
                            mView.onPostMessage(response.messages.get(0));
                        }
                    }
                })
        );
    }

    /**
     * Counts the posts that are not deleted. Null or empty gives 0.
     */
    private int validPostsCount(List<NGGPost> postList) {
        int count = 0;

        if (postList == null || postList.size() == 0) {
            return count;
        }

        for (NGGPost post : postList) {
            if (!post.isDeleted()) {
                count++;
            }
        }

        return count;
    }

    public void loadTutorialImage() {
        mCompositeSubscription.add(mTalkModelHandler.requestTalkPostGuide()
                .subscribe(new CrashlyticsObserver<TalkPostGuidesResponse>() {
                    @Override
                    public void onNext(TalkPostGuidesResponse response) {
                        super.onNext(response);

                        // Passes the guide images from the response straight to the view.
                        mView.onLoadTutorialImages(response.guideImages);
                    }
                })
        );
    }

    /**
     * Requests a share only for a non-stamp post whose local id is in the share map. It then
     * removes the entry, so each local id is shared at most once. The share uses the server post
     * id returned with the post.
     */
    private synchronized void twitterShare(NGGPost ngePost) {
        if (ngePost != null
                && !ngePost.isStamp()
                && !TextUtils.isEmpty(ngePost.getLocalId())
                && mTwitterShareLocalIdMap.containsKey(ngePost.getLocalId())) {

            requestTwitterShare(ngePost.getTalkId(), (int) ngePost.getPostId());
            mTwitterShareLocalIdMap.remove(ngePost.getLocalId());
        }
    }

    /**
     * On error the view gets a default setting built from the talk code. A null setting, or one
     * with no color, is replaced with a default built from the talk code and whatever was
     * received.
     */
    public void getTalkCustomUiSetting(String talkCode, boolean isScreenOn) {
        mCompositeSubscription.add(mTalkModelHandler.getTalkCustomUiSetting(talkCode, isScreenOn)
                .subscribe(new CrashlyticsObserver<TalkUiSetting>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.onLoadTalkCustomUiSettingError(e, TalkModelHandler.createDefaultTalkUiSetting(talkCode));
                    }

                    @Override
                    public void onNext(TalkUiSetting talkUiSetting) {
                        super.onNext(talkUiSetting);

                        if (talkUiSetting == null || talkUiSetting.color == null) {
                            talkUiSetting = TalkModelHandler.createDefaultTalkUiSetting(talkCode, talkUiSetting);
                        }

                        mView.onLoadTalkCustomUiSetting(talkUiSetting);
                    }
                })
        );
    }

    /**
     * Shows the view at once and hides it after 3000 ms, on the main thread.
     */
    public void showNotificationView(final View notificationView) {
        notificationView.setVisibility(View.VISIBLE);

        Subscription hideDelaySubscription = Observable.timer(3000, TimeUnit.MILLISECONDS)
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        super.onNext(aLong);
                        notificationView.setVisibility(View.GONE);
                    }
                });

        mCompositeSubscription.add(hideDelaySubscription);
    }

    /**
     * Toggles the drawer 600 ms later, on the main thread.
     */
    public void showCommentWithDelay() {
        Subscription toggleDrawerSubscription =
                Observable.timer(600, TimeUnit.MILLISECONDS)
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CrashlyticsObserver<Long>() {
                            @Override
                            public void onNext(Long aLong) {
                                mView.toggleDrawer();
                            }
                        });

        mCompositeSubscription.add(toggleDrawerSubscription);
    }

    /**
     * Calls afterWait on the main thread with the draft flag after a 10 ms timer.
     */
    public void waitViewInitialize(final boolean isThereDraftData) {
        Subscription waitSubscription =
                Observable.timer(10, TimeUnit.MILLISECONDS)
                        .observeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CrashlyticsObserver<Long>() {
                            @Override
                            public void onNext(Long aLong) {
                                mView.afterWait(isThereDraftData);
                            }
                        });

        mCompositeSubscription.add(waitSubscription);
    }

    /**
     * Shows the keyboard on the main thread after the given number of milliseconds.
     */
    public void showKeyboardWithDelay(int millis) {
        Subscription delaySubscription =
                Observable.timer(millis, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CrashlyticsObserver<Long>() {
                            @Override
                            public void onNext(Long aLong) {
                                mView.showKeyboard();
                            }
                        });

        mCompositeSubscription.add(delaySubscription);
    }

    /**
     * The interval starts at 0, so the first tick comes at once and later ones every
     * POSTNUMINFO_POLLING_INTERVAL ms. Ticks are observed on the IO scheduler, so the view's
     * updatePostSummary is called off the main thread.
     */
    public void startPostSummaryPolling() {
        Subscription intervalSubscription =
                Observable.interval(0, ApplicationConst.POSTNUMINFO_POLLING_INTERVAL, TimeUnit.MILLISECONDS)
                        .observeOn(IOScheduler.getScheduler())
                        .subscribeOn(IOScheduler.getScheduler())
                        .subscribe(new CrashlyticsObserver<Long>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                            }

                            @Override
                            public void onNext(Long aLong) {
                                super.onNext(aLong);
                                mView.updatePostSummary();
                            }
                        });

        mCompositeSubscription.add(intervalSubscription);
    }

    public void followUser(String followUserId, String followUserCode) {
        // The view refreshes the talk info after either success or failure. followTalk does the
        // same.
        mCompositeSubscription.add(mUserModelHandler.requestUserFollow(followUserId, followUserCode)
                .subscribe(new CrashlyticsObserver<NGGUser>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.refreshTalkInfo();
                    }

                    @Override
                    public void onNext(NGGUser user) {
                        super.onNext(user);
                        mView.refreshTalkInfo();
                    }
                }));
    }

    public void followTalk(String talkId) {
        // Follows the talk with the fixed source arguments "talk" and "talk" and a null fourth
        // argument.
        mCompositeSubscription.add(mTalkModelHandler.requestTalkFollow(talkId, "talk", "talk", null)
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mView.refreshTalkInfo();
                    }

                    @Override
                    public void onNext(NGGTalk ngeTalk) {
                        super.onNext(ngeTalk);
                        mView.refreshTalkInfo();
                    }
                }));
    }

    public void setOwnerHeaderHeightToAdapterWithDelay() {
        // Calls setOwnerHeaderHeight on the main thread after 300 ms.
        final Subscription ownerHeaderHeightToAdapterSubscription = Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        mView.setOwnerHeaderHeight();
                    }
                });

        mCompositeSubscription.add(ownerHeaderHeightToAdapterSubscription);
    }

    /**
     * State 0 starts a fresh fade from the given alpha and replaces any fade already running. Any
     * other state stops the fade. CompositeSubscription.remove also unsubscribes, so the removed
     * fade stops ticking.
     */
    public void animateTopHeader(int scrollState, float alpha) {
        // 0: スクロール停止時にフェードアウトを開始する
        if (scrollState == 0) {
            if (mTopHeaderAnimationSubscription != null) {
                mCompositeSubscription.remove(mTopHeaderAnimationSubscription);
            }

            mTopHeaderAnimationSubscription = createRecyclerViewScrollSubscription(alpha);
            mCompositeSubscription.add(mTopHeaderAnimationSubscription);
        } else {
            if (mTopHeaderAnimationSubscription != null) {
                mCompositeSubscription.remove(mTopHeaderAnimationSubscription);
                mTopHeaderAnimationSubscription = null;
            }
        }
    }

    /**
     * Records the starting alpha and returns a fade that begins after 500 ms and ticks every 25
     * ms. Each tick subtracts alpha * 25 / 250, so the header reaches zero in about ten ticks,
     * roughly 250 ms. For example, 0.8 drops by 0.08 per tick.
     */
    private Subscription createRecyclerViewScrollSubscription(float alpha) {
        mTopHeaderCurrentAlpha = alpha;
        final float interval = 25, duration = 250;
        final float delta = mTopHeaderCurrentAlpha * interval / duration;

        final Subscription scrollSubscription = Observable.interval(500, (long) interval, TimeUnit.MILLISECONDS)
                .observeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        mTopHeaderCurrentAlpha -= delta;
                        mView.setAlpha(mTopHeaderCurrentAlpha);

                        // Once alpha is at or below zero the fade removes, and so unsubscribes,
                        // itself.
                        if (mTopHeaderCurrentAlpha <= 0 && mTopHeaderAnimationSubscription != null) {
                            mCompositeSubscription.remove(mTopHeaderAnimationSubscription);
                            mTopHeaderAnimationSubscription = null;
                        }
                    }
                });

        return scrollSubscription;
    }

    /**
     * Reads the duration with MediaPlayer on the IO scheduler and releases the player. When
     * MediaPlayer.create returns null the duration counts as 0.
     */
    public void getVideoDuration(final Uri uri) {
        mCompositeSubscription.add(Observable.just(uri)
                .map(new Func1<Uri, Integer>() {
                    @Override
                    public Integer call(Uri uri) {
                        MediaPlayer player = MediaPlayer.create(mContext, uri);
                        if (null == player) {
                            return 0;
                        }

                        int duration = player.getDuration();
                        player.release();
                        return duration;
                    }
                })
                .subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mView.onLoadDurationError(false);
                    }

                    @Override
                    public void onNext(Integer duration) {
                        // Accepts 3000 to 600000 ms inclusive. A shorter or longer video,
                        // including the 0 from a failed read, reports a duration error with true.
                        // An exception reports one with false.
                        if (duration < 1000 * 3 || 1000 * 60 * 10 < duration) {
                            mView.onLoadDurationError(true);
                        } else {
                            mView.onLoadDuration(uri, duration);
                        }
                    }
                }));
    }

    /**
     * An empty or null keyword loads the trending hashtags. Any other keyword loads suggestions
     * capped at LIST_LIMIT. Errors are only printed, and the view hears nothing of them.
     */
    public void loadHashTagList(@Nullable String keyword){
        Retrofit retrofit = ApiClient.getClient(mContext).getRetrofit();
        Observable<ApiResponse<List<String>>> observable;
        if(TextUtils.isEmpty(keyword)){
            observable = retrofit.create(HashTagApi.class).getTrendHashTag();
        }else{
            observable = retrofit.create(HashTagApi.class).getSuggestHashTag(keyword, ApplicationConst.LIST_LIMIT);
        }

        mCompositeSubscription.add(observable.subscribeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<List<String>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ApiResponse<List<String>> response) {
                        mView.onLoadHashTagList(response.data);
                    }
                }));
    }
}
