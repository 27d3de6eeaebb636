/*
 * Lets the user crop one image and hands back where the result was stored. A caller builds the
 * launch intent with IntentBuilder, which packs the source and save URIs and a circle flag as
 * extras. onResume loads the source into the CropImageView and sets its crop mode from the circle
 * flag. The crop menu item starts a crop that saves to the save URI. The crop callback inserts the
 * bitmap into the MediaStore and keeps that URI in mSavedImageUri, which the save callback then
 * returns as the activity result before finishing.
 */
package jp.ixsavel.view.imagecrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.ByteArrayOutputStream;

import jp.ixsavel.R;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.SnackbarUtil;
import jp.ixsavel.view.activity.BaseProgressBarActivity;

/**
 * Activity to crop image
 *
 */
public class ImageCropActivity extends BaseProgressBarActivity {
    /**
     * Extra keys shared by IntentBuilder.build and the reads in onResume and
     * onOptionsItemSelected; both sides must use these same constants.
     */
    private final static String SOURCE_URI = "jp.ixsavel.ImageCropActivity.image.source.uri";
    private final static String SAVE_URI = "jp.ixsavel.ImageCropActivity.image.save.uri";
    private final static String IS_CIRCLE = "jp.ixsavel.ImageCropActivity.isCircle";

    /**
     * MediaStore URI of the inserted crop, written by the crop callback and read by the save
     * callback; null until a crop succeeds.
     */
    private Uri mSavedImageUri;

    public static class IntentBuilder {
        private Intent mIntent;
        private Uri mSourceUri;
        private Uri mSaveUri;
        private boolean mIsCircle;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, ImageCropActivity.class);
        }

        public IntentBuilder circle(boolean isCircle) {
            mIsCircle = isCircle;
            return this;
        }

        public IntentBuilder uri(Uri sourceUri, Uri saveUri) {
            mSourceUri = sourceUri;
            mSaveUri = saveUri;
            return this;
        }

        /**
         * The circle flag is always stored first, and both URIs are then required: uri(src, null),
         * or never calling uri(), makes build throw IllegalArgumentException rather than return an
         * intent.
         */
        public Intent build() {
            mIntent.putExtra(IS_CIRCLE, mIsCircle);
            if (mSourceUri != null && mSaveUri != null) {
                mIntent.putExtra(SOURCE_URI, mSourceUri);
                mIntent.putExtra(SAVE_URI, mSaveUri);
            } else {
                throw new IllegalArgumentException("Uris must be not null");
            }
            return mIntent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        Toolbar toolbar = (Toolbar) findViewById(R.id.crop_view_toolbar);
        toolbar.setTitle(getString(R.string.crop_image));

        // Set elevation for toolbar
        if (CommonUtils.isAndroid5Above()) {
            toolbar.setElevation(getResources().getDimensionPixelOffset(R.dimen.dp4));
        }
        setSupportActionBar(toolbar);
        // Navigation tap finishes without setting a result, so the caller gets the default
        // cancelled result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_image, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        final CropImageView view = (CropImageView) findViewById(R.id.crop_image_view);
        if (id == R.id.crop_image) {
            // Only the crop item starts work; every item, this one included, still falls through
            // to the superclass handler at the end.
            view.startCrop((Uri) getIntent().getParcelableExtra(SAVE_URI), new CropCallback() {
                @Override
                public void onSuccess(Bitmap cropped) {
                    Uri saveUri = getIntent().getParcelableExtra(SAVE_URI);
                    // Now save cropped image bitmap to storage
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    cropped.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    // The MediaStore title is the last path segment of the save URI; the returned
                    // content URI string is parsed into mSavedImageUri.
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), cropped,
                            saveUri.getLastPathSegment(), null);
                    mSavedImageUri = path != null ? Uri.parse(path) : saveUri;
                }

                @Override
                public void onError() {
                    SnackbarUtil.showSnackBar(view, getString(R.string.fail_crop_image));
                }
            }, new SaveCallback() {
                @Override
                public void onSuccess(Uri outputUri) {
                    // Return cropped image uri
                    Intent intent = new Intent();
                    // This returns mSavedImageUri, not outputUri, so it depends on the crop
                    // callback's onSuccess having already run; the MIME type comes from the
                    // content resolver, and read and write grants go to the caller.
                    intent.setDataAndType(mSavedImageUri, getContentResolver().getType(mSavedImageUri));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Set result and return
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onError() {
                    SnackbarUtil.showSnackBar(view, getString(R.string.fail_crop_image));
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final CropImageView view = (CropImageView) findViewById(R.id.crop_image_view);
        // Runs on every resume, so the source is loaded again each time the activity returns to
        // the foreground; load success and failure are both ignored.
        view.startLoad((Uri) getIntent().getParcelableExtra(SOURCE_URI), new LoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        });
        // These compression settings are handed to the view; the MediaStore copy in the crop
        // callback is inserted from the bitmap independently of them.
        view.setCompressQuality(80);
        view.setCompressFormat(Bitmap.CompressFormat.JPEG);
        // Without the extra the crop is a plain square; with isCircle true it uses CIRCLE_SQUARE.
        view.setCropMode(getIntent().getBooleanExtra(IS_CIRCLE, false)
                ? CropImageView.CropMode.CIRCLE_SQUARE : CropImageView.CropMode.SQUARE);
    }
}
