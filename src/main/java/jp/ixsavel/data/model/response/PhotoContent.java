/*
 * Photo message content whose type tag is "PHOTO".
 */
package jp.ixsavel.data.model.response;

import jp.ixsavel.data.model.Image;
import jp.ixsavel.data.model.request.type.ConversationMessageType;

public class PhotoContent extends BaseContent {

    public Image image;
    public Image thumbnail;

    /**
     * Only the thumbnail is built from the URL; image stays null until it is assigned.
     */
    public PhotoContent(String thumbnailUrl) {
        super(ConversationMessageType.PHOTO.name());
        thumbnail = new Image(thumbnailUrl);
    }
}
