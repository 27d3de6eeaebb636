/*
 * Holds the NGGPost to re-talk from search in a final field.
 */
package jp.ixsavel.reset.model.event;

import jp.ixsavel.dao.NGGPost;

public class SearchPostRetalkEvent {
    public final NGGPost post;

    public SearchPostRetalkEvent(NGGPost post) {
        this.post = post;
    }
}
