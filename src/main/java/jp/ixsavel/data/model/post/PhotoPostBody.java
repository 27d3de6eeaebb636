package jp.ixsavel.data.model.post;

/**
 * The Photo Post Body model.
 */
public class PhotoPostBody extends BasePostBody {
    public String image;
    public String thumbnail;

    public PhotoPostBody() {
        // 3 is PostBodyType.PHOTO.
        super(3L);
    }
}
