package jp.ixsavel.reset.vendor.qrcode;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import jp.ixsavel.utils.LogUtil;

/**
 * QRコードを読み取るカメラビュー(ZBar)
 * Works like the library's ZBarScannerView, limited to QR codes, but the native ZBar libraries
 * are loaded only when the first camera frame arrives. The view can therefore be created where
 * they cannot load (the JVM host), and a read code can be handed in through handleScanResult.
 * After a result is handed to the handler the preview stops until resumeCameraPreview.
 */
public class NGGZBarScannerView extends BarcodeScannerView {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler mResultHandler;
    private ImageScanner mScanner;
    private boolean mScannerUnavailable = false;

    public NGGZBarScannerView(Context context) {
        super(context);
    }

    public NGGZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    /**
     * 読み取りを再開する
     */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
        super.resumeCameraPreview();
    }

    /**
     * 読み取った内容を結果ハンドラーに渡す
     * Called from the camera frames; it is also the way in for a code read elsewhere. The result is
     * handed over on the main thread, once: the handler is then cleared and the preview stopped.
     * @param contents 読み取った文字列
     */
    public void handleScanResult(@NonNull String contents) {
        final Result result = new Result();
        result.setContents(contents);
        result.setBarcodeFormat(BarcodeFormat.QRCODE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ResultHandler handler = mResultHandler;
                mResultHandler = null;
                stopCameraPreview();
                if (handler != null) {
                    handler.handleResult(result);
                }
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mResultHandler == null) {
            return;
        }
        ImageScanner scanner = getScanner();
        if (scanner == null) {
            return;
        }
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width;
            int height = size.height;

            // The frame comes in landscape; in portrait it is turned a quarter clockwise first.
            if (DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                byte[] rotated = new byte[data.length];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rotated[x * height + height - y - 1] = data[x + y * width];
                    }
                }
                int tmp = width;
                width = height;
                height = tmp;
                data = rotated;
            }

            Image barcode = new Image(width, height, "Y800");
            barcode.setData(data);

            String contents = null;
            if (scanner.scanImage(barcode) != 0) {
                SymbolSet symbols = scanner.getResults();
                for (Symbol symbol : symbols) {
                    if (!TextUtils.isEmpty(symbol.getData())) {
                        contents = symbol.getData();
                        break;
                    }
                }
            }
            if (contents != null) {
                handleScanResult(contents);
            } else {
                camera.setOneShotPreviewCallback(this);
            }
        } catch (RuntimeException e) {
            // The camera can be released while a frame is being read.
            LogUtil.me(e);
        }
    }

    /**
     * @return the QR code scanner, or null where the native libraries cannot be loaded
     */
    private ImageScanner getScanner() {
        if (mScanner == null && !mScannerUnavailable) {
            try {
                System.loadLibrary("iconv");
                mScanner = new ImageScanner();
                mScanner.setConfig(0, Config.X_DENSITY, 3);
                mScanner.setConfig(0, Config.Y_DENSITY, 3);
                mScanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
                mScanner.setConfig(BarcodeFormat.QRCODE.getId(), Config.ENABLE, 1);
            } catch (UnsatisfiedLinkError e) {
                LogUtil.me(e);
                mScannerUnavailable = true;
                mScanner = null;
            }
        }
        return mScanner;
    }
}
