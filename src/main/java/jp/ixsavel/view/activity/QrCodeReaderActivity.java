/*
 * Scans a QR code with the camera or decodes one from a gallery image, resolves the decoded text
 * through CommonModelHandler.schemeUrl, and opens a user profile when the resolved URL carries a
 * userId. The scanner view exists only once camera permission is held, so every scanner call first
 * checks it for null. onResume starts the camera and onPause stops it. A camera hit goes through
 * handleResult, which schedules both a delayed lookup and a delayed preview restart. A picked
 * image goes through onActivityResult and readQRImage, and both paths end in fetchUserInfo. Rx
 * subscriptions go into the inherited mCompositeSubscription, and every rejected input shows the
 * same error alert.
 */
package jp.ixsavel.view.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.TimeUnit;

import jp.ixsavel.R;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.manager.ImageManager;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.net.api.CommonModelHandler;
import jp.ixsavel.reset.vendor.qrcode.NGGZBarScannerView;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.schedulers.IOScheduler;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.PermissionUtil;

import me.dm7.barcodescanner.zbar.Result;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * QRコード読み取り画面
 */
public class QrCodeReaderActivity extends BaseProgressBarActivity implements NGGZBarScannerView.ResultHandler {

    /**
     * Permission request code for the camera; onRequestPermissionsResult creates the scanner view
     * when this code comes back granted.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Shared by two flows: it is the request code for the storage permission prompt and also for
     * the image picker result, so onRequestPermissionsResult and onActivityResult both branch on
     * it.
     */
    private static final int REQUEST_IMAGE_GALLERY = 2;

    /**
     * Stays null while camera permission is missing or denied, which is why onResume, onPause and
     * resumeCamera each check it before use.
     */
    private NGGZBarScannerView mScannerView;

    private FrameLayout mQrCodeLayout;
    /**
     * Hidden in onCreate and shown by onWindowFocusChanged after it has been sized from its
     * laid-out width.
     */
    private View        mQrCodeSightingMarker;

