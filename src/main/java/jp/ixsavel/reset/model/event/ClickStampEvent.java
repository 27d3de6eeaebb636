/*
 * Final pair of int ids, pack first then stamp, in the order the constructor takes them.
 */
package jp.ixsavel.reset.model.event;

public class ClickStampEvent {
    public final int packId;
    public final int stampId;

    public ClickStampEvent(int packId, int stampId) {
        this.packId = packId;
        this.stampId = stampId;
    }
}
