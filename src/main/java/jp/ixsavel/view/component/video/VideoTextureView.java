package jp.ixsavel.view.component.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import java.math.BigDecimal;

/**
 * This TextureView is intended to scale video to fit the given maximum size.
 */
public class VideoTextureView extends TextureView {

    private float mVideoAspectRatio;
    private int mVideoWidth, mVideoHeight, mMaxWidth, mMaxHeight;
    private boolean isFitted = false;

    /**
     * Constructs a new TextureView with a default style.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public VideoTextureView(Context context) {
        super(context);

    }

    /**
     * Constructs a new TextureView with a default style.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void fit(int videoWidth, int videoHeight, int maxWidth, int maxHeight) {
        this.isFitted = true;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;

        // The scale factor is the ratio of the limiting side, rounded to three decimals; e.g. a
        // 1920x1080 video into 1080 px width gives 0.5625 → 0.563.
        mVideoAspectRatio = (float) maxWidth / videoWidth <= (float) maxHeight / videoHeight ?
                new BigDecimal((float) maxWidth / videoWidth).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() : // width-limited
                new BigDecimal((float) maxHeight / videoHeight).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue(); // height-limited
        // 再レイアウト
        requestLayout();
    }

    public boolean isFitted(){
        return isFitted;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Until fit() has run the ratio is 0, so the default measurement is kept.
        if (mVideoAspectRatio == 0.0) return;

        int width = Math.min(mMaxWidth, (int) (mVideoWidth * mVideoAspectRatio));
        int height = Math.min(mMaxHeight, (int) (mVideoHeight * mVideoAspectRatio));

        // 回転している場合は幅と高さを入れ替える
        int rotation = (int) getRotation();
        // For quarter-turn rotation the measured box is swapped so the rotated video still fits.
        if (rotation == 90 || rotation == 270) {
            int temp = width;
            width = height;
            height = temp;
        }

        setMeasuredDimension(width, height);
    }
}
