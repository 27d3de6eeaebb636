/*
 * Comments for one post: comment and post-comment lists with their own user lists, the post
 * itself, and boxed next and prev flags that may be null.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.OldPost;

/**
 * GET
 * トークの投稿に対するコメントを取得（指定の投稿）
 */
public class TalkPostCommentListResponse extends HttpResponseDto {

    public List<OldComment> comments;
    public List<OldComment> postComments;
    public List<OldUser> users;
    public List<OldUser> postCommentUsers;
    public List<OldUser> replayToUsers;
    public OldPost post;
    /**
     * ページングに利用
     */
    public Boolean next;
    public Boolean prev;

}
