/*
 * Layout section listing talk ids, with a section title, section and page paths, and a next-page
 * title. talkIds starts as an empty list.
 */
package jp.ixsavel.model.api;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MoreTalksDto extends LayoutDto {

    public MoreTalksDto() {
        type = "moreTalks";
    }

    public String sectionTitle;
    public String sectionPath;
    public String pagePath;
    public String nextTitle;

    @NonNull
    public List<String> talkIds = new ArrayList<>();
}
