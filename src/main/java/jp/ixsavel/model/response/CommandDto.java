/*
 * One command payload: ids and a type string, a talk id, one post, a websocket message, and lists
 * of source posts, goods, comments, packs, users and talks. Unlike the response classes, it has no
 * result field.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.data.model.WebSocketMessage;
import jp.ixsavel.model.api.GoodDto;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.model.api.PackDto;
import jp.ixsavel.model.api.TalkDto;

public class CommandDto {

    public Integer commandId;
    public Integer informationId;
    public OldPost post;
    public List<OldPost> sourcePosts;
    public List<GoodDto> goods;
    public List<OldComment> comments;
    public String commandIdType;
    public WebSocketMessage data;
    public String talkId;
    public List<PackDto> packs;
    public List<OldUser> users;
    public List<TalkDto> talks;
}
