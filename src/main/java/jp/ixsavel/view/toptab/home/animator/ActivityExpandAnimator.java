/*
 * Animates a view opening from, or closing down to, the toolbar's height. Each direction runs a
 * height animation and a vertical translation together for 200 ms with one shared decelerating
 * interpolator, so size and position move in step. Completion is tied to the translation animator,
 * whose end calls the listener given at construction; collapse also hides the view at that point.
 */
package jp.ixsavel.view.toptab.home.animator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import jp.ixsavel.R;

public class ActivityExpandAnimator {

    /**
     * Told when either animation finishes; it is called without a null check, so it must be
     * non-null.
     */
    private AnimationListener listener;

    public interface AnimationListener {
        void onFinishAnimating();
    }

    private static final int ANIMATION_DURATION = 200;

    public ActivityExpandAnimator(AnimationListener listener) {
        this.listener = listener;
    }

    public void expand(final View target, final float scrollUpDistance) {

        final DecelerateInterpolator interpolator = new DecelerateInterpolator();

        // The child with id parent is made visible first, so it is shown for the whole expansion.
        target.findViewById(R.id.parent).setVisibility(View.VISIBLE);

        // height
        final ValueAnimator generalAnim = ValueAnimator.ofInt(target.getContext().getResources().getDimensionPixelOffset(R.dimen.toolbar_height), target.getHeight());
        generalAnim.setInterpolator(interpolator);
        generalAnim.setDuration(ANIMATION_DURATION);

        generalAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                int layoutHeight = (Integer) animator.getAnimatedValue();
                // heightに入力
                ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
                // Writing the height into the layout params and setting them back each frame makes
                // the view re-layout at the new size.
                layoutParams.height = layoutHeight;
                target.setLayoutParams(layoutParams);
            }
        });

        generalAnim.start();

        // position
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, scrollUpDistance, 0);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.setDuration(ANIMATION_DURATION);
        objectAnimator.start();

        //  animation最後の処理
        objectAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {



            }

            @Override
            public void onAnimationEnd(Animator animator) {

                listener.onFinishAnimating();
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

    }

    public void collapse(final View target, final float scrollUpDistance) {

        // height
        final DecelerateInterpolator interpolator = new DecelerateInterpolator();

        // The start height is the view's current height and the end is the toolbar height,
        // mirroring expand.
        final ValueAnimator generalAnim = ValueAnimator.ofInt(target.getHeight(), target.getContext().getResources().getDimensionPixelOffset(R.dimen.toolbar_height));
        generalAnim.setInterpolator(interpolator);
        generalAnim.setDuration(ANIMATION_DURATION);

        generalAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                int layoutHeight = (Integer) animator.getAnimatedValue();
                // heightに入力
                ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
                layoutParams.height = layoutHeight;
                target.setLayoutParams(layoutParams);
            }
        });

        // position
        final ObjectAnimator objectAniemator = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0, scrollUpDistance);
        objectAniemator.setInterpolator(interpolator);
        objectAniemator.setDuration(ANIMATION_DURATION);

        generalAnim.start();
        objectAniemator.start();

        // animation最後の処理
        objectAniemator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Once shrunk, the view is taken out of layout before the listener is told.
                target.setVisibility(View.GONE);
                listener.onFinishAnimating();
            }
            @Override
            public void onAnimationCancel(Animator arg0) {
            }
            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
        });
    }

}
