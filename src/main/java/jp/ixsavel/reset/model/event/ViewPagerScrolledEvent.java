package jp.ixsavel.reset.model.event;

/**
 * ViewPagerがスクロールされたことを伝えるイベントです。
 * The fields are those of ViewPager.OnPageChangeListener.onPageScrolled.
 */
public class ViewPagerScrolledEvent {
    public final int position;
    public final float positionOffset;
    public final int positionOffsetPixels;

    public ViewPagerScrolledEvent(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;
        this.positionOffsetPixels = positionOffsetPixels;
    }
}
