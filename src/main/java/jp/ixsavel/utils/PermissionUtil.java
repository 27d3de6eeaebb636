/*
 * Gets camera or gallery access for an Activity and starts the matching intent for a result. When
 * CommonUtils.isAndroid6Above() holds and the permission is missing, a request method only asks
 * for the permission. The Activity must then pass its permission result to onResult, which starts
 * the intent on grant or finishes the Activity on denial. onResult acts only on the three REQUEST_
 * codes, so callers need to use those codes for the flow to resume.
 */
package jp.ixsavel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;

public class PermissionUtil {

    public static final int REQUEST_CAMERA = 1;

    public static final int REQUEST_IMAGE_GALLERY = 2;

    public static final int REQUEST_VIDEO_GALLERY = 3;

    private static final String FORMAT_CAMERA = "outputFormat";

    private static final String TYPE_IMAGE = "image/*";

    private static final String TYPE_VIDEO = "video/*";

    /**
     * リクエストカメラ
     * @param context
     * @param requestCode
     */
    public static void requestCamera(Context context, int requestCode) {
        // Both the permission request and startActivityForResult need an Activity, so any other
        // context makes this call do nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        if (CommonUtils.isAndroid6Above()) {
            // checkSelfPermission and requestPermissions are API 23 methods, which is why the
            // version check comes first.
            if (context.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ((Activity) context).requestPermissions(
                        new String[] {Manifest.permission.CAMERA},
                        requestCode);
            } else {
                startCameraIntent(context, requestCode);
            }
        } else {
            startCameraIntent(context, requestCode);
        }
    }

    /**
     * リクエストImageギャラリー
     * @param context
     * @param requestCode
     */
    public static void requestImageGallery(Context context, int requestCode) {
        if (!(context instanceof Activity)) {
            return;
        }
        if (CommonUtils.isAndroid6Above()) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ((Activity) context).requestPermissions(
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestCode);
            } else {
                startGalleryIntent(context, TYPE_IMAGE, requestCode);
            }
        } else {
            startGalleryIntent(context, TYPE_IMAGE, requestCode);
        }
    }

    /**
     * リクエストVideoギャラリー
     * @param context
     * @param requestCode
     */
    public static void requestVideoGallery(Context context, int requestCode) {
        if (!(context instanceof Activity)) {
            return;
        }
        if (CommonUtils.isAndroid6Above()) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ((Activity) context).requestPermissions(
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                        requestCode);
            } else {
                startGalleryIntent(context, TYPE_VIDEO, requestCode);
            }
        } else {
            startGalleryIntent(context, TYPE_VIDEO, requestCode);
        }
    }

    /**
     * カメラを立ち上げる
     * @param context
     * @param requestCode
     */
    private static void startCameraIntent(Context context, int requestCode) {
        ContentValues values = new ContentValues();
        // A new MediaStore image row is inserted first to get a content Uri. It is passed as
        // EXTRA_OUTPUT, so the camera writes the full image there.
        values.put(MediaStore.Images.Media.TITLE, "photo.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(FORMAT_CAMERA, Bitmap.CompressFormat.JPEG.name());
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * ギャラリーIntentを立ち上げる
     * @param context
     * @param requestCode
     */
    private static void startGalleryIntent(Context context, String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(type);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * OnRequestPermissionsResultをまたぐ
     *
     * @param context
     * @param requestCode
     * @param grantResults
     */
    public static void onResult(Context context, int requestCode, int[] grantResults) {
        // Unknown request codes do nothing. For example, REQUEST_CAMERA with {PERMISSION_DENIED}
        // finishes the Activity, while a grant starts the camera with the same code.
        switch (requestCode) {
            case REQUEST_CAMERA: {
                if (isPermissionGranted(grantResults)) {
                    startCameraIntent(context, requestCode);
                } else {
                    ((Activity)context).finish();
                    return;
                }
                break;
            }
            case REQUEST_IMAGE_GALLERY : {
                if (isPermissionGranted(grantResults)) {
                    startGalleryIntent(context, TYPE_IMAGE, requestCode);
                } else {
                    ((Activity)context).finish();
                    return;
                }
                break;
            }
            case REQUEST_VIDEO_GALLERY : {
                if (isPermissionGranted(grantResults)) {
                    startGalleryIntent(context, TYPE_VIDEO, requestCode);
                } else {
                    ((Activity)context).finish();
                    return;
                }
                break;
            }
        }
    }

    /**
     * GrantResultsの検査
     *
     * @param grantResults
     * @return
     */
    public static boolean isPermissionGranted(int[] grantResults) {
        // An empty result array means the request was cancelled, so it counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        // Every entry must be granted. {GRANTED, DENIED} returns false at the second entry.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
