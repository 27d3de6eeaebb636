/*
 * Tints a SwitchCompat by multiplying its thumb drawable by the given color and its track drawable
 * by that color passed through ViewUtil.getColorWithAlpha with 0.5.
 */
package jp.ixsavel.utils;

import android.graphics.PorterDuff;
import android.support.v7.widget.SwitchCompat;

import javax.annotation.Nonnull;

public class SwitchUtil {

    public static void setSwitchColor(@Nonnull SwitchCompat switchCompat, int color) {
        switchCompat.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        switchCompat.getTrackDrawable().setColorFilter(ViewUtil.getColorWithAlpha(color, 0.5f), PorterDuff.Mode.MULTIPLY);
    }
}