    /**
     * A null context is ignored, so callers get no error and no screen.
     */
    public static void startActivity(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, QrCodeReaderActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_reader);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_common);
        toolbar.setNavigationIcon(R.drawable.cancel_white);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                    {
                        onBackPressed();
                    }
            });
        // Raises the toolbar to the top of its parent's drawing order so it stays visible over
        // sibling views.
        toolbar.bringToFront();
        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (CommonUtils.isAndroid5Above()) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        mQrCodeLayout = (FrameLayout)findViewById(R.id.qr_code_layout);
        mQrCodeSightingMarker = findViewById(R.id.qr_code_sighting_marker);

        // QRコードリーダー起動
        if (CommonUtils.isAndroid6Above()) {
            // On Android 6 and above the camera is a runtime permission; without it, scanner
            // creation waits for onRequestPermissionsResult, and if the user refuses, no scanner
            // view is ever added.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            else {
                createScannerView();
            }
        }
        else {
            // Below Android 6 the permission is granted at install time, so the scanner is created
            // at once.
            createScannerView();
        }

        // QRコード表示画面へ
        findViewById(R.id.qr_code_viewer_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                    {
                        Intent intent = new Intent(QrCodeReaderActivity.this, QrCodeViewerActivity.class);
                        // Clears the inherited animation flag and passes 0,0 to
                        // overridePendingTransition so the switch to the viewer shows no
                        // transition; finishing this screen makes the two screens replace each
                        // other rather than stack.
                        mStartActivityAnimation = false;
                        QrCodeReaderActivity.this.startActivity(intent);
                        QrCodeReaderActivity.this.overridePendingTransition(0, 0);
                        QrCodeReaderActivity.this.finish();
                    }
            });
        // アルバムを選択
        findViewById(R.id.qr_code_album_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                    {
                        requestImageGallery();
                    }
            });

        // Kept invisible until the window has focus, so it never shows before onWindowFocusChanged
        // gives it a square minimum height.
        mQrCodeSightingMarker.setVisibility(View.INVISIBLE);

        // QRコードを読み取った
        AnswersLogManager.getInstance().sendReadQRCode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
        {
            super.onWindowFocusChanged(hasFocus);
            // The width is only known after layout, so the height is matched here; this runs on
            // every focus change, whether focus is gained or lost.
            mQrCodeSightingMarker.setMinimumHeight(mQrCodeSightingMarker.getWidth());
            mQrCodeSightingMarker.setVisibility(View.VISIBLE);
        }

    @Override
    protected void onResume()
        {
            super.onResume();
            if (null != mScannerView) {
                // The handler is registered again on every resume before the camera starts,
                // because the scanner reports results only to the registered handler.
                mScannerView.setResultHandler(this);
                mScannerView.startCamera();
            }
        }

    @Override
    protected void onPause()
        {
            super.onPause();
            if (null != mScannerView) {
                // Stopping here releases the camera whenever the screen leaves the foreground;
                // onResume starts it again.
                mScannerView.stopCamera();
            }
        }

    @Override
    public void onBackPressed()
        {
            // Plays a slide-out animation in place of the default transition; any exception thrown
            // while closing is printed instead of propagated.
            try {
                mStartActivityAnimation = false;
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_to_front, R.anim.bottom_out);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    @Override
    public void handleResult(final Result rawResult) {
        // Two timers run at once: resumeCamera restarts the preview after 2 s, and the lookup
        // below fires after 500 ms. For a hit at t=0, fetchUserInfo runs at 0.5 s and scanning
        // continues at 2 s.
        resumeCamera();

        // The last observeOn decides the thread, so onNext runs on the main thread, which the
        // progress dialog and alert need. Adding the subscription to the composite ties it to the
        // screen's lifetime.
        mCompositeSubscription.add(
            Observable
                .timer(500, TimeUnit.MILLISECONDS)
                .observeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>()
                    {
                        @Override
                        public void onNext(Long time)
                            {
                                super.onNext(time);
                                // A null result is dropped silently; an empty contents string
                                // still reaches fetchUserInfo, which shows the error alert.
                                if (null != rawResult) {
                                    String url = rawResult.getContents();
                                    fetchUserInfo(url);
                                }
                            }
                    }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            // Cancelled picks and any non-OK result are ignored, with no message shown.
            if (resultCode != RESULT_OK){
                return;
            }

            if (requestCode == REQUEST_IMAGE_GALLERY){
                Uri uri = data.getData();
                if (null != uri) {
                    // The picked image is loaded as a Bitmap; readQRImage returns quietly if this
                    // yields null.
                    Bitmap bitmap = ImageManager.getOrientationFixImage(this, uri);
                    readQRImage(bitmap);
                }
            }
        }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // A refused camera permission leaves the screen without a scanner, but the gallery
            // button still works.
            if (requestCode == REQUEST_CAMERA_PERMISSION) {
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    createScannerView();
                }
            }
            else if (requestCode == REQUEST_IMAGE_GALLERY) {
                // Once storage access is granted, the picker is opened again, completing the album
                // tap that triggered the prompt.
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    requestImageGallery();
                }
            }
        }

    /**
     * カメラを再開
     */
    private void resumeCamera() {
        // Waits 2 s, then hands the preview back to this activity on the main thread; the delay
        // keeps the same code from being handled again straight away.
        mCompositeSubscription.add(
            Observable
                .timer(2 * 1000, TimeUnit.MILLISECONDS)
                .observeOn(IOScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CrashlyticsObserver<Long>()
                    {
                        @Override
                        public void onNext(Long time) {
                            super.onNext(time);
                            if (null != mScannerView) {
                                mScannerView.resumeCameraPreview(QrCodeReaderActivity.this);
                            }
                        }
                    }));
    }

    /**
     * ZBarScannerView生成
     */
    private void createScannerView() {
        mScannerView = new NGGZBarScannerView(this);   // Programmatically initialize the scanner view
        mScannerView.setBackgroundColor(Color.TRANSPARENT);
        mQrCodeLayout.addView(mScannerView);
    }

    /**
     * 画像ライブラリ起動
     */
    public void requestImageGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Reading the picked file needs READ_EXTERNAL_STORAGE at runtime on Android 6 and above.
        if (CommonUtils.isAndroid6Above()) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Uses the gallery request code for the permission prompt.
                // onRequestPermissionsResult opens the picker after the user grants access.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_IMAGE_GALLERY);
            }
            else {
                startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
            }
        }
        else {
            startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
        }
    }

    /**
     * ユーザデータ取得
     * @param url
     */
    private void fetchUserInfo(String url) {

        // Null or empty text shows the error at once, with no network call and no progress dialog.
        if (TextUtils.isEmpty(url)) {
            showErrorMessage();
            return;
        }
        // The dialog is dismissed in both onError and onNext, so it cannot stay on screen after
        // either outcome.
        showProgressDialog();

        CommonModelHandler commonModelHandler = new CommonModelHandler(this);

        mCompositeSubscription.add(
            commonModelHandler.schemeUrl(url)
                .subscribe(new CrashlyticsObserver<String>()
                    {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            dismissProgressDialog();
                        }

                        @Override
                        public void onNext(String redirectUrl)
                            {
                                super.onNext(redirectUrl);
                                dismissProgressDialog();

                                // Only a resolved URL containing "showUserProfile" is accepted. A
                                // URL such as ...showUserProfile?userId=42 continues; null, empty
                                // or any other URL shows the error alert.
                                if (TextUtils.isEmpty(redirectUrl) || !redirectUrl.contains("showUserProfile")) {
                                    showErrorMessage();
                                    return;
                                }

                                Uri uri = Uri.parse(redirectUrl);
                                // If the userId parameter is missing or empty, nothing further
                                // happens: the dialog is already gone, no alert is shown and the
                                // reader stays open.
                                String userId = uri.getQueryParameter("userId");
                                if (!TextUtils.isEmpty(userId)) {
                                    // The view event is logged before launch and the click event
                                    // after it, both with the same "qr" labels, and then the
                                    // reader finishes so Back does not return to it.
                                    LogTrackingManager.getManager(QrCodeReaderActivity.this).logTrackingView(QrCodeReaderActivity.this, "qr", "qr/open_profile");
                                    TabProfileActivity.launchActivityWithUserId(QrCodeReaderActivity.this, userId, "qr", "qr/open_profile");
                                    LogTrackingManager.getManager(QrCodeReaderActivity.this).logTrackingClickWithUserId(QrCodeReaderActivity.this, userId, "qr", "qr/open_profile");
                                    QrCodeReaderActivity.this.finish();
                                }
                            }
                    }));
    }

    /**
     * QRコードデコード
     * @param bitmap ImageBitmap
     */
    private void readQRImage(Bitmap bitmap) {

        if (null == bitmap) return;

        // Holds one ARGB int per pixel, so a 1000x800 image needs 800,000 ints; passing the width
        // as the stride lays the rows out one after another.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
            bitmap.getHeight());
        // RGBLuminanceSource turns the ARGB pixels into luminance, HybridBinarizer thresholds them
        // into black and white, and MultiFormatReader tries every barcode format it supports, not
        // only QR.
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(),
            bitmap.getHeight(), pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
            source));
        Reader reader = new MultiFormatReader();
        try {
            // The decoded text goes on exactly like camera contents, so gallery and camera results
            // get the same URL checks.
            String url = reader.decode(binaryBitmap).getText();
            fetchUserInfo(url);
        }
        catch (NotFoundException | ChecksumException | FormatException e) {
            // Any decode failure (no code found, bad checksum or bad format) shows the same alert
            // as a rejected URL.
            showErrorMessage();
            e.printStackTrace();
        }
    }

    private void showErrorMessage()
        {
            // The alert has an empty title and a single OK button.
            AlertUtil.showConfirmAlert(
                this,
                "",
                getString(R.string.label_qr_code_error_message),
                getString(android.R.string.ok));
        }
}
