/*
 * Holds the NGGPost that a clap applies to in a final field.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.dao.NGGPost;

public class SearchPostClapEvent {
    public final NGGPost post;

    public SearchPostClapEvent(NGGPost post) {
        this.post = post;
    }
}
