/*
 * Draws a horizontal trim bar with two draggable end circles, a thumbnail marker and a moving
 * playback dot, and reports range changes through OnCropListener. onSizeChanged turns pixels into
 * seconds using maxVideoSecond and videoDuration, and nothing is drawn until it has run, so
 * setVideoDuration belongs before layout. onTouchEvent moves leftRimX and rightRimX and reverts
 * any move that leaves the range narrower than minimumCropWidth. A Timer task posts steps through
 * the Handler that advance progressPosX from the left end to the right end, wrapping and calling
 * onReset. The listener is called without a null check on touch and timer paths, so it must be set
 * first.
 */
package jp.ixsavel.view.component.video;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import jp.ixsavel.R;

public class VideoCropView extends View {

    /** 選択されたものを判定するためのマージン*/
    private static final int RIM_MARGIN = 50;
    /** プログレスを更新する間隔[ミリ秒]*/
    private static final int PROGRESS_INTERVAL = 10;

    /** トリミングのリスナー */
    private OnCropListener cropListener;

    /** 外部からセットされたビデオの長さ[sec]*/
    private int videoDuration;
    /** 右側の点の現在位置X */
    private float rightRimX;
    /** 左側の点の現在位置X */
    private float leftRimX = 0;
    /** 下部の線の両端の点の位置Y */
    private float viewHeight;
    /** プログレスの現在位置X */
    private float progressPosX = 0;
    /** サムネイル位置の現在位置 */
    private float thumbnailPosX = 0;
    /** ViewWidth*/
    private float viewWidth;
    /** progressを進めるスレッド*/
    private Timer progressTimer;
    /** * handle drawing progress */
    private Handler handler = new Handler();
    /** 灰色の線*/
    private Paint baseLinePaint = new Paint();
    /**　カット後の有効範囲の線*/
    private Paint croppedLinePaint = new Paint();
    /** サムネイル位置を示すでコレーションの点*/
    private Paint thumbPosFillPaint = new Paint();
    /** 動画のスタートエンドの点*/
    private Paint circleFillPaint = new Paint();
    /** 動画プログレスの線*/
    private Paint progressFill = new Paint();
    /** 動画プログレスの点*/
    private Paint progressStroke = new Paint();

    /** サムネイル位置の点を隠すか　true：隠す false：表示する*/
    private boolean hideThumbPos = false;

    /**
     * Farthest x the right end may reach: width minus left padding, lowered in onSizeChanged to
     * the pixel matching videoDuration when that is shorter.
     */
    private float endPosition;
    /** 動画最大秒数*/
    private int maxVideoSecond = 60;
    /** 最小の範囲　これより小さくすることはできない*/
    private int minimumCropWidth;
    /** videoの最小動画長さ1回 Clip の秒数*/
    private final int MIN_VIDEO_SECOND;

    /** スタートエンドの点の大きさ通常時*/
    private final float DEFAULT_CIRCLE_RADIUS;

    /** スタートエンドの点の大きさ　左*/
    private float LEFT_CIRCLE_RADIUS;

    /** スタートエンドの点の大きさ　右*/
    private float RIGHT_CIRCLE_RADIUS;

    /** プログレス部分の移動幅*/
    private float progressPosMoveRange;

    /** プログレスのミニ点の大きさ*/
    private final float MINI_CIRCLE_RADIUS;

    /** View が初期化されたかを保存*/
    public boolean isInitialized = false;

    /**
     * Left positions passed to these callbacks have the left padding subtracted, while right
     * positions are raw view x values.
     */
    public interface OnCropListener {
        void onStartCrop();

        void onFinishCrop(float leftPosition, float rightPosition);

        void onMoveLeft(float leftPosition, float rightPosition);

        void onMoveRight(float leftPosition, float rightPosition);

        void onActionUp();

        void onThumbnailCanceled();

        void onReset();
    }

    public VideoCropView(Context context) {
        this(context, null);
    }

    public VideoCropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        // リソースから取ってくる
        Resources r = getResources();
        float dp1 = r.getDimension(R.dimen.dp1);
        float dp2 = r.getDimension(R.dimen.dp2);
        float dp4 = r.getDimension(R.dimen.dp4);

        //ペイントの指定
        baseLinePaint.setStyle(Paint.Style.STROKE);
        baseLinePaint.setColor(ContextCompat.getColor(context, R.color.blue_gray_25));
        baseLinePaint.setStrokeWidth(dp2);

        croppedLinePaint.setColor(ContextCompat.getColor(context, R.color.red));
        croppedLinePaint.setStrokeWidth(dp4);

        progressFill.setColor(ContextCompat.getColor(context, R.color.blue_gray_lighter));
        progressFill.setStrokeWidth(dp1);
        progressFill.setAntiAlias(true);

