/*
 * Request payload updating the last watched message id and the visibility; either may be null.
 */
package jp.ixsavel.data.model.request;

public class ConversationStatusBody {

    public Long lastWatchMessageId;
    public Boolean visible;

}
