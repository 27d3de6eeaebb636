/*
 * Multipart post request whose JSON content sits two levels deep, under body and then post, while
 * any file URIs added later go into the inherited map.
 */
package jp.ixsavel.model.request;

import java.util.List;

import jp.ixsavel.model.api.BodyDto;

public class TalkMultiPostRequest extends MultipartDto {
    public final Post body;

    public TalkMultiPostRequest(String talkId, String localId, int postType, List<BodyDto.BaseBodyType> body) {
        // The constructor adds no multipart entries, so the map stays null until addMultipart is
        // called.
        this.body = new Post(talkId, localId, postType, body);
    }

    /**
     * Post exists only to wrap Body under a post field, matching the nesting used by
     * MovieMultiUploadRequest.
     */
    public static class Post {
        public final Body post;

        public Post(String talkId, String localId, int postType, List<BodyDto.BaseBodyType> body) {
            this.post = new Body(talkId, localId, postType, body);
        }
    }

    public static class Body {
        /** トークID */
        public final String talkId;
        /** ローカルコメントID */
        public final String localId;
        /** 投稿種別 1:text, 2:image, 3:movie  */
        public final int postType;
        /** 投稿内容 */
        public final List<BodyDto.BaseBodyType> body;

        public Body(String talkId, String localId, int postType, List<BodyDto.BaseBodyType> body) {
            this.talkId = talkId;
            this.localId = localId;
            this.postType = postType;
            this.body = body;
        }
    }
}
