/*
 * Mutable record of a re-talk request: the re-talked talk's id and name, a talk code and a post
 * id.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;

/**
 * コメント、投稿の再トークを押した時のイベント
 *
 */
public class ReTalkFromDialogEvent {

    /**
     * The constructor does not set this field, so it stays null until someone assigns it directly.
     */
    public NGGPost post;

    public String reTalkedTalkId;
    public String reTalkedTalkName;
    public String talkCode;
    public Long postId;
    /**
     * Like post, the constructor leaves this null and it is filled only by direct assignment.
     */
    public NGGTalk talk;

    public ReTalkFromDialogEvent(String reTalkedTalkId, String reTalkedTalkName, String talkCode, Long postId) {
        this.reTalkedTalkId = reTalkedTalkId;
        this.reTalkedTalkName = reTalkedTalkName;
        this.talkCode = talkCode;
        this.postId = postId;
    }
}
