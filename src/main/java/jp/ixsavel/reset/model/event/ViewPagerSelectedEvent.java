/*
 * Holds the selected tab's int position in a final field, set once by the constructor.
 */
package jp.ixsavel.reset.model.event;

/**
 * タブが選択されたときに発行されるイベントです。
 *
 */
public class ViewPagerSelectedEvent {
    public final int position;

    public ViewPagerSelectedEvent(final int position) {
        this.position = position;
    }
}
