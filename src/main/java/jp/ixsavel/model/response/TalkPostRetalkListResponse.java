/*
 * Three separate lists of users, posts and talks; next is a boxed Integer and may be null.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldUser;
import jp.ixsavel.model.api.OldPost;
import jp.ixsavel.model.api.TalkDto;

/**
 * 投稿にRTした内容を取得
 */
public class TalkPostRetalkListResponse extends HttpResponseDto {
    public List<OldUser> users;
    /**
     * 元投稿
     */
    public List<OldPost> posts;
    /**
     * RT先
     */
    public List<TalkDto> talks;
    public Integer next;
}
