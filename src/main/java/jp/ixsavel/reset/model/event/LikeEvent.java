/*
 * Mutable record of a talk code, a post id and a count; postId is a boxed Long, so it can be null.
 */
package jp.ixsavel.reset.model.event;

public class LikeEvent {
    public String talkCode;
    public Long postId;
    public int count;

    public LikeEvent(String talkCode, Long postId, int count) {
        this.talkCode = talkCode;
        this.postId = postId;
        this.count = count;
    }
}
