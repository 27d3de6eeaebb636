/*
 * Identifies one stamp image by pack, stamp and image ids, with its path.
 */
package jp.ixsavel.model.api;

public class ImageDto {
    public Integer packId;
    public Integer stampId;
    public Integer imageId;
    public String imagePath;
}
