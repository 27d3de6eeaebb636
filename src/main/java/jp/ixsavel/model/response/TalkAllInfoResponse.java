/*
 * Full talk payload: the main talk in talk, plus separate lists of posts, comments, users, packs,
 * other talks and source talks, all beside result.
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
 * トークの情報をすべて取得
 */
public class TalkAllInfoResponse extends HttpResponseDto {

    public List<OldPost> posts;
    public List<OldComment> comments;
    public List<OldUser> users;
    public List<PackDto> packs;
    public List<TalkDto> talks;
    public List<TalkDto> sourceTalks;
    public TalkDto talk;
}
