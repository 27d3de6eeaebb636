/*
 * Carries one public success flag, set by the constructor; the field is not final.
 */
package jp.ixsavel.reset.model.event;

public class AddLoginTypeMailEvent {
    public boolean successful;

    public AddLoginTypeMailEvent(boolean successful) {
        this.successful = successful;
    }
}
