/*
 * Holds one final section title string.
 */
package jp.ixsavel.model.view.dto;

public class TopSectionHeaderDto {
    public final String sectionTitle;

    public TopSectionHeaderDto(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }
}
