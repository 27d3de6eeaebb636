/*
 * Section header with a fixed title; flags default to false and the remaining fields stay null
 * until set.
 */
package jp.ixsavel.model.view.dto;

public class SectionHeaderDto {
    public final String sectionTitle;
    public boolean officialFlag = false;
    public boolean isRankingHeader = false;
    public String category;
    public String pageID;
    /**
     * さらに読み込むためのUI用
     */
    public ReadMoreDto readMoreDto;

    public SectionHeaderDto(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }
}
