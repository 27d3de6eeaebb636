/*
 * Request wrapper that nests a single post under its post field; the outer constructor builds the
 * inner Post straight from its four arguments.
 */
package jp.ixsavel.data.model.request;

import java.util.List;

import jp.ixsavel.data.model.post.BasePostBody;

public class PostRequest {

    public final Post post;

    public PostRequest(String talkId, String localId, Long postTypeId, List<BasePostBody> body) {
        this.post = new Post(talkId, localId, postTypeId, body);
    }

    /**
     * Non-static inner class, so each Post holds a reference to its enclosing PostRequest; its
     * fields are private and final, with no getters.
     */
    public class Post {

        private final String talkId;
        private final String localId;
        /**
         * Receives the postTypeId argument under this shorter name.
         */
        private final Long postType;
        private final List<BasePostBody> body;

        public Post(String talkId, String localId, Long postType, List<BasePostBody> body) {
            this.talkId = talkId;
            this.localId = localId;
            this.postType = postType;
            this.body = body;
        }
    }

}
