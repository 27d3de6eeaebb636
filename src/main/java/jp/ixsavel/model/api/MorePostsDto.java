/*
 * Layout section carrying posts and the users who appear with them, plus section and page paths.
 * Both title fields default to empty strings.
 */
package jp.ixsavel.model.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.data.model.OldUser;

public class MorePostsDto extends LayoutDto {

    public MorePostsDto() {
        type = "morePosts";
    }

    public String sectionTitle = "";
    public String sectionPath;
    public String pagePath;
    public String nextTitle = "";
    public List<OldUser> users;
    public List<OldPost> posts;
    @JsonIgnore
    public List<NGGPost> postList;

}
