/*
 * Pairs a nullable post id with its good count, which defaults to 0.
 */
package jp.ixsavel.model.api;

public class GoodDto {
    public Integer postId;
    public int count;
}
