/*
 * Reads the device's external image and video media through a ContentResolver and turns them into
 * lists of LocalImage and LocalVideo for an IImageGalleryView. Each loader wraps the resolver in a
 * one-item Observable and does all cursor work in a map step on the IO scheduler. It delivers the
 * finished list on the main thread, or calls onLoadError if the map step throws. Both loaders read
 * the thumbnail table first, then walk the media table newest first and pair each entry with its
 * thumbnail by id. For an entry still lacking a thumbnail, they ask MediaStore for one and query
 * again, dropping the entry if that still yields no path.
 */
package jp.ixsavel.presenters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.data.model.LocalImage;
import jp.ixsavel.data.model.LocalVideo;
import jp.ixsavel.presenters.views.IImageGalleryView;
import jp.ixsavel.rx.schedulers.IOScheduler;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class ImageGalleryPresenter extends BasePresenter<IImageGalleryView> {

    /**
     * The thumbnail kind requested from MediaStore, passed to both the image and the video
     * getThumbnail calls.
     */
    private final int MICRO_KIND = MediaStore.Images.Thumbnails.MICRO_KIND;

    public ImageGalleryPresenter(Context context, IImageGalleryView view) {
        super(context, view);
    }

    public void loadLocalImages(ContentResolver contentResolver) {
        mCompositeSubscription.add(
                Observable.just(contentResolver)
                        .map(new Func1<ContentResolver, List<LocalImage>>() {
                            @Override
                            public List<LocalImage> call(ContentResolver contentResolver) {
                                String sortOrder;
                                //thumbnail paths
                                sortOrder = MediaStore.Images.Thumbnails.IMAGE_ID + " DESC";
                                // Reads every row of the image thumbnail table, largest image id
                                // first. A null cursor leaves the thumbnail list empty, and every
                                // image then goes through the fallback below.
                                final Cursor thumbnailCursor = contentResolver.query(
                                        MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                                        null, null, null, sortOrder);
                                final List<LocalImage> listThumbnail = new ArrayList<>();
                                if (thumbnailCursor != null) {
                                    // On an empty cursor moveToFirst leaves it after the last row,
                                    // so the loop body never runs.
                                    thumbnailCursor.moveToFirst();
                                    while (!thumbnailCursor.isAfterLast()) {
                                        String thumbnailPath =
                                                thumbnailCursor.getString(
                                                        thumbnailCursor.getColumnIndex(
                                                                MediaStore.Images.Thumbnails.DATA)
                                                );
                                        int imageId = thumbnailCursor.getInt(
                                                thumbnailCursor.getColumnIndex(
                                                        MediaStore.Images.Thumbnails.IMAGE_ID));
                                        // Each entry holds the image id and the thumbnail file
                                        // path; the original path and orientation are filled in
                                        // later when an image row matches.
                                        listThumbnail.add(new LocalImage(imageId, thumbnailPath));
                                        thumbnailCursor.moveToNext();
                                    }
                                    thumbnailCursor.close();
                                }
                                //local image paths
                                sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
                                // Newest images come first, so the returned list follows
                                // DATE_ADDED descending, minus any skipped images.
                                final Cursor imageCursor = contentResolver.query(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        null, null, null, sortOrder);

                                List<LocalImage> listImage = new ArrayList<>();
                                // The getCount check skips the read loop for an empty table, while
                                // the null case is closed further down.
                                if (imageCursor != null && imageCursor.getCount() > 0) {
                                    imageCursor.moveToFirst();
                                    while (!imageCursor.isAfterLast()) {
                                        LocalImage localImage = null;
                                        int id = imageCursor.getInt(
                                                imageCursor.getColumnIndex(
                                                        MediaStore.Images.Media._ID));
                                        String originalPath = imageCursor.getString(
                                                imageCursor.getColumnIndex(
                                                        MediaStore.Images.Media.DATA));
                                        int orientation = imageCursor.getInt(
                                                imageCursor.getColumnIndex(
                                                        MediaStore.Images.Media.ORIENTATION
                                                ));
                                        // An entry built from the original path, kept as is when
                                        // no thumbnail row has the same id.
                                        localImage = new LocalImage(id, originalPath);
                                        localImage.originalPath = originalPath;
                                        localImage.orientation = orientation;
                                        // A linear scan of all thumbnails runs for each image, so
                                        // the work grows with the number of images times the
                                        // number of thumbnails. The first thumbnail entry with the
                                        // same id replaces the fresh entry and receives the
                                        // original path and orientation; later duplicates are
                                        // never used.
                                        for (int i = 0; i < listThumbnail.size(); i++) {
                                            LocalImage image = listThumbnail.get(i);
                                            if (image.id == id) {
                                                image.originalPath = originalPath;
                                                image.orientation = orientation;
                                                localImage = image;
                                                break;
                                            }
                                        }
                                        //trường hợp không có ảnh thumbnail sẽ tự động tạo
                                        BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
                                        // inSampleSize 4 asks the decoder for a quarter of the
                                        // width and height, for example 512 by 384 becomes 128 by
                                        // 96; these options go to getThumbnail below.
                                        bitmapOption.inSampleSize = 4;
                                        // The fallback runs only when the entry's thumbnail path
                                        // equals its original path.
                                        if (localImage.originalPath.equals(localImage.thumbnailPath)) {
                                            // The returned bitmap is not kept; only the follow-up
                                            // query on the thumbnail table for this image id
                                            // decides the result.
                                            MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
                                                    id, MICRO_KIND, bitmapOption);
                                            // The id is an int read from the cursor, so the
                                            // selection built by concatenation is always a plain
                                            // numeric comparison.
                                            String thumbsel = MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id;
                                            Cursor thumbCursor = contentResolver.query(
                                                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                                                    null, thumbsel, null, null
                                            );
                                            // A row with a non-empty DATA path becomes the
                                            // thumbnail. An empty path, no row or a null cursor
                                            // leaves the image out of the result.
                                            if (thumbCursor != null && thumbCursor.getCount() != 0) {
                                                thumbCursor.moveToFirst();
                                                String thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(
                                                        MediaStore.Images.Thumbnails.DATA
                                                ));
                                                thumbCursor.close();
                                                if (!TextUtils.isEmpty(thumbPath)) {
                                                    localImage.thumbnailPath = thumbPath;
                                                } else {
                                                    // The image cursor must advance before continue, or
                                                    // the while loop would read the same row forever.
                                                    imageCursor.moveToNext();
                                                    continue;
                                                }
                                            } else {
                                                if (thumbCursor != null) {
                                                    thumbCursor.close();
                                                }
                                                // Same advance-before-continue rule for the case
                                                // where the query returned nothing.
                                                imageCursor.moveToNext();
                                                continue;
                                            }
                                        }

                                        // Reached only for images with a matched thumbnail or a
                                        // path found by the fallback.
                                        listImage.add(localImage);
                                        imageCursor.moveToNext();
                                    }
                                }
                                // Closed outside the row loop's if, so a cursor with zero rows is
                                // closed too.
                                if (imageCursor != null) {
                                    imageCursor.close();
                                }
                                // Empty when the image query returns null or no rows.
                                return listImage;
                            }
                        })
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<LocalImage>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any exception thrown in the map step, such as from a cursor read
                                // or the thumbnail call, arrives here instead of onNext.
                                mView.onLoadError();
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(List<LocalImage> localImages) {
                                mView.onLoadLocalImages(localImages);
                            }
                        })
        );
    }

    public void loadLocalVideo(ContentResolver contentResolver) {
        mCompositeSubscription.add(
                Observable.just(contentResolver)
                        .map(new Func1<ContentResolver, List<LocalVideo>>() {
                            @Override
                            public List<LocalVideo> call(ContentResolver contentResolver) {
                                // Thumbnail paths and video ids are kept in two parallel lists and
                                // matched by index.
                                List<String> listThumbPath = new ArrayList<>();
                                List<String> listVideoId = new ArrayList<>();
                                String sortOrder;
                                //thumbnail paths
                                sortOrder = MediaStore.Video.Thumbnails.VIDEO_ID + " DESC";
                                // Video thumbnail rows, largest video id first; ids are read as
                                // strings and later compared as strings.
                                final Cursor thumbnailCursor = contentResolver.query(
                                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                        null, null, null, sortOrder);

                                if (thumbnailCursor != null) {
                                    thumbnailCursor.moveToFirst();
                                    while (!thumbnailCursor.isAfterLast()) {
                                        String thumbnailPath =
                                                thumbnailCursor.getString(
                                                        thumbnailCursor.getColumnIndex(
                                                                MediaStore.Video.Thumbnails.DATA)
                                                );
                                        String videoId = thumbnailCursor.getString(
                                                thumbnailCursor.getColumnIndex(
                                                        MediaStore.Video.Thumbnails.VIDEO_ID));
                                        listThumbPath.add(thumbnailPath);
                                        listVideoId.add(videoId);
                                        thumbnailCursor.moveToNext();
                                    }
                                    thumbnailCursor.close();
                                }
                                //local video paths
                                sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
                                final Cursor videoCursor = contentResolver.query(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        null, null, null, sortOrder);

                                List<LocalVideo> listVideo = new ArrayList<LocalVideo>();
                                // Newest videos first; the getCount check skips the row loop for
                                // an empty table.
                                if (videoCursor != null && videoCursor.getCount() > 0) {
                                    videoCursor.moveToFirst();
                                    while (!videoCursor.isAfterLast()) {
                                        LocalVideo localVideo;
                                        String id = videoCursor.getString(
                                                videoCursor.getColumnIndex(
                                                        MediaStore.Video.Media._ID));
                                        String originalPath = videoCursor.getString(
                                                videoCursor.getColumnIndex(
                                                        MediaStore.Video.Media.DATA));
                                        Long duration = videoCursor.getLong(
                                                videoCursor.getColumnIndex(
                                                        MediaStore.Video.Media.DURATION
                                                ));
                                        // The thumbnail starts as the video path, which marks the
                                        // video as having no thumbnail yet, also when the thumbnail
                                        // list is empty and the loop below never runs.
                                        localVideo = new LocalVideo(originalPath, originalPath, duration);
                                        // The first thumbnail whose video id equals this id as
                                        // text wins; later duplicates are ignored.
                                        for (int i = 0; i < listVideoId.size(); i++) {
                                            if (listVideoId.get(i).equals(id)) {
                                                localVideo.thumbnailPath = listThumbPath.get(i);
                                                break;
                                            }
                                        }

                                        //trường hợp không có ảnh thumbnail sẽ tự động tạo
                                        BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
                                        bitmapOption.inSampleSize = 4;

                                        // Same fallback as for images. getThumbnail receives the
                                        // id parsed by Long.valueOf, then a second query runs for
                                        // this video id. A non-numeric id would throw there and
                                        // end the whole load in onError.
                                        if (localVideo.thumbnailPath.equals(localVideo.videoPath)) {
                                            MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
                                                    Long.valueOf(id), MICRO_KIND, bitmapOption);
                                            // The selection is built by concatenating the id read
                                            // from the media row.
                                            String thumbsel = MediaStore.Video.Thumbnails.VIDEO_ID + " = " + id;
                                            Cursor thumbCursor = contentResolver.query(
                                                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                                    null, thumbsel, null, null
                                            );
                                            // A row with a non-empty DATA path becomes the
                                            // thumbnail; otherwise the video is left out.
                                            if (thumbCursor != null && thumbCursor.getCount() != 0) {
                                                thumbCursor.moveToFirst();
                                                String thumbPath1 = thumbCursor.getString(thumbCursor.getColumnIndex(
                                                        MediaStore.Video.Thumbnails.DATA
                                                ));
                                                thumbCursor.close();
                                                if (!TextUtils.isEmpty(thumbPath1)) {
                                                    localVideo.thumbnailPath = thumbPath1;
                                                } else {
                                                    // The video cursor must advance before continue so
                                                    // the loop moves to the next row.
                                                    videoCursor.moveToNext();
                                                    continue;
                                                }
                                            } else {
                                                if (thumbCursor != null) {
                                                    thumbCursor.close();
                                                }
                                                videoCursor.moveToNext();
                                                continue;
                                            }
                                        }
                                        // Keeps only videos whose thumbnail path now differs from
                                        // the video path, which also drops a fallback result that
                                        // points back at the video file itself.
                                        if (!localVideo.thumbnailPath.equals(localVideo.videoPath)) {
                                            listVideo.add(localVideo);
                                        }

                                        videoCursor.moveToNext();
                                    }
                                }
                                // Closes a non-null cursor whether or not it had rows.
                                if (videoCursor != null) {
                                    videoCursor.close();
                                }
                                return listVideo;
                            }
                        })
                        .subscribeOn(IOScheduler.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<LocalVideo>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Reached when any step of the map throws, and no partial list
                                // reaches the view.
                                mView.onLoadError();
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(List<LocalVideo> localVideos) {
                                // Delivered on the main thread, possibly as an empty list.
                                mView.onLoadLocalVideos(localVideos);
                            }
                        })
        );
    }
}
