/*
 * Makes horizontal ViewPager paging look vertical: translationX cancels the sideways offset, and
 * translationY moves the page by its height instead.
 */
package jp.ixsavel.view.timeline.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

public class VerticalTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {

        // A position of -0.25 gives alpha 0.75.
        view.setAlpha(-1 < position && position < 0 ? 1 + position : 1);

        view.setTranslationX(view.getWidth() * -position);
        view.setTranslationY(position * view.getHeight());
    }
}
