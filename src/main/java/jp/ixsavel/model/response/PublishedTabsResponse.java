/*
 * A list of TabDto entries, with the inherited result status.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.model.api.TabDto;

public class PublishedTabsResponse extends HttpResponseDto {

    public List<TabDto> tabs;
}
