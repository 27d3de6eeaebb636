package jp.ixsavel.view.component.fadefly;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

/**
 * 文字がフェードしながら下から飛んでくるTextView
 * (拍手数のカウントアップ表示)
 * animateText shows the new text with its letters fading in while rising from half a line below;
 * with setAnimateLastLetter(true) only the last letter moves. drawText shows the text at once.
 */
public class FadeFlyTextView extends AppCompatTextView {

    private static final long DURATION = 300;

    private boolean mAnimateLastLetter = false;
    private ValueAnimator mAnimator;

    public FadeFlyTextView(Context context) {
        super(context);
    }

    public FadeFlyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeFlyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param animateLastLetter trueの場合、最後の1文字だけアニメーションする
     */
    public void setAnimateLastLetter(boolean animateLastLetter) {
        mAnimateLastLetter = animateLastLetter;
    }

    /**
     * アニメーションしてテキストを表示する
     */
    public void animateText(CharSequence text) {
        cancelAnimation();
        if (TextUtils.isEmpty(text)) {
            setText(text);
            return;
        }
        final String plain = text.toString();
        final FlySpan span = new FlySpan(getTextSize() / 2);
        SpannableString spannable = new SpannableString(plain);
        int start = mAnimateLastLetter ? plain.length() - 1 : 0;
        spannable.setSpan(span, start, plain.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(spannable);

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                span.mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to a plain String, so getText() compares equal to the shown count.
                if (mAnimator == animation) {
                    mAnimator = null;
                    setText(plain);
                }
            }
        });
        mAnimator.start();
    }

    /**
     * アニメーションなしでテキストを表示する
     */
    public void drawText(CharSequence text) {
        cancelAnimation();
        setText(text == null ? null : text.toString());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.end();
        }
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    /**
     * 進捗に応じて文字を下にずらし、透明にするSpan
     */
    private static class FlySpan extends CharacterStyle implements UpdateAppearance {
        private final float mDistance;
        private float mProgress = 0f;

        FlySpan(float distance) {
            mDistance = distance;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.baselineShift += (int) (mDistance * (1f - mProgress));
            tp.setAlpha((int) (tp.getAlpha() * mProgress));
        }
    }
}
