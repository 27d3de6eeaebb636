/*
 * Draws a time ruler: a dark line at the left edge, a second at width minus left padding only when
 * drawLine was given 1, and nine light ticks at tenths of the width over the lower half.
 * onSizeChanged stores the size and tick spacing, and drawLine stores the count and redraws.
 */
package jp.ixsavel.view.component.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import jp.ixsavel.R;

/**
 * クリップ上部にビデオの単メモリ線を表示する
 */
public class VideoTimeMeter extends View {
    private int itemCount = 0;
    private float viewW;
    private float viewH;
    private float meterW;
    private Paint largeLine = new Paint();
    private Paint smallLine = new Paint();

    public VideoTimeMeter(Context context) {
        this(context,null);
    }

    public VideoTimeMeter(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public VideoTimeMeter(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        largeLine.setStyle(Paint.Style.STROKE);
        largeLine.setStrokeWidth(getResources().getDimension(R.dimen.dp1));
        largeLine.setColor(ContextCompat.getColor(context, R.color.black_75));
        smallLine.setStyle(Paint.Style.STROKE);
        smallLine.setStrokeWidth(getResources().getDimension(R.dimen.dp1));
        smallLine.setColor(ContextCompat.getColor(context, R.color.black_25));
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewH = h;
        viewW = w;
        // Integer division before the float store: w 1085 gives spacing 108, so ticks fall at 108,
        // 216 and so on up to 972.
        meterW = w / 10;
        invalidate();
    }

    public void drawLine(int count) {
        itemCount = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLargeLine(canvas);
        drawSmallLine(canvas);
    }

    /***
     * 端の大きな線を引く
     * @param canvas
     */
    private void drawLargeLine(Canvas canvas) {
        // The stroke is centred at x equal to its own width, so it lies fully inside the left
        // edge.
        canvas.drawLine(largeLine.getStrokeWidth(), 0, largeLine.getStrokeWidth(), viewH, largeLine);
        // Only a count of exactly 1 draws the right-hand end line; any other value leaves it out.
        if (itemCount == 1)
            canvas.drawLine(viewW - getPaddingLeft(), 0, viewW - getPaddingLeft(), viewH, largeLine);
    }

    /***
     * 目盛りの小さな線を引く
     * @param canvas
     */

    private void drawSmallLine(Canvas canvas) {
        // Nine ticks, i from 1 to 9, each drawn from half the height down to the bottom.
        for (int i = 1; i < 10; i++) {
            canvas.drawLine(i * meterW, viewH / 2, i * meterW, viewH, smallLine);
        }
    }
}
