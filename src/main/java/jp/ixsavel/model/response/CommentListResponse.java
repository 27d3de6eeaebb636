/*
 * Comments come in three lists (plain, post and quote), each paired with its own user list, plus
 * posts, post users and the replayToUsers list.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.OldPost;

public class CommentListResponse extends HttpResponseDto {
    public List<OldComment> comments;
    public List<OldComment> postComments;
    public List<OldComment> quoteComments;
    public List<OldPost> posts;
    public List<OldUser> commentUsers;
    public List<OldUser> postCommentUsers;
    public List<OldUser> quoteCommentUsers;
    public List<OldUser> postUsers;
    public List<OldUser> replayToUsers;
}
