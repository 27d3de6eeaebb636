/*
 * Serializable holder of a section id, title, additional URL and a layout flag; every field is
 * final.
 */
package jp.ixsavel.model.view.dto;

import java.io.Serializable;

/**
 * All fields are Strings or a boolean, so default serialization covers them.
 */
public class ReadMoreDto implements Serializable {
    public final String sectionId;
    public final String title;
    public final String additionalUrl;
    public final boolean isMoreLayout;

    /**
     * Omitting the flag fixes isMoreLayout at false.
     */
    public ReadMoreDto(String sectionId, String title, String additionalUrl) {
        this.sectionId = sectionId;
        this.title = title;
        this.additionalUrl = additionalUrl;
        this.isMoreLayout = false;
    }

    public ReadMoreDto(String sectionId, String title, String additionalUrl, boolean isMoreLayout) {
        this.sectionId = sectionId;
        this.title = title;
        this.additionalUrl = additionalUrl;
        this.isMoreLayout = isMoreLayout;
    }
}
