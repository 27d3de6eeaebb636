package jp.ixsavel.view.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.data.model.LocalImage;
import jp.ixsavel.data.model.LocalVideo;
import jp.ixsavel.presenters.ImageGalleryPresenter;
import jp.ixsavel.presenters.views.IImageGalleryView;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.FileUtil;
import jp.ixsavel.utils.PermissionUtil;
import jp.ixsavel.utils.ViewUtil;
import jp.ixsavel.view.component.keyboard.ImageGalleryAdapter;

/**
 * 端末内の写真(または動画)を選ぶ画面。
 * The chosen file's path is returned in the extra {@link #EXTRA_ORIGINAL}.
 */
public class ImageGalleryActivity extends BaseSecondaryActivity implements IImageGalleryView,
        ImageGalleryAdapter.OnItemClickListener {
    public static final String EXTRA_ORIGINAL = "jp.ixsavel.ImageGalleryActivity.original";
    private static final String HAS_CAMERA = "jp.ixsavel.ImageGalleryActivity.hasCamera";
    private static final String IS_VIDEO = "jp.ixsavel.ImageGalleryActivity.isVideo";
    private static final String FROM_CONVERSATION = "jp.ixsavel.ImageGalleryActivity.fromConversation";

    private static final int SPAN_COUNT = 3;
    private static final int REQUEST_CAMERA = 1;
    private static final int MENU_CAMERA = 1;

    private boolean mHasCamera;
    private boolean mIsVideo;
    private boolean mFromConversation;
    private ImageGalleryAdapter mAdapter;
    private ImageGalleryPresenter mPresenter;
    private TextView mEmptyText;
    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        Intent intent = getIntent();
        mHasCamera = intent.getBooleanExtra(HAS_CAMERA, true);
        mIsVideo = intent.getBooleanExtra(IS_VIDEO, false);
        mFromConversation = intent.getBooleanExtra(FROM_CONVERSATION, false);
        setToolBarTitle(mIsVideo ? R.string.video_gallery_title : R.string.image_gallery_title);

        mEmptyText = (TextView) findViewById(R.id.image_gallery_empty_text);
        mEmptyText.setText(mIsVideo ? R.string.video_gallery_empty : R.string.image_gallery_empty);

        mAdapter = new ImageGalleryAdapter(ViewUtil.getScreenWidth() / SPAN_COUNT, this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.image_gallery_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        recyclerView.setAdapter(mAdapter);

        mPresenter = new ImageGalleryPresenter(this, this);
        setPresenter(mPresenter);
        if (mIsVideo) {
            mPresenter.loadLocalVideo(getContentResolver());
        } else {
            mPresenter.loadLocalImages(getContentResolver());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // カメラで撮った写真もそのまま選べる
        if (mHasCamera && !mIsVideo) {
            MenuItem item = menu.add(Menu.NONE, MENU_CAMERA, Menu.NONE, R.string.take_photo);
            item.setIcon(R.drawable.camera);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CAMERA) {
            requestCamera();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void requestCamera() {
        if (CommonUtils.isAndroid6Above()
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        mPhotoFile = FileUtil.createImageFile(this, System.currentTimeMillis() + ".jpg");
        if (mPhotoFile == null) {
            Toast.makeText(this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.createImageUri(this, mPhotoFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA && PermissionUtil.isPermissionGranted(grantResults)) {
            requestCamera();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && mPhotoFile != null) {
            selectFile(mPhotoFile.getAbsolutePath());
        }
    }

    @Override
    public void onLoadLocalImages(List<LocalImage> localImages) {
        mAdapter.addAll(localImages);
        mEmptyText.setVisibility(localImages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadLocalVideos(List<LocalVideo> localVideos) {
        mAdapter.addVideos(localVideos);
        mEmptyText.setVisibility(localVideos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadError() {
        mEmptyText.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        Toast.makeText(this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(String path, final String originalPath) {
        if (isFinishing()) {
            return;
        }
        // DMではタップした写真をそのまま送るので、確認してから返す
        if (mFromConversation && !mIsVideo) {
            AlertUtil.showAlert(this, null, getString(R.string.image_gallery_send_confirm),
                    getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectFile(originalPath);
                        }
                    }, getString(R.string.cancel), null);
        } else {
            selectFile(originalPath);
        }
    }

    @Override
    public void onItemLongClick(String path, String originalPath) {
        // 長押しで大きく表示する
        startActivity(new ImagePreviewActivity.IntentBuilder(this)
                .url(Uri.fromFile(new File(originalPath)).toString()).build());
    }

    private void selectFile(String originalPath) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ORIGINAL, originalPath);
        setResult(RESULT_OK, data);
        finish();
    }

    public static class IntentBuilder {
        private Intent mIntent;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, ImageGalleryActivity.class);
        }

        public IntentBuilder hasCamera(boolean hasCamera) {
            mIntent.putExtra(HAS_CAMERA, hasCamera);
            return this;
        }

        public IntentBuilder isVideo(boolean isVideo) {
            mIntent.putExtra(IS_VIDEO, isVideo);
            return this;
        }

        public IntentBuilder fromConversation(boolean fromConversation) {
            mIntent.putExtra(FROM_CONVERSATION, fromConversation);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
