/*
 * Update body holding a Base64-encoded background image and a boxed protective flag that may be
 * left null.
 */
package jp.ixsavel.model.request;

public class TalkCustomBackgroundUpdate {
    public String customBackgroundBase64;
    public Boolean protective;

    public TalkCustomBackgroundUpdate(String customBackgroundBase64, Boolean protective) {
        this.customBackgroundBase64 = customBackgroundBase64;
        this.protective = protective;
    }
}
