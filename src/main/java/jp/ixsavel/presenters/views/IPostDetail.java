/*
 * Declares paired success and failure callbacks for a post detail view, covering the post, comment
 * pages, comment sending and deletion, the current user, retalks and claps.
 */
package jp.ixsavel.presenters.views;

import java.util.List;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.model.api.GoodUsersDto;
import jp.ixsavel.reset.model.entities.view.CommentInfo;

public interface IPostDetail {
    void onLoadPostSucceed(NGGPost nggPost);

    void onLoadPostFailed(Throwable e);

    /**
     * hasNext is a boxed Boolean sent with each comment page, the same as for previous pages
     * below.
     */
    void onLoadPostCommentSucceed(List<CommentInfo> commentInfosFilteredNG, Boolean hasNext);

    void onLoadPostCommentFailed(Throwable e);

    void onLoadPostPreviousCommentSucceed(List<CommentInfo> comments, Boolean hasNext);

    void onLoadCurrentUser(NGGUser user);

    void onDeletePostCommentSucceed(CommentInfo c);

    void onDeletePostCommentFailed(Throwable e);

    void onReTalkSuccess(NGGPost post);

    void onLoadReTalkUsers(List<NGGPost> posts, Integer total);

    void onSendPostCommentSucceed(CommentInfo c);

    /**
     * This failure callback receives the comment itself rather than a Throwable, unlike the other
     * failure callbacks here.
     */
    void onSendPostCommentFailed(CommentInfo c);

    /**
     * good_count is a primitive long, so a count is always supplied.
     */
    void onClapSuccess(long good_count);

    void onLoadClapUsers(List<GoodUsersDto> goodUsers);

}
