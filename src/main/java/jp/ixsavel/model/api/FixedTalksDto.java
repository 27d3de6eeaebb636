/*
 * Layout section listing a fixed set of talk ids under a section title. The constructor presets
 * the layout type name.
 */
package jp.ixsavel.model.api;

import java.util.ArrayList;
import java.util.List;

public class FixedTalksDto extends LayoutDto {

    public String sectionTitle;

    public List<String> talkIds = new ArrayList<>();

    public FixedTalksDto() {
        type = "fixedTalks";
    }
}
