/*
 * Drives a paged image and video viewer for one talk. It asks TalkModelHandler for lists of media
 * items around a post id, hands them to the ImageFlickView, and tells the view which item to
 * select and which buttons to enable. doInitLoadImages fetches two neighbouring lists at once,
 * while doPreLoadPreviousImages and doPreLoadNextImages extend either end and tell the view when
 * an end is reached. Items travel as plain Objects and are split by instanceof into ImageModel or
 * VideoModel; any other type is ignored. Every subscription made here is added to the inherited
 * mCompositeSubscription.
 */
package jp.ixsavel.presenters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.model.response.TalkImageListResponse;
import jp.ixsavel.model.view.talk.ImageModel;
import jp.ixsavel.model.view.talk.VideoModel;
import jp.ixsavel.presenters.views.ImageFlickView;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.reset.model.net.api.utils.ModelUtil;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.GalleryUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.utils.LogUtil;
import jp.ixsavel.utils.TrackingUtil;
import jp.ixsavel.view.activity.PostDetailActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;

public class ImageFlickPresenter extends BasePresenter<ImageFlickView> {
    /**
     * Created once in the constructor and used by every request below, including the synchronous
     * post lookup in getModel.
     */
    private TalkModelHandler mTalkModelHandler;

    public ImageFlickPresenter(Context context, ImageFlickView view) {
        super(context, view);
        mTalkModelHandler = new TalkModelHandler(context);
    }

