/*
 * Stand-in for simplecropview (com.isseiaoki.simplecropview), which no Maven registry serves.
 * A small working crop view: startLoad decodes the picture from a Uri (scaled down to at most
 * 2048 px a side); the largest square that fits is framed (as a circle in CIRCLE_SQUARE) and can
 * be dragged; startCrop cuts that square out, hands it to the crop callback, saves it to the Uri
 * in the set format and quality (PNG, 100 unless set) and calls the save callback. The work runs
 * on a worker thread; callbacks come on the main thread.
 */
package com.isseiaoki.simplecropview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {

    public enum CropMode {
        SQUARE, CIRCLE_SQUARE
    }

    private static final int MAX_LOAD_SIZE = 2048;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The crop square, in the loaded bitmap's pixels. */
    private final RectF frame = new RectF();
    private Bitmap bitmap;
    private CropMode cropMode = CropMode.SQUARE;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private int compressQuality = 100;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        overlayPaint.setColor(0xaa000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        invalidate();
    }

    public void setCompressFormat(Bitmap.CompressFormat format) {
        compressFormat = format;
    }

    public void setCompressQuality(int quality) {
        compressQuality = quality;
    }

    public void startLoad(final Uri sourceUri, final LoadCallback callback) {
        final ContentResolver resolver = getContext().getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = decode(resolver, sourceUri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            callback.onError();
                            return;
                        }
                        bitmap = loaded;
                        float size = Math.min(loaded.getWidth(), loaded.getHeight());
                        frame.set(0, 0, size, size);
                        frame.offset((loaded.getWidth() - size) / 2, (loaded.getHeight() - size) / 2);
                        setImageBitmap(loaded);
                        callback.onSuccess();
                    }
                });
            }
        }, "CropImageView:Load").start();
    }

    public void startCrop(final Uri saveUri, final CropCallback cropCallback, final SaveCallback saveCallback) {
        final Bitmap source = bitmap;
        if (source == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cropCallback.onError();
                }
            });
            return;
        }
        final Rect area = new Rect();
        frame.round(area);
        final ContentResolver resolver = getContext().getContentResolver();
        final Bitmap.CompressFormat format = compressFormat;
        final int quality = compressQuality;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap cropped = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cropCallback.onSuccess(cropped);
                    }
                });
                final boolean saved = save(resolver, cropped, saveUri, format, quality);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            saveCallback.onSuccess(saveUri);
                        } else {
                            saveCallback.onError();
                        }
                    }
                });
            }
        }, "CropImageView:Crop").start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float[] values = new float[9];
                getImageMatrix().getValues(values);
                float scale = values[Matrix.MSCALE_X];
                float dx = (event.getX() - lastX) / scale;
                float dy = (event.getY() - lastY) / scale;
                dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
                dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
                frame.offset(dx, dy);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF shown = new RectF();
        getImageMatrix().mapRect(shown, frame);
        shown.offset(getPaddingLeft(), getPaddingTop());
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (cropMode == CropMode.CIRCLE_SQUARE) {
            outside.addOval(shown, Path.Direction.CW);
            canvas.drawPath(outside, overlayPaint);
            canvas.drawOval(shown, framePaint);
        } else {
            outside.addRect(shown, Path.Direction.CW);
            canvas.drawPath(outside, overlayPaint);
            canvas.drawRect(shown, framePaint);
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream input = open(resolver, uri);
            try {
                BitmapFactory.decodeStream(input, null, options);
            } finally {
                input.close();
            }
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > MAX_LOAD_SIZE
                    || options.outHeight / options.inSampleSize > MAX_LOAD_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            input = open(resolver, uri);
            try {
                return BitmapFactory.decodeStream(input, null, options);
            } finally {
                input.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
        InputStream input = resolver.openInputStream(uri);
        if (input == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return input;
    }

    private static boolean save(ContentResolver resolver, Bitmap cropped, Uri saveUri,
                                Bitmap.CompressFormat format, int quality) {
        try {
            OutputStream output = resolver.openOutputStream(saveUri);
            if (output == null) {
                return false;
            }
            try {
                return cropped.compress(format, quality, output);
            } finally {
                output.close();
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
