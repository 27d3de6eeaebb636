/*
 * Stores a section id, an additional URL and an offset, fixed at construction.
 */
package jp.ixsavel.model.view.dto;

public class LoadingDto {
    public final String sectionId;
    public final String additionalUrl;
    /**
     * Boxed Integer, so it may be null.
     */
    public final Integer offset;

    public LoadingDto(String sectionId, String additionalUrl, Integer offset) {
        this.sectionId = sectionId;
        this.additionalUrl = additionalUrl;
        this.offset = offset;
    }
}
