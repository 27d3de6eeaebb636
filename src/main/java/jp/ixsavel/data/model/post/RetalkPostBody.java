package jp.ixsavel.data.model.post;

/**
 * The Retalk Post Body model.
 */
public class RetalkPostBody extends BasePostBody {
    public String talkId;
    public Long postId;
    public String localId;

    public RetalkPostBody() {
        // 7 is PostBodyType.RETALK.
        super(7L);
    }
}
