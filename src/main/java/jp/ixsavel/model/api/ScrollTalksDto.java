/*
 * Layout section listing talk ids with a title, a path and a nullable next value. talkIds starts
 * as an empty list.
 */
package jp.ixsavel.model.api;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class ScrollTalksDto extends LayoutDto {

    public ScrollTalksDto() {
        type = "scrollTalks";
    }

    public String sectionTitle;
    public String sectionPath;

    public Integer next;

    @NonNull
    public List<String> talkIds = new ArrayList<>();
}
