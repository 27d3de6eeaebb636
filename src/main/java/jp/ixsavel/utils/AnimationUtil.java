package jp.ixsavel.utils;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import javax.annotation.Nonnull;

import jp.ixsavel.view.activity.BaseProgressBarActivity;

public class AnimationUtil {

    private static final int DEFAULT_DURATION = 300;

    /**
     * This only acts when the context is a BaseProgressBarActivity; otherwise the intent is left
     * untouched. It does not start the activity; it only marks the flag, the type and the intent
     * extra.
     */
    public static void startSlideActivityAnimation(@Nonnull Context context, @Nonnull Intent intent) {
        if(context instanceof BaseProgressBarActivity) {
            BaseProgressBarActivity activity = (BaseProgressBarActivity) context;
            activity.setStartWithDefaultAnimation(true);
            activity.setStartActivityAnimationType(BaseProgressBarActivity.StartActivityAnimationType.SLIDE_IN_OUT);
            intent.putExtra("base_activity_animation_type", BaseProgressBarActivity.StartActivityAnimationType.SLIDE_IN_OUT);
        }
    }

    /**
     * Same as the slide variant, but with the BOTTOM_IN_OUT type.
     */
    public static void startBottomActivityAnimation(@Nonnull Context context, @Nonnull Intent intent) {
        if(context instanceof BaseProgressBarActivity) {
            BaseProgressBarActivity activity = (BaseProgressBarActivity) context;
            activity.setStartWithDefaultAnimation(true);
            activity.setStartActivityAnimationType(BaseProgressBarActivity.StartActivityAnimationType.BOTTOM_IN_OUT);
            intent.putExtra("base_activity_animation_type", BaseProgressBarActivity.StartActivityAnimationType.BOTTOM_IN_OUT);
        }
    }

    /**
     * This turns the default start animation off for the next start only when the context is a
     * BaseProgressBarActivity.
     */
    public static void startActivityAnimationOff(@Nonnull Context context) {
        if(context instanceof BaseProgressBarActivity) {
            BaseProgressBarActivity activity = (BaseProgressBarActivity) context;
            activity.setStartWithDefaultAnimation(false);
        }
    }

    public static void colorAnimation(final View view, int startColor, int endColor) {
        colorAnimation(view, startColor, endColor, DEFAULT_DURATION);
    }

    /**
     * The default listener makes the view VISIBLE at start and end, so a hidden view shows while
     * its color changes.
     */
    public static void colorAnimation(final View view, int startColor, int endColor, int duration) {
        colorAnimation(view, startColor, endColor, duration, new VisibleAnimator(view));
    }

    public static void colorAnimation(final View view, int startColor, int endColor, Animator.AnimatorListener animatorListener) {
        colorAnimation(view, startColor, endColor, DEFAULT_DURATION, animatorListener);
    }

