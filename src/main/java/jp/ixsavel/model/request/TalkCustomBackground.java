/*
 * Mutable pair of a talk code and an image encoded as a Base64 string.
 */
package jp.ixsavel.model.request;

public class TalkCustomBackground {
    public String imageBase64;
    public String talkCode;

    public TalkCustomBackground(String imageBase64, String talkCode) {
        this.imageBase64 = imageBase64;
        this.talkCode = talkCode;
    }
}
