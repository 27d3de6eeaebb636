/*
 * Layout section listing ranked talks by id, with paths, titles and an optional official flag.
 * layoutType starts at 1 when the JSON omits it, and talkIds starts as an empty list.
 */
package jp.ixsavel.model.api;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MoreRankingTalksDto extends LayoutDto {

    public MoreRankingTalksDto() {
        type = "moreRankingTalks";
    }

    public Integer layoutType = 1;

    public String sectionTitle;
    public String sectionPath;
    public String pagePath;
    public String nextTitle;
    public Boolean officialFlg;
    @NonNull
    public List<String> talkIds = new ArrayList<>();
}