    public static void colorAnimation(final View view, int startColor, int endColor, int duration, Animator.AnimatorListener animatorListener) {
        // ArgbEvaluator interpolates each channel, e.g. halfway from 0xFF000000 to 0xFFFFFFFF
        // gives about 0xFF7F7F7F.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (view != null) {
                    view.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            }
        });

        if (animatorListener != null) {
            valueAnimator.addListener(animatorListener);
        }

        // A duration of 0 or less leaves the animator's default duration in place.
        if(duration > 0) {
            valueAnimator.setDuration(duration);
        }
        valueAnimator.start();
    }

    public static void statusBarColorAnimation(final Window window, int startColor, int endColor, int duration, Animator.AnimatorListener animatorListener) {
        // Window.setStatusBarColor needs Android 5.0. Below that nothing runs and the listener is
        // never called.
        if(!CommonUtils.isAndroid5Above()) return;
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (window != null) {
                    window.setStatusBarColor((Integer) animation.getAnimatedValue());
                }
            }
        });

        if (animatorListener != null) {
            valueAnimator.addListener(animatorListener);
        }

        if(duration > 0) {
            valueAnimator.setDuration(duration);
        }
        valueAnimator.start();
    }

    public static void textColorAnimation (final TextView textView, int startColor, int endColor) {
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(textView != null) {
                    textView.setTextColor((Integer) animation.getAnimatedValue());
                }
            }
        });
        // This uses the fixed DEFAULT_DURATION (300 ms) with no listener.
        valueAnimator.setDuration(DEFAULT_DURATION);
        valueAnimator.start();
    }

    public static void toolbarTextColorAnimation (final Toolbar toolbar, int startColor, int endColor) {
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(toolbar != null) {
                    toolbar.setTitleTextColor((Integer) animation.getAnimatedValue());
                }
            }
        });
        valueAnimator.setDuration(DEFAULT_DURATION);
        valueAnimator.start();
    }

    /**
     * The drawable is returned at once while its color keeps changing over 300 ms. The caller must
     * attach it for the change to be seen.
     */
    public static Drawable drawableColorAnimation(Context context, @DrawableRes int resId, int startColor, int endColor) {
        final Drawable changedDrawable = ContextCompat.getDrawable(context, resId);
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                DrawableUtil.changeColor((Integer) animation.getAnimatedValue(), changedDrawable);
            }
        });
        valueAnimator.setDuration(DEFAULT_DURATION);
        valueAnimator.start();
        return changedDrawable;
    }

    /**
     * An empty listener that callers can subclass, overriding only the callbacks they need.
     */
    public static class SimpleAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Sets VISIBLE at start so a fade-in is seen from its first frame, and again at end. Cancel
     * and repeat do nothing.
     */
    public static class VisibleAnimator implements Animator.AnimatorListener {

        View mView;

        public VisibleAnimator(View view) {
            mView = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if(mView != null) {
                mView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if(mView != null) {
                mView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    public static void fadeIn(final View view) {
        // isIn=true attaches VisibleAnimator. No final alpha is forced beyond the last animated
        // value.
        alphaAnimation(view, 0f, 1f, DEFAULT_DURATION, 0, true);
    }

    public static void fadeIn(final View view, int duration) {
        alphaAnimation(view, 0f, 1f, duration, 0, true);
    }

    public static void fadeIn(final View view, int duration, int delay) {
        alphaAnimation(view, 0f, 1f, duration, delay, true);
    }

    public static void fadeIn(final View view, Animator.AnimatorListener animatorListener) {
        alphaAnimation(view, 0f, 1f, DEFAULT_DURATION, 0, animatorListener);
    }

    public static void fadeIn(final View view, int duration, Animator.AnimatorListener animatorListener) {
        alphaAnimation(view, 0f, 1f, duration, 0, animatorListener);
    }

    public static void fadeIn(final View view, int duration, int delay, Animator.AnimatorListener animatorListener) {
        alphaAnimation(view, 0f, 1f, duration, delay, animatorListener);
    }

    /**
     * This overload alone ends with the view GONE. The fadeOut overloads taking a duration pass
     * true, leaving the view VISIBLE at alpha 0.
     */
    public static void fadeOut(final View view) {
        alphaAnimation(view, 1f, 0f, DEFAULT_DURATION, 0, false);
    }

    public static void fadeOut(final View view, int duration) {
        alphaAnimation(view, 1f, 0f, duration, 0, true);
    }

    public static void fadeOut(final View view, int duration, int delay) {
        alphaAnimation(view, 1f, 0f, duration, delay, true);
    }

    public static void fadeOut(final View view, Animator.AnimatorListener animatorListener) {
        alphaAnimation(view, 1f, 0f, DEFAULT_DURATION, 0, animatorListener);
    }

    public static void fadeOut(final View view, int duration, Animator.AnimatorListener animatorListener) {
        alphaAnimation(view, 1f, 0f, duration, 0, animatorListener);
    }

    public static void fadeOut(final View view, int duration, int delay, Animator.AnimatorListener animatorListener) {
        alphaAnimation(view, 1f, 0f, duration, delay, animatorListener);
    }

    /**
     * Sets GONE only in onAnimationEnd. A cancelled animation still reaches onAnimationEnd, so the
     * view is hidden then too.
     */
    public static class GoneAnimator implements Animator.AnimatorListener {

        View mView;

        public GoneAnimator(View view) {
            mView = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if(mView != null) {
                mView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Picks VisibleAnimator when isIn is true, otherwise GoneAnimator.
     */
    public static void alphaAnimation(final View view, float startAlpha, float endAlpha, int duration, int delay, boolean isIn) {
        alphaAnimation(view, startAlpha, endAlpha, duration, delay, isIn ? new VisibleAnimator(view) : new GoneAnimator(view));
    }

    public static void alphaAnimation(final View view, float startAlpha, float endAlpha, int duration, int delay, Animator.AnimatorListener animatorListener) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startAlpha, endAlpha);
        // FastOutSlowIn starts fast and eases toward endAlpha.
        valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
        valueAnimator.setDuration(duration);
        // Alpha is not touched until the delay passes, so the view keeps its current alpha until
        // then.
        valueAnimator.setStartDelay(delay);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                if (view != null) {
                    view.setAlpha(alpha);
                }
            }
        });
        if(animatorListener != null) {
            valueAnimator.addListener(animatorListener);
        }
        valueAnimator.start();
    }

    /**
     * The view must already have layout params. The same params object is changed and set again on
     * every frame, moving linearly from minHeight to maxHeight.
     */
    public static void expandAnimation(final View view, int minHeight, int maxHeight, int duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(minHeight, maxHeight);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(duration);
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (int) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        valueAnimator.start();
    }

    public static void collapseAnimation(final View view, int duration) {
        // Starts from the measured height. Before the first layout that is 0, and nothing visibly
        // collapses. The view stays at height 0 and keeps its visibility.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(view.getHeight(), 0);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(duration);
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (int) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        valueAnimator.start();
    }
}
