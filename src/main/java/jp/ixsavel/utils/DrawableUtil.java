/*
 * Tints drawables with a SRC_ATOP color filter, which paints the color over the drawable's pixels
 * while keeping its alpha.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

public class DrawableUtil {

    public static Drawable changeColor(Context context, @ColorInt int color, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Changes the given drawable in place and returns that same instance.
     */
    public static Drawable changeColor(@ColorInt int color, Drawable drawable) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
}
