/*
 * Holds one hide flag in a final field fixed at construction.
 */
package jp.ixsavel.reset.model.event;

public class TalkCustomBackgroundCloseButtonEvent {
    public final boolean hide;

    public TalkCustomBackgroundCloseButtonEvent(boolean hide) {
        this.hide = hide;
    }
}
