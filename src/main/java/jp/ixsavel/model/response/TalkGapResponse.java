/*
 * Like TalkAllInfoResponse, but with a PagingDto in place of the single talk field: separate lists
 * of posts, comments, users, packs, talks and source talks.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.model.api.PackDto;
import jp.ixsavel.model.api.PagingDto;
import jp.ixsavel.model.api.TalkDto;

/**
 * GET
 * トークの投稿を取得（一覧から）
 */
public class TalkGapResponse extends HttpResponseDto {

    public List<OldPost> posts;
    public List<OldComment> comments;
    public List<OldUser> users;
    public List<PackDto> packs;
    public List<TalkDto> talks;
    public List<TalkDto> sourceTalks;
    public PagingDto paging;
}
