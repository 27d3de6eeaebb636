package jp.ixsavel.data.model.post;

/**
 * The Stamp Post Body model.
 */
public class StampPostBody extends BasePostBody {
    public Integer packId;
    public Integer stampId;
    public String image;

    public StampPostBody() {
        // 2 is PostBodyType.STAMP.
        super(2L);
    }
}