        progressStroke.setStyle(Paint.Style.STROKE);
        progressStroke.setAntiAlias(true);
        progressStroke.setStrokeWidth(dp1);
        progressStroke.setColor(ContextCompat.getColor(context, android.R.color.white));

        thumbPosFillPaint.setColor(ContextCompat.getColor(context, R.color.red));
        thumbPosFillPaint.setStrokeWidth(dp1);
        thumbPosFillPaint.setStyle(Paint.Style.FILL);
        thumbPosFillPaint.setAntiAlias(true);

        circleFillPaint.setStyle(Paint.Style.FILL);
        circleFillPaint.setAntiAlias(true);
        circleFillPaint.setColor(ContextCompat.getColor(context, R.color.red));

        // この VideoCropView に特に指定した属性を取ってくる
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VideoCropView, defStyleAttr, 0);
        //最大動画長さの設定
        maxVideoSecond = a.getInteger(0, maxVideoSecond);
        //丸点の半径設定
        DEFAULT_CIRCLE_RADIUS = a.getDimension(2,16);
        // Each end's radius starts at the default, grows while that end is dragged, and is
        // restored on ACTION_UP.
        LEFT_CIRCLE_RADIUS = DEFAULT_CIRCLE_RADIUS;
        RIGHT_CIRCLE_RADIUS = DEFAULT_CIRCLE_RADIUS;
        MINI_CIRCLE_RADIUS = getResources().getDimension(R.dimen.dp6);
        // 最小動画長さの設定
        MIN_VIDEO_SECOND = a.getInteger(1,5);

        // The TypedArray must be recycled after both attribute reads, since it is shared and
        // pooled.
        a.recycle();
    }

    /**
     * プログレスバーを開始する
     */
    public void startProgressbar() {
        // Any running timer is cancelled first so only one task ever advances the dot; the new one
        // ticks every 10 ms with no initial delay.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = null;
        progressTimer = new Timer();
        progressTimer.schedule(new ProgressBarTask(), 0, PROGRESS_INTERVAL);
    }

    /**
     * プログレスバーを停止する
     */
    public void stopProgressbar() {

        // nullなら何もしない
        if (progressTimer == null) {
            return;
        }
        // The cancelled Timer stays referenced but cannot schedule again, so resuming must go
        // through startProgressbar, which builds a new one.
        progressTimer.cancel();
    }

    /**
     * プログレスバーを進める
     * @param pos 現在位置
     */
    public void seekProgressbar(int pos) {
        // Clamps the position into the crop range: with left 40 and right 1040, pos 0 becomes 40
        // and pos 2000 becomes 1040.
        progressPosX = pos;
        if (progressPosX <= leftRimX) {
            progressPosX = leftRimX;
        } else if (progressPosX >= rightRimX) {
            progressPosX = rightRimX;
        }
        invalidate();
    }

    /**
     * サムネイル位置を設定する
     */
    public void setThumbnailPos(int pos) {
        hideThumbPos = false;
        thumbnailPosX = pos;
        if (thumbnailPosX <= leftRimX) {
            thumbnailPosX = leftRimX;
        } else if (thumbnailPosX >= rightRimX) {
            thumbnailPosX = rightRimX;
        }
        // Setting a thumbnail also sends playback back to the left end of the range.
        progressPosX = leftRimX;
        invalidate();
    }

    /**
     * プログレスバーのリセットする
     */
    public void resetProgressbar() {
        // Moves the dot without invalidating, so it shows at the left end only on the next draw.
        progressPosX = leftRimX;
        if (progressTimer == null) {
            return;
        }
        progressTimer.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer so it no longer posts redraws once the view has left the window.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewHeight = h;
        viewWidth = w - getPaddingLeft();
        // Example: w 1080 and left padding 40 give leftRimX 40 and rightRimX/endPosition 1040.
        // With maxVideoSecond 60, MIN_VIDEO_SECOND 5 and dp4 of 8 px, minimumCropWidth is
        // 1040/60*5 - 8 ≈ 78 px, and each 10 ms step is 1000/6000 ≈ 0.167 px, crossing the bar in
        // about 60 s.
        endPosition = w - getPaddingLeft();

        //画面での開始位置、終了位置の決定
        rightRimX = endPosition;
        leftRimX = getPaddingLeft();
        thumbnailPosX = getPaddingLeft();
        progressPosX = getPaddingLeft();

        // 最小の幅とりだし
        minimumCropWidth = (int) (((rightRimX / maxVideoSecond) * MIN_VIDEO_SECOND) - getResources().getDimension(R.dimen.dp4));
        // プログレスの幅
        progressPosMoveRange = (rightRimX - leftRimX) / (maxVideoSecond * 100);

        //動画の長さに合わせて終了位置を決定
        int endEdit = (int) (((rightRimX / maxVideoSecond) * videoDuration) - getResources().getDimension(R.dimen.dp4));
        // With duration 90 and max 60, endEdit is 1040*1.5 - 8 = 1552, so no clamp. A shorter
        // duration has already lowered maxVideoSecond, giving 1040 - 8 = 1032. With videoDuration
        // still 0, endEdit is -8.
        if (endPosition > endEdit) {
            endPosition = endEdit;
            rightRimX = endEdit;
        }
        // Set last so onDraw draws only after every position above is known.
        isInitialized = true;

        // 設定ができたので再描画
        invalidate();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {

        // A touch within 50 px of an end circle selects that end; the left end is tested first
        // when both are in reach.
        float clipR = RIM_MARGIN;
        // X座標をとってくる
        float x = Math.round(event.getX());
        // アクションタイプの判定
        int action = event.getAction();
        float enlargedRadius = DEFAULT_CIRCLE_RADIUS * 1.5f;

        //クリップが最小サイズを下回る場合isClipViewSizeMinimum()で判断し、下回る場合元に戻すため値を保管
        float leftRimTmp = leftRimX;
        // Saved so a move that would make the range too narrow can be undone below.
        float rightRimTmp = rightRimX;

        // This holds the left padding, which is both the leftmost allowed position and the
        // offset removed from the left value passed to listeners.
        float leftPadding = getPaddingLeft();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 左端をタッチ
                if (leftRimX - clipR < x && x < leftRimX + clipR) {
                    // On press the left end jumps to the finger only when x is more than
                    // minimumCropWidth past it.
                    if ((x - leftRimX) > minimumCropWidth) {
                        leftRimX = x;
                    }
                }
                // 右端をタッチ
                else if (rightRimX - clipR < x && x < rightRimX + clipR) {
                    if (x <= endPosition) {
                        rightRimX = x;
                    }
                } else {
                    // Returning false for a press away from both ends means the view gets no MOVE
                    // or UP events for that gesture.
                    return false;
                }

                // Only reached when a press landed near an end, so UP and MOVE handling always
                // follows an onStartCrop.
                cropListener.onStartCrop();

                break;

            //離した時のタイミング
            case MotionEvent.ACTION_UP:
                // 移動完了時に呼ばれるコールバック
                cropListener.onFinishCrop(leftRimX - leftPadding, rightRimX);
                cropListener.onActionUp();

                //拡大した点の大きさを戻す
                LEFT_CIRCLE_RADIUS = DEFAULT_CIRCLE_RADIUS;
                // Resets both radii even though only one end was enlarged, since which end was
                // dragged is not recorded.
                RIGHT_CIRCLE_RADIUS = DEFAULT_CIRCLE_RADIUS;

                break;

            // 押されている時のタイミング
            case MotionEvent.ACTION_MOVE:
                // 親Viewにタッチイベントを奪われないようにする
                getParent().requestDisallowInterceptTouchEvent(true);
                //左の点
                if (x <= leftRimX + clipR) {
                    //スタートエンドの丸が被らないように再生場所を左の丸軸に固定
                    progressPosX = leftRimX;
                    //左端より外なら左端に固定
                    if (x <= leftPadding) {
                        // The left branch runs whenever x is at or left of leftRimX plus the
                        // margin, whichever end was pressed; a finger at or past the left padding
                        // pins the end there.
                        leftRimX = leftPadding;
                    } else {
                        LEFT_CIRCLE_RADIUS = enlargedRadius;
                        leftRimX = x;
                    }
                    // サムネイル位置が範囲外になったら取り消す
                    if (leftRimX > thumbnailPosX) {
                        // When the left end passes the thumbnail marker, the marker is hidden,
                        // parked at the left end and the listener told.
                        hideThumbPos = true;
                        thumbnailPosX = leftRimX;
                        cropListener.onThumbnailCanceled();
                    }
                    // 移動させるコールバック
                    cropListener.onMoveLeft(leftRimX - leftPadding, rightRimX);
                }
                // 右の点
                else if (rightRimX - clipR <= x) {
                    // The right end cannot pass endPosition, so the range never reaches beyond the
                    // video's length.
                    if (x >= endPosition) {
                        rightRimX = endPosition;
                    } else {
                        RIGHT_CIRCLE_RADIUS = enlargedRadius;
                        rightRimX = x;
                    }
                    if (rightRimX < thumbnailPosX) {
                        hideThumbPos = true;
                        // A marker cut off by the right end is also parked at leftRimX, not at the
                        // right end.
                        thumbnailPosX = leftRimX;
                        cropListener.onThumbnailCanceled();
                    }
                    // 移動させるコールバック
                    cropListener.onMoveRight(leftRimX - leftPadding, rightRimX);

                }

                //クリップビューの幅が指定幅を下回ったら値を変更しない
                if (isClipViewSizeMinimum()) {
                    // A too-narrow range restores both ends and skips the redraw; the onMove
                    // callback above has already received the rejected values.
                    leftRimX = leftRimTmp;
                    rightRimX = rightRimTmp;
                    return false;
                }
                // 再描画
                invalidate();
                break;

            default:
                break;
        }

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * return true if Clip width is less than minimum size
     */
    private boolean isClipViewSizeMinimum() {
        // Example: minimum 78 with left 40 and right 100 gives width 60, so this returns true.
        return minimumCropWidth > (rightRimX - leftRimX);
    }

    /**
     * set video length
     *
     * @param second second
     */
    public void setVideoDuration(int second) {
        this.videoDuration = second;
        if (second < maxVideoSecond) {
            // Lowering maxVideoSecond changes the pixel scale only at the next onSizeChanged, and
            // no redraw is requested here.
            maxVideoSecond = second;
        }
    }

    /**
     * 描画処理
     * @param canvas キャンバス
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order puts the base line and crop range first, then the dots, and the end circles
        // last so they cover the dots.
        super.onDraw(canvas);
        // サイズの設定が完了していないなら何もしない
        if (!isInitialized) {
            return;
        }

        //トリミング線
        onDrawCropLine(canvas);

        //サムネイル位置の描画
        if (!hideThumbPos) {
            onDrawThumbnailPosition(canvas);
        }
        // プログレスバーの描画
        onDrawProgressBar(canvas);

        // Clip両端の点の描画
        onDrawLeftRim(canvas);
        onDrawRightRim(canvas);
    }

    //点の描画　左
    private void onDrawLeftRim(Canvas canvas) {
        canvas.drawCircle(leftRimX, viewHeight / 2, LEFT_CIRCLE_RADIUS, circleFillPaint);

    }

    //点の描画　右
    private void onDrawRightRim(Canvas canvas) {
        canvas.drawCircle(rightRimX, viewHeight / 2, RIGHT_CIRCLE_RADIUS, circleFillPaint);
    }

    //プログレスバーの描画
    private void onDrawProgressBar(Canvas canvas) {
        canvas.drawCircle(progressPosX, viewHeight / 2, MINI_CIRCLE_RADIUS, progressFill);
        // The same circle is drawn filled and then outlined in white at the same radius.
        canvas.drawCircle(progressPosX, viewHeight / 2, MINI_CIRCLE_RADIUS, progressStroke);
    }

    //サムネイル表示点の描画
    private void onDrawThumbnailPosition(Canvas canvas) {
        canvas.drawCircle(thumbnailPosX, viewHeight / 2, MINI_CIRCLE_RADIUS, thumbPosFillPaint);
    }

    //トリミング線の描画
    private void onDrawCropLine(Canvas canvas) {
        // トリミング線(大元)
        canvas.drawLine(getPaddingLeft(), viewHeight / 2, viewWidth, viewHeight / 2, baseLinePaint);
        // トリミング線(範囲)
        canvas.drawLine(leftRimX, viewHeight / 2, rightRimX, viewHeight / 2, croppedLinePaint);
    }


    /**
     * Must be called before any touch or timer tick, since those paths call the listener directly.
     */
    public void setOnCropListener(OnCropListener l) {
        this.cropListener = l;
    }

    //プログレスの進むタスク
    private class ProgressBarTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread, so the position update, the reset callback and invalidate
            // are posted to the Handler created with the view, not run directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // On reaching the right end the dot wraps to the left end and onReset fires;
                    // the step below is then added, so it restarts one step past leftRimX.
                    if (progressPosX >= rightRimX) {
                        progressPosX = leftRimX;
                        cropListener.onReset();
                    }
                    progressPosX = progressPosX + progressPosMoveRange;
                    invalidate();
                }
            });
        }
    }

    /**
     * 両端のPadding
     * @return 左のpaddingの2倍
     */
    public int getBothEndsPadding() {
        // Assumes equal left and right padding, as the layout in onSizeChanged does.
        return 2 * getPaddingLeft();
    }

    //範囲とプログレスを初期状態に戻して再開する
    public void reset() {
        // seekProgressbar(0) clamps 0 up to leftRimX and redraws before playback restarts with a
        // fresh timer.
        progressPosX = getPaddingLeft();
        //左スタートエンド地点から読み込み
        leftRimX = getPaddingLeft();
        //右エンド地点は動画操作の右エンド地点へ修正
        rightRimX = endPosition;
        //Progress位置の固定
        seekProgressbar(0);
        //Progress再開
        startProgressbar();
    }

}
