/*
 * Runs as a transparent, short-lived activity that offers three choices in a dialog (delete,
 * camera or in-app gallery) and returns the result to its caller. For camera and gallery, the
 * chosen image goes to ImageCropActivity, and the cropped file's Uri is returned. Camera and
 * gallery may first need a runtime permission request. onActivityResult then routes the camera or
 * gallery result into openCropActivity, and routes the crop result back to the caller.
 * mOriginalImageFile and mCroppedImageFile carry the file paths across these round trips and are
 * kept in the saved instance state so they survive recreation. Callers set circle cropping and the
 * front camera through IntentBuilder.
 */
package jp.ixsavel.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.FileUtil;
import jp.ixsavel.utils.PermissionUtil;
import jp.ixsavel.view.imagecrop.ImageCropActivity;

/**
 * 画像の選択から、切り取りまでを実行する一時的なActivity
 */
public class ImageProxyActivity extends Activity {

    /**
     * Request code for the crop screen, distinct from REQUEST_CAMERA and REQUEST_IMAGE_GALLERY,
     * which also serve as permission request codes in onRequestPermissionsResult.
     */
    private static final int REQUEST_CROP_IMAGE = 100;
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_IMAGE_GALLERY = 2;
    /**
     * Bundle keys for the two file paths; paths are saved as absolute strings and rebuilt into
     * File objects in onCreate.
     */
    private static final String CROPPED_IMAGE_PATH = "jp.ixsavel.ImageProxyActivity.cropped.image.path";
    private static final String ORIGINAL_IMAGE_PATH = "jp.ixsavel.ImageProxyActivity.original.image.path";
    private static final String SELECT_DIALOG_SHOWING = "jp.ixsavel.ImageProxyActivity.select.dialog.showing";
    /**
     * Extra keys written by IntentBuilder.build and read, with a default of false, in
     * openCropActivity and requestCamera.
     */
    private static final String CROP_TO_CIRCLE = "jp.ixsavel.ImageProxyActivity.cropToCircle";
    private static final String OPEN_FRONT_CAMERA = "jp.ixsavel.ImageProxyActivity.open.front.camera";

    /**
     * Boolean extra set to true in the result Intent when the user picks the delete row; no Uri is
     * attached in that case.
     */
    public static final String SELECT_DELETE = "jp.ixsavel.ImageProxyActivity.select.delete";

    public static final int DELETE = 0;

    /** 切り取り後ファイル */
    private File mCroppedImageFile;
    /** 元画像 */
    private File mOriginalImageFile;
    private AlertDialog mSelectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set with no content view, so the only visible UI is the dialog shown next.
        setTheme(R.style.TransparentTimelineTheme);
        // The dialog is shown on a fresh start, or on recreation while it was still showing, and
        // before the saved paths are restored.
        if (savedInstanceState == null || savedInstanceState.getBoolean(SELECT_DIALOG_SHOWING)) {
            showImageSelectListView();
        }
        // On a fresh start both file fields stay null until requestCamera or openCropActivity
        // assign them.
        if (savedInstanceState == null) {
            return;
        }

