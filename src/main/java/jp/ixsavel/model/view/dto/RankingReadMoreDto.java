/*
 * Forwards both constructors to ReadMoreDto unchanged and adds no state.
 */
package jp.ixsavel.model.view.dto;

public class RankingReadMoreDto extends ReadMoreDto {
    /**
     * The inherited three-argument constructor sets isMoreLayout to false.
     */
    public RankingReadMoreDto(String sectionId, String title, String additionalUrl) {
        super(sectionId, title, additionalUrl);
    }

    public RankingReadMoreDto(String sectionId, String title, String additionalUrl, boolean isMoreLayout) {
        super(sectionId, title, additionalUrl, isMoreLayout);
    }
}
