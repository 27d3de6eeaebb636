/*
 * Immutable post content with the same four fields that MovieMultiUploadRequest.Body and
 * TalkMultiPostRequest.Body hold, but at the top level, without a post wrapper.
 */
package jp.ixsavel.model.request;

import java.util.List;

import jp.ixsavel.model.api.BodyDto;

public class PostBody {
    /** トークID */
    public final String talkId;
    /** ローカルコメントID */
    public final String localId;
    /** 投稿種別 1:text, 2:image, 3:movie  */
    public final int postType;
    /** 投稿内容 */
    public final List<BodyDto.BaseBodyType> body;

    public PostBody(String talkId, String localId, int postType, List<BodyDto.BaseBodyType> body) {
        this.talkId = talkId;
        this.localId = localId;
        this.postType = postType;
        this.body = body;
    }
}
