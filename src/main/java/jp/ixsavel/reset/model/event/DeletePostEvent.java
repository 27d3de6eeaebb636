/*
 * Carries the NGGPost to delete in a public field that is not final.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.dao.NGGPost;

public class DeletePostEvent {
    public NGGPost deletePost;

    public DeletePostEvent(NGGPost post) {
        this.deletePost = post;
    }
}