        // onActivityResult needs mOriginalImageFile for a camera result and mCroppedImageFile for
        // a crop result, so a recreated activity must restore both here.
        String originalImagePath = savedInstanceState.getString(ORIGINAL_IMAGE_PATH);
        if (originalImagePath != null) {
            mOriginalImageFile = new File(originalImagePath);
        }
        String croppedImagePath = savedInstanceState.getString(CROPPED_IMAGE_PATH);
        if (croppedImagePath != null) {
            mCroppedImageFile = new File(croppedImagePath);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SELECT_DIALOG_SHOWING, mSelectDialog != null && mSelectDialog.isShowing());
        // Each path is written only when its file is set; otherwise getString in onCreate returns
        // null and the field stays unset.
        if (mOriginalImageFile != null) {
            outState.putString(ORIGINAL_IMAGE_PATH, mOriginalImageFile.getAbsolutePath());
        }
        if (mCroppedImageFile != null) {
            outState.putString(CROPPED_IMAGE_PATH, mCroppedImageFile.getAbsolutePath());
        }


    }

    /**
     * 画像切り取りAcitivityを開く
     */
    private void openCropActivity(@NonNull Uri imageUri) {
        // A new destination is picked before every crop, named from the current epoch
        // milliseconds, for example 1500000000000.jpg in the external storage root.
        mCroppedImageFile = new File(Environment.getExternalStorageDirectory() + "/" + new Date().getTime() + ".jpg");
        ImageCropActivity.IntentBuilder builder = new ImageCropActivity.IntentBuilder(this);
        // With no launching Intent, circle cropping defaults to false.
        boolean cropToCircle = getIntent() != null ? getIntent().getBooleanExtra(CROP_TO_CIRCLE, false) : false;
        // The crop screen reads the source Uri and writes to the Uri of mCroppedImageFile; getUri
        // builds both and grants read and write access to this package.
        Intent intent = builder.uri(imageUri,
                getUri(mCroppedImageFile)).circle(cropToCircle).build();
        // setFlags replaces any flags the builder put on the Intent with the read and write Uri
        // grants.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        // Any non-OK result lands here, including a cancelled camera, gallery or crop screen.
        if (resultCode != RESULT_OK) {
            // 異常系
            if (requestCode == REQUEST_CROP_IMAGE && mCroppedImageFile != null && mCroppedImageFile.exists()) {
                // 画像切り取り
                if (data == null) {
                    // When the crop screen returns no Intent, an empty one is made so the cropped
                    // file's Uri can still be attached.
                    data = new Intent();
                }
                // 切り取り後ファイルをUriに設定して終了
                data.setData(Uri.fromFile(mCroppedImageFile));
                // A non-OK crop result is still reported to the caller as RESULT_OK with
                // mCroppedImageFile's Uri, as long as the crop file was written.
                setResult(RESULT_OK, data);
                finish();
                return;
            }
            // Every other non-OK result, such as a cancelled camera or gallery, is reported as
            // cancelled.
            setResult(RESULT_CANCELED);
            finish();
        }

        // An OK crop result with data is handed to the caller as is.
        if (data != null && requestCode == REQUEST_CROP_IMAGE) {
            // 全く同じIntentが渡されてくる
            setResult(RESULT_OK, data);
            finish();
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA) {
            // カメラ
            openCropActivity(getUri(mOriginalImageFile));
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_IMAGE_GALLERY) {
            // ギャラリー
            if (data != null) {
                // The gallery screen returns the picked file's path as a string extra, which
                // becomes a file Uri for the crop screen; new File throws NullPointerException if
                // that extra is absent.
                openCropActivity(getUri(new File(data.getStringExtra("jp.ixsavel.ImageGalleryActivity.original"))));
            } else {
                // An OK gallery result without data has nothing to crop, so the caller sees a
                // cancel.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * ImageをUriに変換
     */
    private Uri getUri(File image) {
        // FileUtil.createImageUri builds the Uri, and grantUriPermission then gives this package
        // read and write access before the Uri reaches the camera or crop screen.
        Uri imageUri = FileUtil.createImageUri(this, image);
        grantUriPermission(getPackageName(), imageUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return imageUri;
    }

    @Override
    public void finish() {
        super.finish();
        // Zero enter and exit animations keep the transparent activity from showing a transition.
        // This applies to every finish call in the class, including those from the dialog and
        // permission paths.
        overridePendingTransition( 0, 0 );
    }

    /** 画像選択リスト表示 */
    private void showImageSelectListView() {

        // A bare ListView serves as the dialog's view, fed by an ArrayAdapter with the
        // item_list_dialog_default row layout.
        ListView listView = new ListView(this);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DefaultNoTitleDialogTheme)
                .setView(listView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the dialog finishes the activity without setResult, so the caller
                    // gets the default RESULT_CANCELED.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .create();
        mSelectDialog = dialog;

        // The rows are fixed in order: delete, take photo, gallery. A click is matched by
        // comparing the row's text with the same string resources, not by position.
        final List<String> actions = new ArrayList<>();
        actions.add(getString(R.string.delete_current_image));
        actions.add(getString(R.string.take_photo));
        actions.add(getString(R.string.select_from_gallery));
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, R.layout.item_list_dialog_default,
                        actions);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position past the end of the list only dismisses the dialog.
                if (position >= actions.size()) {
                    dialog.dismiss();
                    return;
                }

                if (actions.get(position).equals(getString(R.string.delete_current_image))) {
                    // 現在の画像を削除
                    Intent data = new Intent();
                    // The delete choice returns at once with only this flag and no file.
                    data.putExtra(SELECT_DELETE, true);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (actions.get(position).equals(getString(R.string.take_photo))) {
                    // On Android 6 and above the camera permission is checked at run time. The
                    // request reuses REQUEST_CAMERA so that onRequestPermissionsResult can resume
                    // the camera flow.
                    if (CommonUtils.isAndroid6Above()) {
                        // Android6以上
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        } else {
                            requestCamera();
                        }
                    } else {
                        requestCamera();
                    }
                } else if (actions.get(position).equals(getString(R.string.select_from_gallery))) {
                    // Same pattern for storage read permission, keyed by REQUEST_IMAGE_GALLERY.
                    if (CommonUtils.isAndroid6Above()) {
                        // Android6以上
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_IMAGE_GALLERY);
                        } else {
                            requestGallery();
                        }
                    } else {
                        requestGallery();
                    }
                }
                // dismiss does not fire the cancel listener, so the activity stays open while it
                // waits for the camera, gallery or permission result.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant goes straight on to the matching screen; a denial finishes without setting a
        // result, so the caller gets RESULT_CANCELED.
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    requestCamera();
                } else {
                    finish();
                }
                break;
            case REQUEST_IMAGE_GALLERY:
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    requestGallery();
                } else {
                    finish();
                }
        }
    }

    private void requestCamera() {
        Intent intent = new Intent();

        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath();

        // The capture file path is the public Pictures directory path followed by a separator, the
        // current milliseconds and .jpg. The camera writes to it through EXTRA_OUTPUT, which is why the
        // REQUEST_CAMERA branch reads mOriginalImageFile rather than the returned data.
        mOriginalImageFile = new File(path + File.separator
                + String.valueOf(System.currentTimeMillis())
                + ".jpg");

        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(mOriginalImageFile));
        // outputFormat is sent as the enum name string, JPEG.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
        boolean openFront = getIntent() != null ? getIntent().getBooleanExtra(OPEN_FRONT_CAMERA, false) : false;
        if (openFront) {
            // The CAMERA_FACING extra is added only when the caller set OPEN_FRONT_CAMERA.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }

        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void requestGallery() {
        // If no activity handles the gallery intent, the exception is only logged, and the
        // activity stays open with its dialog already dismissed.
        try {
            Intent imageSelectorIntent = new ImageGalleryActivity.IntentBuilder(this).build();
            startActivityForResult(imageSelectorIntent, REQUEST_IMAGE_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * build writes both extras every time, so an option left unset is sent as false. Every build
     * call returns the same Intent instance.
     */
    public static class IntentBuilder {

        private Intent mIntent;
        private boolean mCropToCircle;
        private boolean mOpenFront;

        public IntentBuilder(@NonNull Context context) {
            mIntent = new Intent(context, ImageProxyActivity.class);
        }

        public IntentBuilder openFront(boolean openFront) {
            mOpenFront = openFront;
            return this;
        }

        public IntentBuilder cropToCircle(boolean cropToCircle) {
            mCropToCircle = cropToCircle;
            return this;
        }

        public Intent build() {
            mIntent.putExtra(CROP_TO_CIRCLE, mCropToCircle);
            mIntent.putExtra(OPEN_FRONT_CAMERA, mOpenFront);
            return mIntent;
        }
    }
}
