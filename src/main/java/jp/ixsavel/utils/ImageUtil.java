/*
 * Loads images into Fresco SimpleDraweeViews with size limits and sizes views to an image's aspect
 * ratio. It also reads image dimensions from URL file names, resolves content URIs to file paths,
 * reads EXIF orientation and rotates bitmaps to match. The max-size loaders fall back to
 * parseImageSize when no size is given and scale down so the longer side fits a cap.
 * getImageOrientation with a Uri goes through getImagePath, and its result is the orientation that
 * fixOrientation takes.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.IOException;

/**
 * 画像をViewにセットするユーティリティ
 */
public class ImageUtil {

    /**
     * Upper bound on height divided by width for tall images in resizeView; taller images are
     * shown at this ratio.
     */
    private static final float MAX_RATE = 1.6F;

    /**
     * 画像URIとサイズを指定して画像を指定のViewにセットする
     * @param imageUri
     * @param view
     * @param width
     * @param height
     */
    public static void loadImageWithSize(String imageUri, SimpleDraweeView view, int width, int height) {
        if (view == null) {
            return;
        }

        // The view is cleared first, so a null or empty URI leaves it blank instead of showing its
        // previous image.
        view.setImageURI("");

        if (TextUtils.isEmpty(imageUri)) {
            return;
        }

        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUri));
        // Resize options apply only when both sizes are positive; otherwise the image is decoded
        // at its full size.
        if (width > 0 && height > 0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }

        view.setController(Fresco.newDraweeControllerBuilder().setImageRequest(builder.build()).build());

    }

    /**
     * 画像URIから画像サイズを自動的に取得して画像を指定のViewにセットする
     * @param imageUri
     * @param draweeView
     */
    public static void loadImageWithMaxSize(String imageUri, SimpleDraweeView draweeView) {
        // The size comes from the URI, the cap is 1920 pixels, and the view is hidden if loading
        // fails.
        loadImageWithMaxSize(imageUri, draweeView, 0, 0, true, false);
    }

    /**
     * 画像URIと失敗時にViewを非表示にするか否かを指定して画像を指定のViewにセットする
     * @param imageUri
     * @param draweeView
     * @param goneIfFailed 失敗時Viewを非表示にするか
     */
    public static void loadImageWithMaxSize(String imageUri, SimpleDraweeView draweeView, boolean goneIfFailed) {
        loadImageWithMaxSize(imageUri, draweeView, 0, 0, goneIfFailed, false);
    }

    /**
     * 画像URIと指定サイズ（Resize）で画像を指定のViewにセットする
     *
     * @param imageUri
     * @param draweeView
     * @param width
     * @param height
     */
    public static void loadImageWithMaxSize(String imageUri, SimpleDraweeView draweeView, int width, int height) {
        loadImageWithMaxSize(imageUri, draweeView, width, height, true, false);

    }

    /**
     * 画像を指定のViewにセットする
     * @param imageUri
     * @param draweeView
     * @param width
     * @param height
     * @param goneIfFailed 失敗時Viewを非表示にするか
     * @param useScreenWidthToMaxSize 画面横幅でリサイズするか
     */
    public static void loadImageWithMaxSize(String imageUri, final SimpleDraweeView draweeView, int width, int height, final boolean goneIfFailed, boolean useScreenWidthToMaxSize) {
        if (draweeView == null || TextUtils.isEmpty(imageUri)) {
            return;

        }

        // A missing or non-positive size is taken from the URL name; if that also fails, both are
        // 0 and no resize is set.
        if (width <= 0 || height <= 0) {
            Pair<Integer, Integer> imageSize = parseImageSize(imageUri);
            width = imageSize.first;
            height = imageSize.second;
        }

        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUri));

        // The cap on the longer side is either the screen width or a fixed 1920 pixels.
        int maxSize = useScreenWidthToMaxSize ? ViewUtil.getScreenWidth() : 1920;
        if (width > 0 && height > 0 && (width > maxSize || height > maxSize)) {

            // The longer side is set to the cap and the other is scaled by the aspect ratio: with
            // a cap of 1920, 4000x3000 becomes 1920x1440 and 1000x2500 becomes 768x1920; images
            // already within the cap are not resized.
            if (width > height) {
                builder.setResizeOptions(new ResizeOptions(maxSize, (int) (maxSize * (1.0f * height / width))));
            } else {
                builder.setResizeOptions(new ResizeOptions((int) (maxSize * (1.0f * width / height)), maxSize));
            }
        }

        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
        controller.setImageRequest(builder.build()).setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFailure(String id, Throwable throwable) {
                // Only failures are handled; with goneIfFailed false the view stays visible.
                if (goneIfFailed) {
                    draweeView.setVisibility(View.GONE);
                }
            }
        });
        draweeView.setController(controller.build());

    }

    /**
     * Viewを指定の比率にリサイズする
     * @param view
     * @param width
     * @param height
     * @param isFromWebYell trueなら横長画像のみ比率を反映し、縦長画像は1:1にする
     */
    public static void resizeView(View view, int width, int height, boolean isFromWebYell) {
        if (view == null) {
            return;
        }
        // 1.6 is used as the height ratio when either size is 0.
        float heightPerWidth = 1.6f;
        if (width != 0 && height != 0) {
            heightPerWidth = 1.0f * height / width;
        }

        Context context = view.getContext();
        // A drawee view gets an aspect ratio of width over height; any other view gets explicit
        // layout sizes below.
        if (view instanceof SimpleDraweeView && heightPerWidth > 0) {
            SimpleDraweeView draweeView = (SimpleDraweeView) view;
            if (isFromWebYell) {
                // Wide or square images keep their ratio while tall ones become square: 600x400
                // gives 1.5 and 400x600 gives 1.0.
                if (width >= height) {
                    draweeView.setAspectRatio(1.0f / heightPerWidth);
                } else {
                    draweeView.setAspectRatio(1.0f);
                }
            } else {
                // 縦長は MAX_RATE までに収める
                if (heightPerWidth > MAX_RATE) {
                    // 600x1200 gives a height ratio of 2.0, which is above 1.6, so the aspect
                    // ratio is 1/1.6 = 0.625; 600x900 gives 1.5 and an aspect ratio of about
                    // 0.667.
                    draweeView.setAspectRatio(1.0f / MAX_RATE);
                } else {
                    draweeView.setAspectRatio(1.0f / heightPerWidth);
                }
            }
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The view takes the full display width and its height follows the ratio, so a
            // 1080-pixel-wide display with a 400x200 image gives 1080x540; the view must already
            // have layout params.
            int widthPx = size.x;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = widthPx;
            lp.height = (int) (widthPx * heightPerWidth);
            view.setLayoutParams(lp);
        }
    }


    /**
     * 画像URIから横幅、縦幅を取得する
     * @param imageUri
     * @return 正常に取得されたらBitmapの横幅=1、高さ=2のサイズを含むPair
     */
    public static Pair<Integer, Integer> parseImageSize(@NonNull String imageUri) {
        if (TextUtils.isEmpty(imageUri) || !imageUri.startsWith("http")) {
            return new Pair<>(0, 0);
        }

        int left = imageUri.lastIndexOf("/") + 2;
        int right = imageUri.lastIndexOf(".") - 1;
        int strLen = imageUri.length();

        if (strLen < left || strLen < right || left < 0 || right < 0) {
            return new Pair<>(0, 0);
        }

        // The height starts 4 characters before its end, so each part is exactly 4 digits.
        int heightStart = right - 4;
        // Pieces that are not digits or fall out of range give (0, 0) instead of an exception.
        try {
            String widthStr = imageUri.substring(left, left + 4);
            String heightStr = imageUri.substring(heightStart, right);
            int widthInt = Integer.parseInt(widthStr);
            int heightInt = Integer.parseInt(heightStr);
            return new Pair<>(widthInt, heightInt);
        } catch (NumberFormatException | IndexOutOfBoundsException exception) {
            return new Pair<>(0, 0);
        }
    }

    /**
     * ContentProvider URIからローカルファイルのパスを取得する
     * @param context
     * @param uri
     * @return
     */
    public static String getImagePath(Context context, Uri uri) {
        if (uri == null || context == null) {
            return "";
        }
        // Content URIs are resolved through the DATA column of a query; any other URI returns its
        // path part, so a file URI gives its file path.
        String result = "";
        // MediaStore (and general)
        if (uri.toString().startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);

                if (cursor == null) {
                    return result;
                }
                // An empty cursor gives an empty path.
                if (!cursor.moveToFirst()) {
                    return result;
                }
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // DATA column, and the path then stays "".
                result = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } finally {
                // The cursor is closed on every path, the early returns included.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            result = uri.getPath();
        }
        return result;
    }

    /**
     * 画像ファイルのパスから向き情報を取得する
     * @param context
     * @param path
     * @return {@link ExifInterface#ORIENTATION_NORMAL}等、取得失敗時はー１
     */
    public static int getImageOrientation(Context context, String path) {

        if (context == null || TextUtils.isEmpty(path)) {
            return -1;
        }

        try {
            ExifInterface exif = new ExifInterface(path);
            // -1 is also returned when the file has no orientation tag.
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * ContentProvider URIの画像の向き情報を取得する
     * @param context
     * @param uri
     * @return {@link ExifInterface#ORIENTATION_NORMAL}等、取得失敗時はー１
     */
    public static int getImageOrientation(Context context, Uri uri) {
        String path = getImagePath(context, uri);
        return getImageOrientation(context, path);
    }

    /**
     * 画像の向き情報に従って画像を回転させる
     * @param bitmap 回転前Bitmap
     * @param orientation {@link ExifInterface#ORIENTATION_NORMAL}等
     * @return　回転後Bitmap
     */
    public static Bitmap fixOrientation(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        }

        int degree = 0;
        // Only the three pure rotations turn the bitmap; normal, mirrored and transposed
        // orientations and -1 leave it unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                break;
        }

        if (degree > 0) {
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // A rotation of 90 or 270 gives a new bitmap with width and height swapped, and
                // filtering is on; the input bitmap is not recycled here, and if creation throws,
                // the original is returned.
                bitmap = Bitmap.createBitmap(bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
}
