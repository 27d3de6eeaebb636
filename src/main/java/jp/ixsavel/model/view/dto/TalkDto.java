/*
 * Pairs a section id with a PublishedTalkModel; both fields are final.
 */
package jp.ixsavel.model.view.dto;

import jp.ixsavel.model.view.talk.PublishedTalkModel;

public class TalkDto {

    public final String sectionId;
    public final PublishedTalkModel publishedTalkModel;

    public TalkDto(String sectionId, PublishedTalkModel publishedTalkModel) {
        this.sectionId = sectionId;
        this.publishedTalkModel = publishedTalkModel;
    }
}