    public void doInitLoadImages(@NonNull String talkId, int cursor) {
        // zip waits for one list from each request and fails as a whole if either request fails,
        // so the view never gets a partial initial list.
        mCompositeSubscription.add(
                Observable.zip(
                        mTalkModelHandler.requestTalkFlickImageList(talkId, cursor + 1, true),
                        mTalkModelHandler.requestTalkFlickImageList(talkId, cursor, false),
                        new Func2<List<Object>, List<Object>,
                                List<Object>>() {
                            @Override
                            public List<Object> call(List<Object> previous,
                                                     List<Object> next) {
                                // Puts the first request's list (cursor + 1, flag true, received
                                // as previous) ahead of the second's (cursor, flag false) in a new
                                // list. For example, 3 items and 4 items give 7, and the second
                                // list starts at index 3.
                                List<Object> images = new ArrayList<>(previous);
                                images.addAll(next);
                                return images;
                            }
                        }
                ).subscribe(
                        new CrashlyticsObserver<List<Object>>() {
                            @Override
                            public void onNext(List<Object> objects) {
                                // The whole list reaches the view before any selection, so the
                                // index later passed to onSelectImage refers to items the view
                                // already holds.
                                mView.onInitLoadImages(objects);
                                // The cursor is compared with each item's postId, and the first
                                // match sets the buttons and the selected index and ends the scan.
                                // If nothing matches, the view keeps the list but gets neither
                                // onInitButtons nor onSelectImage. For example, with 3 items from
                                // the first request and the matching post first in the second
                                // list, index 3 is selected.
                                for (int i = 0; i < objects.size(); i++) {
                                    Object object = objects.get(i);
                                    if (object instanceof ImageModel) {
                                        ImageModel imageModel = (ImageModel) object;
                                        if (imageModel.postId() == cursor) {
                                            // The first argument is the model's save flag; the
                                            // second is true only when postType equals 5.
                                            mView.onInitButtons(imageModel.canSave(),
                                                    imageModel.postType() ==
                                                            5 ? true : false);
                                            mView.onSelectImage(i);
                                            return;
                                        }
                                    } else if (object instanceof VideoModel) {
                                        VideoModel videoModel = (VideoModel) object;
                                        if (videoModel.postId() == cursor) {
                                            // Videos always pass false as the save flag, whatever
                                            // their own fields hold.
                                            mView.onInitButtons(false,
                                                    videoModel.postType() ==
                                                            5 ? true : false);
                                            mView.onSelectImage(i);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                )
        );
    }

    /**
     * Extends the list with the flag true, the same flag whose result the initial load places
     * first.
     */
    public void doPreLoadPreviousImages(@NonNull String talkId, int cursor) {
        mCompositeSubscription.add(
                mTalkModelHandler.requestTalkFlickImageList(talkId, cursor, true)
                        .subscribe(
                                new CrashlyticsObserver<List<Object>>() {
                                    @Override
                                    public void onNext(List<Object> objects) {
                                        // An empty result means nothing more lies in that
                                        // direction, so the view gets onFirstImages instead of an
                                        // empty list.
                                        if (objects.size() > 0) {
                                            mView.onPreLoadPreviousImages(objects);
                                        } else {
                                            mView.onFirstImages();
                                        }
                                    }
                                }
                        )
        );
    }

    /**
     * Mirrors doPreLoadPreviousImages with the flag false; here an empty result leads to
     * onLastImages.
     */
    public void doPreLoadNextImages(@NonNull String talkId, int cursor) {
        mCompositeSubscription.add(
                mTalkModelHandler.requestTalkFlickImageList(talkId, cursor, false)
                        .subscribe(
                                new CrashlyticsObserver<List<Object>>() {
                                    @Override
                                    public void onNext(List<Object> objects) {
                                        if (objects.size() > 0) {
                                            mView.onPreLoadNextImages(objects);
                                        } else {
                                            mView.onLastImages();
                                        }
                                    }
                                }
                        )
        );
    }

    /**
     * Downloads the bitmap at imageUrl through the handler, then GalleryUtil writes it to the
     * public pictures area under a fixed folder name.
     */
    public void doSaveImage(@NonNull String imageUrl) {
        mCompositeSubscription.add(
                mTalkModelHandler.requestDownloadImage(imageUrl)
                        .subscribe(
                                new CrashlyticsObserver<Bitmap>() {
                                    @Override
                                    public void onNext(Bitmap bitmap) {
                                        // A false return from the write and a failed download both
                                        // end in onFailureSaveImage, so the view hears of either
                                        // kind of failure.
                                        if (GalleryUtil.writeToPublicPictures(
                                                mContext, bitmap, "7gogo")) {
                                            mView.onSuccessSaveImage();
                                        } else {
                                            mView.onFailureSaveImage();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // super runs first so that the base observer's error
                                        // handling still applies before the view is told.
                                        super.onError(e);
                                        mView.onFailureSaveImage();
                                    }
                                }
                        )
        );
    }

    /**
     * Sends the click tracking event, then asks the view to show the item's post by talk id and
     * post id. For any other object type nothing happens, not even tracking.
     */
    public void doJumpToImagePost(@NonNull Object object) {
        if (object instanceof ImageModel) {
            ImageModel imageModel = (ImageModel) object;
            sendTapJumpPostTracking(imageModel.talkId());
            mView.showCurrentImagePost(imageModel.talkId(), imageModel.postId());
        } else if (object instanceof VideoModel) {
            VideoModel videoModel = (VideoModel) object;
            sendTapJumpPostTracking(videoModel.talkId());
            mView.showCurrentImagePost(videoModel.talkId(), videoModel.postId());
        }
    }

    /**
     * For the item now shown, records a show event and resets the buttons with the same rules
     * doInitLoadImages uses for the first item.
     */
    public void doSelectImage(@NonNull Object object) {
        if (object instanceof ImageModel) {
            ImageModel imageModel = (ImageModel) object;
            sendPreviewTracking(imageModel.talkId());
            mView.onInitButtons(imageModel.canSave(),
                    imageModel.postType() == 5 ? true : false);
        } else if (object instanceof VideoModel) {
            VideoModel videoModel = (VideoModel) object;
            sendPreviewTracking(videoModel.talkId());
            mView.onInitButtons(false,
                    videoModel.postType() == 5 ? true : false);
        }
    }

    /**
     * The stored post is looked up synchronously on the calling thread; only the model conversion
     * runs on the IO scheduler, and its results come back on the main thread.
     */
    public void getModel(String talkId,long postId){
        NGGPost post = mTalkModelHandler.getPost(talkId,postId);
        // With no stored post, no subscription is made and the view gets no callback.
        if(post==null) return;
            mCompositeSubscription.add(
                createImageModel(post).subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CrashlyticsObserver<Object>() {
                            @Override
                            public void onError(Throwable e) {
                                // Logs the error and tells the view; this covers the null body
                                // list and unsupported post type errors raised in
                                // createImageModel.
                                super.onError(e);
                                LogUtil.me(e);
                                mView.onCreateModelError();
                            }

                            @Override
                            public void onNext(Object o) {
                                super.onNext(o);
                                // Each emitted model is wrapped in its own one-item list, so a
                                // post with several matching bodies calls onCreateModel once per
                                // body.
                                List<Object> objects = new ArrayList<>();
                                objects.add(o);
                                mView.onCreateModel(objects);
                            }
                        })
        );
    }
    /**
     * Turns the bodies of one stored post into ImageModel or VideoModel items, emitting one item
     * for each matching body.
     */
    public Observable<Object> createImageModel(final NGGPost post) {
        return Observable.create(new Observable.OnSubscribe<Object>(){
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // One Image record is created per subscription and refilled for each matching body
                // before ModelUtil turns it into a model.
                TalkImageListResponse.Image imageList = new TalkImageListResponse.Image();
                NGGUser postSender = post.getPostSenderSafeWay();
                List<BodyDto.BaseBodyType> bodyList = post.getBodyList();

                // A post without a body list fails with NullPointerException instead of emitting
                // anything.
                if(bodyList==null){
                    subscriber.onError(new NullPointerException("Body is null"));
                    return;
                }
                // Post types 3 and 7 read only BodyType3 bodies and emit image models stamped with
                // postType 7. Types 6 and 8 read only BodyType8 bodies and emit video models
                // stamped with postType 8. Any other type fails with IllegalStateException. Bodies
                // of other classes are skipped, so a post with no matching body emits nothing.
                if((post.getPostType() == 3)||(post.getPostType()==7)) {
                    for (BodyDto.BaseBodyType baseBody : bodyList) {
                        if (baseBody instanceof BodyDto.BodyType3) {
                            BodyDto.BodyType3 body = (BodyDto.BodyType3) baseBody;
                            imageList.talkId = post.getTalkId();
                            // The cast narrows the long post id to int.
                            imageList.postId = (int) post.getPostId();
                            imageList.postType = 7;
                            imageList.image = body.image;
                            imageList.thumbnail = body.thumbnail;
                            // Width and height come from ImageUtil.parseImageSize applied to the
                            // image string, not from separate body fields.
                            Pair<Integer,Integer>imageSize = ImageUtil.parseImageSize(body.image);
                            imageList.width = imageSize.first;
                            imageList.height = imageSize.second;
                            // Saving is allowed only when the sender is known and is not official;
                            // a missing sender disables it.
                            imageList.cansave = postSender != null && !postSender.isOfficial();
                            subscriber.onNext(ModelUtil.createImage(imageList));
                        }
                    }
                }else if((post.getPostType() == 6)||(post.getPostType() == 8) ){
                    for (BodyDto.BaseBodyType baseBody : bodyList) {
                        if (baseBody instanceof BodyDto.BodyType8) {
                            BodyDto.BodyType8 body = (BodyDto.BodyType8) baseBody;
                            imageList.talkId = post.getTalkId();
                            imageList.postId = (int) post.getPostId();
                            imageList.postType = 8;
                            // Video size is copied directly from the body's own width and height.
                            imageList.height = body.height;
                            imageList.width = body.width;
                            imageList.thumbnailUrl = body.thumbnailUrl;
                            imageList.movieUrlHls = body.movieUrlHls;
                            imageList.movieUrlHq = body.movieUrlHq;
                            imageList.movieUrlNormal = body.movieUrlNormal;
                            imageList.cansave = postSender != null && !postSender.isOfficial();
                            subscriber.onNext(ModelUtil.createVideo(imageList));
                        }
                    }
                }else{
                    subscriber.onError(new IllegalStateException("It is not image or movie"));
                    return;
                }
            }
        });
    }

    private void sendPreviewTracking(@NonNull String talkId) {
        // Show event for the preview screen, with no second value.
        TrackingUtil.trackShowEvent("preview_post_image", null, talkId);
    }

    private void sendTapJumpPostTracking(@NonNull String talkId) {
        // Click event on the same preview screen, labelled as a move to the post.
        TrackingUtil.trackClickEvent("preview_post_image",
                "post_transition", talkId);
    }

    /**
     * Resolves the item's post id, loads the full post through loadPost and opens
     * PostDetailActivity for it.
     */
    public void openDetail(String talkId, Object object, final Activity activity) {
        // -1 remains only when the object is neither model type, and the check below then returns
        // without loading anything.
        int postId = -1;
        if (object instanceof ImageModel) {
            ImageModel imageModel = (ImageModel) object;
            postId = imageModel.postId();
        } else if (object instanceof VideoModel) {
            final VideoModel videoModel = (VideoModel) object;
            postId = videoModel.postId();
        }
        if (postId < 0) {
            return;
        }
        // The observer holds the activity and uses it once the post arrives.
        loadPost(talkId, postId, new CrashlyticsObserver<NGGPost>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(NGGPost nggPost) {
                super.onNext(nggPost);
                if (nggPost != null) {
                    // For an RT post the root post is opened instead of the post itself; a null
                    // post opens nothing.
                    if (nggPost.isRTPost()) {
                        PostDetailActivity.launchActivity(activity, nggPost.getRootPost());
                    } else {
                        PostDetailActivity.launchActivity(activity, nggPost);
                    }
                }
            }
        });
    }

    /**
     * Loads a post and delivers it to the given observer.
     *
     * @param talkId
     * @param postId
     * @param observer
     */
    public void loadPost(String talkId, int postId, CrashlyticsObserver<NGGPost> observer) {
        // Invalid input returns silently without calling the observer, so an empty talk id, a
        // negative post id or a null observer produces no callback at all.
        if (TextUtils.isEmpty(talkId) || postId < 0 || observer == null) {
            return;
        }
        mCompositeSubscription.add(
                mTalkModelHandler.getPostWithObservable(talkId, postId).subscribe(observer)
        );
    }
}
