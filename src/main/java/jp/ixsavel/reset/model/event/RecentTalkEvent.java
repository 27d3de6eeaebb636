/*
 * Holds one int count of recent talks in a final field.
 */
package jp.ixsavel.reset.model.event;

public class RecentTalkEvent {
    public final int recentTalkCount;

    public RecentTalkEvent(int recentTalkCount) {
        this.recentTalkCount = recentTalkCount;
    }
}
