/*
 * Talk post holding fields of several shapes: a nested post and its source posts, an older-format
 * source talk and users, and direct fields for contents, counts and a quoted comment. body and
 * contents both hold post body parts. Every field is an object type and stays null unless set.
 */
package jp.ixsavel.data.model;

import java.util.Date;
import java.util.List;

import jp.ixsavel.data.model.post.BasePostBody;
import jp.ixsavel.data.model.post.Post;
import jp.ixsavel.model.api.TalkDto;

public class TalkPost {
    public String talkCode;
    public String postType;
    public Post post;
    public TalkDto sourceTalk;
    public List<Post> sourcePosts;
    public List<Comment> comments;
    public List<OldUser> users;
    public Long postId;
    public User user;
    public List<String> hashtagTexts;
    public List<BasePostBody> body;
    public List<BasePostBody> contents;
    public Talk talk;
    public TalkComment quoteComment;
    public Date registerDate;
    public Long totalLikeCount;
    public Long totalCommentCount;
    public Long totalRtCount;
}
