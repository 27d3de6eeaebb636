/*
 * Layout section with the same fields as MorePostsDto under the scrollPosts type name: posts,
 * their users, paths, and titles that default to empty.
 */
package jp.ixsavel.model.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.data.model.OldUser;

public class ScrollPostsDto extends LayoutDto {

    public ScrollPostsDto() {
        type = "scrollPosts";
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
