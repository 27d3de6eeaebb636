/*
 * News post body with body type code 9, holding a title, detail text, URL, image, id and image
 * size.
 */
package jp.ixsavel.data.model.post;

/**
 * The News Post Body model.
 */
public class NewsPostBody extends BasePostBody {
    public String detail;
    public String image;
    public String title;
    public String url;
    public Long id;
    public int imageWidth;
    public int imageHeight;

    public NewsPostBody() {
        super(9L);
    }
}
