/*
 * Stamp message content tagged "STAMP". The pack and stamp ids, image and size are public and stay
 * null until filled in.
 */
package jp.ixsavel.data.model.response;

import jp.ixsavel.data.model.Image;
import jp.ixsavel.data.model.request.type.ConversationMessageType;

public class StampContent extends BaseContent {

    public Integer packId;
    public Integer stampId;
    public Image image;
    public Integer width;
    public Integer height;

    public StampContent() {
        super(ConversationMessageType.STAMP.name());
    }

}
