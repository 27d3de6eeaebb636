/*
 * Layout section holding news items and a page path. Both title fields default to empty strings.
 */
package jp.ixsavel.model.api;

import java.util.List;

public class MoreNewsDto extends LayoutDto {

    public MoreNewsDto() {
        type = "moreNews";
    }

    public String sectionTitle = "";
    public String pagePath;
    public String nextTitle = "";

    public List<NewsDto> news;
}
