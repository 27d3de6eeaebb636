package jp.ixsavel.data.model.post;

/**
 * The Text Post Body model.
 */
public class TextPostBody extends BasePostBody {
    public String text;

    public TextPostBody() {
        // 1 is PostBodyType.TEXT.
        super(1L);
    }
}
