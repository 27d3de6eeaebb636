/*
 * Layout section whose entries are RankingDto pairs of rank label and talk id, rather than bare
 * ids. layoutType starts at 1 when absent.
 */
package jp.ixsavel.model.api;

import android.support.annotation.NonNull;

import java.util.List;

public class MoreRealRankingTalksDto extends LayoutDto {

    public MoreRealRankingTalksDto() {
        type = "moreRealRankingTalks";
    }

    public Integer layoutType = 1;

    public String sectionTitle;
    @NonNull
    public String sectionPath;
    @NonNull
    public String pagePath;
    public String nextTitle;
    public Boolean officialFlg;
    /**
     * Has no initial list, so it stays null until Jackson or code assigns one.
     */
    @NonNull
    public List<RankingDto> rankings;
}
