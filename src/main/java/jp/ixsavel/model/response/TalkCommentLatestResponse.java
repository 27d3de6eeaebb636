/*
 * A list of OldComment entries and a separate list of OldUser entries, plus result.
 */
package jp.ixsavel.model.response;

import java.util.List;

import jp.ixsavel.data.model.OldComment;
import jp.ixsavel.data.model.OldUser;

/**
 * クイックレスポンス用未読コメント取得
 */
public class TalkCommentLatestResponse extends HttpResponseDto {
    public List<OldComment> comments;
    public List<OldUser> users;
}
