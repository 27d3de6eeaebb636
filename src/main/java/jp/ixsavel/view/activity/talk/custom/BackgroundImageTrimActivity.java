/*
 * Lets the user pan and zoom a picked image inside a fixed frame and returns the cropped part as a
 * JPEG file URI. onCreate reads the image URI from the extra that IntentBuilder sets, decodes it,
 * corrects its rotation, shrinks it when a side exceeds 1920 px, and hands it to the scroll image
 * view. setScrollImageView turns the frame's margins into scroll insets and, after layout, sets
 * the zoom limits and the start position. Choosing the finish menu item runs trim, which crops,
 * saves to mCroppedImageFile and finishes with RESULT_OK and the file URI, or with RESULT_CANCELED
 * if the save fails.
 */
package jp.ixsavel.view.activity.talk.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jp.ixsavel.R;
import jp.ixsavel.manager.ImageManager;
import jp.ixsavel.utils.FileUtil;
import jp.ixsavel.utils.ImageUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;
import jp.ixsavel.view.timeline.custom.ScrollImageView;

/**
 * 部屋背景画像のトリミング画面
 */
public class BackgroundImageTrimActivity extends BaseProgressBarActivity {

    /** 処理対象の画像Uri */
    public static final String IMAGE_URI = "jp.ixsavel.view.activity.talk.custom.BackgroundImageTrimActivity.imageUri";

    /** スクロールイメージビュー */
    private ScrollImageView mScrollImageView;

    /** トリミングした画像 */
    private File mCroppedImageFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_trim);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.talk_custom_background_image_trim_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.bringToFront();

        mScrollImageView = (ScrollImageView) findViewById(R.id.scroll_image_view);
        // saveImage writes to this file through a FileOutputStream, which truncates any earlier
        // contents.
        mCroppedImageFile = FileUtil.createImageFile(this, "trim.jpg");

        // 画像を取得
        Uri imageUri = getIntent().getParcelableExtra(BackgroundImageTrimActivity.IMAGE_URI);
        // With no URI there is nothing to crop, so the caller gets RESULT_CANCELED and onCreate
        // returns before touching the view.
        if (imageUri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            InputStream stream = getContentResolver().openInputStream(imageUri);
            // A null stream skips decoding and leaves the scroll view without a bitmap.
            if (stream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                // The stream can be closed right after decoding because the orientation lookup
                // below takes the URI rather than this stream.
                stream.close();

                // 回転補正
                int imageOrientation = ImageUtil.getImageOrientation(this, imageUri);
                // Only positive orientation values are corrected; 0 leaves the bitmap as decoded.
                if (0 < imageOrientation) {
                    bitmap = ImageUtil.fixOrientation(bitmap, imageOrientation);
                }
                // 画像サイズ縮小
                if (bitmap.getWidth() > 1920 || bitmap.getHeight() > 1920) {
                    bitmap = ImageManager.reduceBitmapSize(bitmap, 1920);
                }
                setScrollImageView(bitmap);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds the finish item, whose selection runs trim in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_finish, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_finish) {
            trim();
        }
        return super.onOptionsItemSelected(item);
    }

    // スクロールイメージビューを設定する
    private void setScrollImageView(Bitmap bitmap) {

        // The margins of the trim frame become the scroll view's insets, so the area that can be
        // cropped matches the frame drawn over the image.
        View trimImageView = findViewById(R.id.trim_image_view);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) trimImageView.getLayoutParams();
        mScrollImageView.setImageBitmap(bitmap);
        mScrollImageView.setScrollInsetsDP(layoutParams.leftMargin, layoutParams.topMargin,
                layoutParams.rightMargin, layoutParams.bottomMargin);
        ViewTreeObserver treeObserver = mScrollImageView.getViewTreeObserver();
        // Zoom and position depend on the view's measured size, which is known only after layout,
        // so the setup waits for a global layout pass.
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The smallest zoom is the fit scale from getZoomScaleCropInInsets and the largest
                // is five times it; a fit scale of 0.5 allows 0.5 to 2.5.
                mScrollImageView.minimumZoomScale = mScrollImageView.getZoomScaleCropInInsets();
                mScrollImageView.maximumZoomScale = mScrollImageView.getZoomScaleCropInInsets() * 5.0f;
                final float drawWidth = mScrollImageView.getDrawable().getIntrinsicWidth() * mScrollImageView.minimumZoomScale;
                // Centers horizontally at minimum zoom: a 1000 px wide image at 0.5 draws 500 px,
                // so in a 1080 px view it starts at (1080 - 500) / 2 = 290; vertically it starts
                // at the frame's top margin.
                float centeringX = (mScrollImageView.getWidth() - drawWidth) / 2.0f;
                mScrollImageView.setMatrixAnimation(centeringX, layoutParams.topMargin, mScrollImageView.minimumZoomScale, 0.0);

                // Removed after the first run so later layout passes do not reset the user's zoom
                // and scroll.
                mScrollImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    // トリミング
    private void trim() {

        Bitmap croppedBitmap = mScrollImageView.getClippedBitmap(0);
        // A null clip means there is nothing to save, so the screen stays open and the user can
        // try again.
        if (croppedBitmap == null) {
            return;
        }
        final Uri uri = saveImage(croppedBitmap);
        // On success the caller receives the file URI as intent data; a failed save still closes
        // the screen, but with RESULT_CANCELED.
        if (uri != null) {
            Intent intent = new Intent();
            intent.setData(uri);
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    // 画像を保存
    private Uri saveImage(Bitmap bitmap) {

        if (bitmap == null) {
            return null;
        }
        Uri uri = null;
        try {
            OutputStream output = new FileOutputStream(mCroppedImageFile);
            // JPEG at quality 100; the stream is flushed and closed before the URI is built, so
            // the file is complete when the caller reads it.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.flush();
            }
            finally {
                output.close();
            }
            uri = Uri.fromFile(mCroppedImageFile);
        }
        catch (Exception ex) {
            // A write failure is logged and null is returned, which trim turns into
            // RESULT_CANCELED.
            ex.printStackTrace();
        }
        return uri;
    }

    /**
     * Builds the launch intent; the URI extra is added only when set, and without it onCreate
     * cancels at once.
     */
    public static class IntentBuilder {

        private Intent mIntent;

        private Uri mUri;

        public IntentBuilder(Context context) {

            mIntent = new Intent(context, BackgroundImageTrimActivity.class);
        }

        public IntentBuilder uri(Uri uri) {

            mUri = uri;
            return this;
        }

        public Intent build() {

            if (mUri != null) {
                mIntent.putExtra(BackgroundImageTrimActivity.IMAGE_URI, mUri);
            }
            return mIntent;
        }
    }
}
