/*
 * LinearSnapHelper whose settling scroll can be switched off: while it is disabled the snap
 * distance is {0, 0}, so the list stays where the fling left it.
 */
package jp.ixsavel.helpers.custom;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PageLinearSnapHelper extends LinearSnapHelper {

    private boolean mAutoScrollEnable = true;

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        if (mAutoScrollEnable) {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        } else {
            return new int[]{0, 0};
        }
    }

    /**
     * Package-private; PageScaleHelper toggles it on each scroll state change.
     */
    void setAutoScrollEnable(boolean enable) {
        this.mAutoScrollEnable = enable;
    }
}
