/*
 * One post with related data in separate lists (comments, packs, users and source posts) plus one
 * sourceTalk, all beside result.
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
 * トークの投稿を取得（指定の投稿）
 */
public class TalkPostResponse extends HttpResponseDto {
    /**
     * 投稿
     */
    public OldPost post;

    public List<OldComment> comments;
    public List<PackDto> packs;
    public List<OldUser> users;
    public List<OldPost> sourcePosts;
    public TalkDto sourceTalk;
}
