package jp.ixsavel.data.model.post;

/**
 * The Comment Post Body model.
 */
public class CommentPostBody extends BasePostBody {
    public Long commentId;

    public CommentPostBody() {
        // 4 is PostBodyType.COMMENT.
        super(4L);
    }
}
