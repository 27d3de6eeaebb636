/*
 * Request payload carrying the plain text of a message.
 */
package jp.ixsavel.data.model.request;

public class TextBody {
    public String text;
}
