/*
 * Shows the logged-in user's QR code, loaded as a Bitmap from
 * UserModelHandler.requestPublicUrlQrRegister, together with the user's name. onCreate wires the
 * toolbar and a button that swaps to the reader, then starts the image fetch and fills in the
 * name. fetchQrImage shows a progress dialog and dismisses it on both success and error; on error
 * it shows a long toast. The view is also logged through LogTrackingManager and AnswersLogManager.
 */
package jp.ixsavel.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.AnimationUtil;
import jp.ixsavel.utils.CommonUtils;

/**
 * QRコード表示画面
 */
public class QrCodeViewerActivity extends BaseProgressBarActivity {

    /**
     * Filled by fetchQrImage's onNext; it stays empty if the request fails.
     */
    private ImageView mQrCodeImage;

    /**
     * A null context is ignored; otherwise the intent goes through
     * AnimationUtil.startBottomActivityAnimation before the activity is started.
     */
    public static void startActivity(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, QrCodeViewerActivity.class);
        AnimationUtil.startBottomActivityAnimation(context, intent);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_viewer);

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
        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (CommonUtils.isAndroid5Above()) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        mQrCodeImage = (ImageView) findViewById(R.id.qr_code_image);

        // QRコードリーダー画面へ
        findViewById(R.id.qr_code_reader_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                    {
                        Intent intent = new Intent(QrCodeViewerActivity.this, QrCodeReaderActivity.class);
                        // Clears the inherited animation flag and passes 0,0 to
                        // overridePendingTransition so the swap to the reader shows no transition;
                        // finishing here keeps reader and viewer from stacking.
                        mStartActivityAnimation = false;
                        QrCodeViewerActivity.this.startActivity(intent);
                        QrCodeViewerActivity.this.overridePendingTransition(0, 0);
                        QrCodeViewerActivity.this.finish();
                    }
            });

        // The request runs asynchronously, so the name and logging below are set up without
        // waiting for the image.
        fetchQrImage();

        // ユーザ名セット
        NGGUser loginUser = new UserModelHandler(this).getLoginUser();
        // The instanceof test guards the cast and is also false when the view is missing; with no
        // login user, the name field is left as the layout defines it.
        if (null != loginUser && findViewById(R.id.user_name) instanceof TextView) {
            TextView userName = (TextView) findViewById(R.id.user_name);
            userName.setText(loginUser.getName());
        }

        // QRコード表示画面
        LogTrackingManager.getManager(this).logTrackingView(this, "qr", "qr/create");

        // QRコードを表示した
        AnswersLogManager.getInstance().sendShowQRCode();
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

    /**
     * QRコード取得
     */
    private void fetchQrImage() {
        showProgressDialog();
        mCompositeSubscription.add(
            new UserModelHandler(this)
                .requestPublicUrlQrRegister()
                .subscribe(new CrashlyticsObserver<Bitmap>()
                    {
                        @Override
                        public void onError(Throwable e) {
                            // The dialog is dismissed before the base observer handles the error,
                            // and the toast uses the application context.
                            dismissProgressDialog();
                            super.onError(e);
                            Toast.makeText(getApplicationContext(), R.string.label_common_qr_code_error, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onNext(Bitmap qrImage)
                            {
                                super.onNext(qrImage);
                                dismissProgressDialog();
                                mQrCodeImage.setImageBitmap(null);
                                mQrCodeImage.setImageBitmap(qrImage);
                            }
                    }));
    }
}
