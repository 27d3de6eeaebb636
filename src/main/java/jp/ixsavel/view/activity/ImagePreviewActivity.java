package jp.ixsavel.view.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import jp.ixsavel.R;

/**
 * 画像(プロフィール画像・トーク画像・DMの写真など)を全画面で表示する。
 * A video is shown by its thumbnail; the play button hands the stream to the OS player.
 */
public class ImagePreviewActivity extends BaseProgressBarActivity {
    private static final String URL = "ImagePreviewActivity.url";
    private static final String MOVIE_URL = "ImagePreviewActivity.movie.url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        Intent intent = getIntent();
        String url = intent.getStringExtra(URL);
        final String movieUrl = intent.getStringExtra(MOVIE_URL);

        SimpleDraweeView imageView = (SimpleDraweeView) findViewById(R.id.image_preview_image);
        if (!TextUtils.isEmpty(url)) {
            imageView.setImageURI(Uri.parse(url));
        }

        if (!TextUtils.isEmpty(movieUrl)) {
            View playButton = findViewById(R.id.image_preview_play_button);
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo(movieUrl);
                }
            });
        }

        findViewById(R.id.image_preview_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void playVideo(String movieUrl) {
        Uri uri = Uri.parse(movieUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static class IntentBuilder {
        private Intent mIntent;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, ImagePreviewActivity.class);
        }

        public IntentBuilder url(String url) {
            mIntent.putExtra(URL, url);
            return this;
        }

        /**
         * The thumbnail is fitted to the screen, so its size is not needed here.
         */
        public IntentBuilder video(String thumbnailUrl, String movieUrl, int height, int width) {
            mIntent.putExtra(URL, thumbnailUrl);
            mIntent.putExtra(MOVIE_URL, movieUrl);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
