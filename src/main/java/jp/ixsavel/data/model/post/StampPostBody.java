package jp.ixsavel.data.model.post;

/**
 * The Stamp Post Body model.
 */
public class StampPostBody extends BasePostBody {
    public Long packId;
    public Long stampId;
    public String image;

    public StampPostBody() {
        // 2 is PostBodyType.STAMP.
        super(2L);
    }
}
