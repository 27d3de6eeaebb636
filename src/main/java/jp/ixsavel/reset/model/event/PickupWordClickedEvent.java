/*
 * Holds the clicked word string in a final field, stored exactly as given.
 */
package jp.ixsavel.reset.model.event;

public class PickupWordClickedEvent {
    public final String word;

    public PickupWordClickedEvent(String word) {
        this.word = word;
    }
}
