package jp.ixsavel.data.model.post;

/**
 * The Url Post Body model.
 */
public class UrlPostBody extends BasePostBody {
    public String url;

    public UrlPostBody() {
        // 10 is PostBodyType.URL.
        super(10L);
    }
}
