package jp.ixsavel.utils.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Viewを拡大縮小させるアニメーション
 * (フォローボタンなどのバウンド)
 */
public class BounceAnimator {

    private static final long DURATION = 300;

    private BounceAnimator() {
    }

    /**
     * Scales the view's X and Y together from one factor to another. A builder can be reused:
     * each build() makes a new animator from the current settings.
     */
    public static class Builder {
        private final View mView;
        private float mFrom = 1.0f;
        private float mTo = 1.0f;
        private TimeInterpolator mInterpolator;
        private AnimatorListenerAdapter mAdapter;

        public Builder(@NonNull View view) {
            mView = view;
        }

        /** 開始時の拡大率 */
        public Builder from(float scale) {
            mFrom = scale;
            return this;
        }

        /** 終了時の拡大率 */
        public Builder to(float scale) {
            mTo = scale;
            return this;
        }

        public Builder setInterpolator(TimeInterpolator interpolator) {
            mInterpolator = interpolator;
            return this;
        }

        public Builder setAdapter(AnimatorListenerAdapter adapter) {
            mAdapter = adapter;
            return this;
        }

        public Animator build() {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(mView, View.SCALE_X, mFrom, mTo),
                    ObjectAnimator.ofFloat(mView, View.SCALE_Y, mFrom, mTo));
            set.setDuration(DURATION);
            if (mInterpolator != null) {
                set.setInterpolator(mInterpolator);
            }
            if (mAdapter != null) {
                set.addListener(mAdapter);
            }
            return set;
        }
    }
}
