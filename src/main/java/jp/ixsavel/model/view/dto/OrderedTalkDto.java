/*
 * Extends TalkDto with an order value, kept as a String rather than a number.
 */
package jp.ixsavel.model.view.dto;

import jp.ixsavel.model.view.talk.PublishedTalkModel;

public class OrderedTalkDto extends TalkDto {
    public final String order;

    /**
     * Passes sectionId and the model to TalkDto, then stores order.
     */
    public OrderedTalkDto(String sectionId, PublishedTalkModel publishedTalkModel, String order) {
        super(sectionId, publishedTalkModel);
        this.order = order;
    }
}
