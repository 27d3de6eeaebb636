/*
 * Holds the NGGPost that was posted in a final field set at construction.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.dao.NGGPost;

public class PostSuccessEvent {

    public final NGGPost post;

    public PostSuccessEvent(NGGPost post){
        this.post = post;
    }
}
