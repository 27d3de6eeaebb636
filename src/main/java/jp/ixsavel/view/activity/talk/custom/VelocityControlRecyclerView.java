/*
 * A RecyclerView that caps fling speed on each axis at FLING_MAX_VELOCITY before the normal fling
 * runs, keeping each direction, so hard flings travel less far.
 */
package jp.ixsavel.view.activity.talk.custom;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * スピードを抑えて飛ぶRecyclerView
 */
public class VelocityControlRecyclerView extends RecyclerView {

    private static final int FLING_MAX_VELOCITY = 10000;

    public VelocityControlRecyclerView(Context context) {

        super(context);
    }

    public VelocityControlRecyclerView(Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);
    }

    public VelocityControlRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

    }

    @Override
    public boolean fling(int velocityX, int velocityY) {

        velocityX = solveVelocity(velocityX);
        velocityY = solveVelocity(velocityY);

        return super.fling(velocityX, velocityY);
    }

    /**
     * Clamps to the range -10000 to 10000: 15000 becomes 10000, -12000 becomes -10000, and 3000 or
     * 0 pass through unchanged.
     */
    private int solveVelocity(int velocity) {

        if (velocity > 0) {
            return Math.min(velocity, FLING_MAX_VELOCITY);
        }
        else {
            return Math.max(velocity, -FLING_MAX_VELOCITY);
        }
    }
}
