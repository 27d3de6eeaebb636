/*
 * Layout section of news items with a title, a section path and a nullable next value.
 */
package jp.ixsavel.model.api;

import java.util.List;

public class ScrollNewsDto extends LayoutDto {

    public ScrollNewsDto() {
        type = "scrollNews";
    }

    public String sectionPath;

    public String sectionTitle;

    public Integer next;

    public List<NewsDto> news;

}
