/*
 * One talk plus separate lists of posts, users, comments, packs and source talks: the same set as
 * TalkAllInfoResponse minus its talks list.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.model.api.PackDto;
import jp.ixsavel.model.api.TalkDto;

public class TalkShareIdInfoResponse extends HttpResponseDto {
    public TalkDto talk;
    public List<OldPost> posts;
    public List<OldUser> users;
    public List<OldComment> comments;
    public List<PackDto> packs;
    public List<TalkDto> sourceTalks;
}
