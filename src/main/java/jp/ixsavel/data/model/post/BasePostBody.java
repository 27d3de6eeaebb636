package jp.ixsavel.data.model.post;

/**
 * The base post body.
 */
public class BasePostBody {
    /**
     * Numeric code matching a PostBodyType value; each subclass fixes its own.
     */
    public final Long bodyType;

    public BasePostBody(Long bodyType) {
        this.bodyType = bodyType;
    }
}
