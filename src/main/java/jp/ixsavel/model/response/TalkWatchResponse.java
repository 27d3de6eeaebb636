/*
 * A talk id, nullable watch counts, and lists of posts and rtSourcePosts.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.model.api.OldPost;

/**
 * 閲覧数を更新する
 */
public class TalkWatchResponse extends HttpResponseDto {
    public String talkId;
    public Integer watchCount;
    public Integer totalWatchCount;
    public List<OldPost> posts;
    public List<OldPost> rtSourcePosts;
}
