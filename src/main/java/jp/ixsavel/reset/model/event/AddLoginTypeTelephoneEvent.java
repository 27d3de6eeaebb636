/*
 * Carries one public success flag; the field is not final, so a receiver can overwrite it.
 */
package jp.ixsavel.reset.model.event;

public class AddLoginTypeTelephoneEvent {
    public boolean successful;

    public AddLoginTypeTelephoneEvent(boolean successful) {
        this.successful = successful;
    }
}
