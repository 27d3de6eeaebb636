/*
 * Final pair of talk id and talk code; the constructor takes them id first, matching the field
 * order.
 */
package jp.ixsavel.reset.model.event;

public class ClickReadFirstPostEvent {
    public final String talkId;
    public final String talkCode;

    public ClickReadFirstPostEvent(String talkId, String talkCode) {
        this.talkId = talkId;
        this.talkCode = talkCode;
    }
}
