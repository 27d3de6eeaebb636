/*
 * The talk sits in talk, with separate lists of posts, comments, users, packs and source talks;
 * unlike TalkAllInfoResponse, there is no talks list.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.model.api.PackDto;
import jp.ixsavel.model.api.TalkDto;

/**
 * GET
 * トークの投稿を取得
 */
public class TalkPostListResponse extends HttpResponseDto {
    public List<OldPost> posts;
    public List<OldComment> comments;
    public List<OldUser> users;
    public List<PackDto> packs;
    public List<TalkDto> sourceTalks;
    public TalkDto talk;

}
