/*
 * Common base for message contents, holding a fixed type tag string.
 */
package jp.ixsavel.data.model.response;

public class BaseContent {

    public final String type;

    public BaseContent(String type) {
        this.type = type;
    }
}
