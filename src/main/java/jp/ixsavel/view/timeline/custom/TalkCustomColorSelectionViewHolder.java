/*
 * Shows one color swatch in a RecyclerView list and animates it between a selected state (full
 * size, mask shown) and an unselected state (scaled to SCALE, mask collapsed and GONE). bind sets
 * the state at once with no animation, and a tap posts a ColorSelectionAnimationEvent on the
 * shared Otto bus instead of changing the view. Every holder registered on that bus receives the
 * event through handleColorSelectionAnimation. The tapped swatch grows and then posts a
 * ColorSelectionEvent, while the one that was selected shrinks. Events arrive only between
 * register and unregister, and finish stops any running animation.
 */
package jp.ixsavel.view.timeline.custom;

import android.animation.Animator;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import jp.ixsavel.R;
import jp.ixsavel.data.model.Color;
import jp.ixsavel.reset.model.event.ColorSelectionAnimationEvent;
import jp.ixsavel.reset.model.event.ColorSelectionEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AnimationUtil;

public class TalkCustomColorSelectionViewHolder extends RecyclerView.ViewHolder {
    /**
     * Unselected swatches are drawn at 75% of full size; selected ones at 1.
     */
    private static final float SCALE = 0.75f;
    private static final int ANIMATION_DURATION = 200;
    private final SimpleDraweeView mColorSelection;
    private final SimpleDraweeView mColorMask;
    /**
     * Lets unregister skip the bus when this holder was never registered or was already
     * unregistered.
     */
    private boolean mIsRegistered;
    /**
     * Adapter position from the last bind; animate compares it with the event's position to decide
     * whether this holder is the tapped one.
     */
    private int mPosition;

    public TalkCustomColorSelectionViewHolder(View view) {
        super(view);
        mColorSelection = (SimpleDraweeView) view.findViewById(R.id.color_selection);
        mColorMask = (SimpleDraweeView) view.findViewById(R.id.mask_view);
    }

    public void bind(final int position, final Color color, boolean isSelected) {
        // A null color leaves the holder's previous look and click listener in place.
        if (color == null) {
            return;
        }
        mPosition = position;

        // The mask's visibility set here is the state that animate later reads to tell selected
        // from unselected holders.
        if (isSelected) {
            mColorSelection.getHierarchy().setBackgroundImage(new ColorDrawable(color.rgba.getColor()));
            mColorSelection.setScaleX(1f);
            mColorSelection.setScaleY(1f);
            mColorMask.setScaleX(1f);
            mColorMask.setScaleY(1f);
            mColorMask.setVisibility(View.VISIBLE);
        } else {
            mColorSelection.getHierarchy().setBackgroundImage(new ColorDrawable(color.rgba.getColor()));
            mColorSelection.setScaleX(SCALE);
            mColorSelection.setScaleY(SCALE);
            mColorMask.setScaleX(0f);
            mColorMask.setScaleY(0f);
            mColorMask.setVisibility(View.GONE);
        }

        mColorSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap only broadcasts, so this holder and all other registered holders react
                // through handleColorSelectionAnimation.
                BusProvider.getInstance().post(new ColorSelectionAnimationEvent(position, color));
            }
        });
    }

    /**
     * Example: tapping position 3 while 1 is selected makes the holder bound to 3 (mask GONE,
     * mPosition 3) grow, and the one bound to 1 (mask VISIBLE, 1 != 3) shrink. All other holders
     * match neither branch and do nothing.
     */
    private void animate(final int position, final Color color) {
        if (mColorMask.getVisibility() == View.GONE && mPosition == position) {
            // Cancelling first runs the earlier listeners' cancel callbacks, which snap the views
            // to that animation's end state before the new one starts.
            mColorSelection.animate().cancel();
            mColorMask.animate().cancel();
            mColorSelection.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).setListener(new AnimationUtil.SimpleAnimatorListener() {
                // A cancelled animator calls onAnimationCancel and then onAnimationEnd, so this
                // flag keeps the ColorSelectionEvent to a single post.
                private boolean mPosted;

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Even when interrupted, the swatch ends at full size and the selection is
                    // still reported.
                    mColorSelection.setVisibility(View.VISIBLE);
                    mColorSelection.setScaleX(1);
                    mColorSelection.setScaleY(1);
                    if (!mPosted) {
                        mPosted = true;
                        BusProvider.getInstance().post(new ColorSelectionEvent(color, position));
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!mPosted) {
                        mPosted = true;
                        BusProvider.getInstance().post(new ColorSelectionEvent(color, position));
                    }
                }
            }).start();
            mColorMask.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).setListener(new AnimationUtil.SimpleAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The mask is GONE at scale 0 until now, so it must be shown for the grow to
                    // be seen.
                    mColorMask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mColorMask.setVisibility(View.VISIBLE);
                    mColorMask.setScaleX(1);
                    mColorMask.setScaleY(1);
                }
            }).start();
        } else if (mColorMask.getVisibility() == View.VISIBLE && mPosition != position) {
            mColorSelection.animate().cancel();
            mColorMask.animate().cancel();
            mColorSelection.animate().scaleX(SCALE).scaleY(SCALE).setDuration(ANIMATION_DURATION).setListener(new AnimationUtil.SimpleAnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    mColorSelection.setScaleX(SCALE);
                    mColorSelection.setScaleY(SCALE);
                }
            }).start();
            mColorMask.animate().scaleX(0f).scaleY(0f).setDuration(ANIMATION_DURATION).setListener(new AnimationUtil.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding the mask again lets a later tap on this position take the grow
                    // branch.
                    mColorMask.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mColorMask.setVisibility(View.GONE);
                    mColorMask.setScaleX(0f);
                    mColorMask.setScaleY(0f);
                }
            }).start();
        }
    }

    /**
     * Cancelling runs the cancel listeners, so views settle in their target state and an
     * unfinished grow still posts its ColorSelectionEvent.
     */
    public void finish() {
        mColorMask.animate().cancel();
        mColorSelection.animate().cancel();
    }

    public void register() {
        BusProvider.getInstance().register(this);
        mIsRegistered = true;
    }

    public void unregister() {
        if (mIsRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsRegistered = false;
        }
    }

    /**
     * Otto calls this for each posted ColorSelectionAnimationEvent while the holder is registered,
     * including events from other holders' taps.
     */
    @Subscribe
    public void handleColorSelectionAnimation(ColorSelectionAnimationEvent colorSelectionAnimationEvent) {
        animate(colorSelectionAnimationEvent.selectedPosition, colorSelectionAnimationEvent.color);
    }
}
