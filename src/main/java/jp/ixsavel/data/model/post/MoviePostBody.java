/*
 * Movie post body with body type code 8, holding HLS, normal and HQ URLs, a thumbnail, width and
 * height.
 */
package jp.ixsavel.data.model.post;

/**
 * The Movie Post Body model.
 */
public class MoviePostBody extends BasePostBody {
    public String movieUrlHls;
    public String movieUrlNormal;
    public String movieUrlHq;
    public String thumbnailUrl;
    public int width;
    public int height;

    public MoviePostBody() {
        super(8L);
    }
}
