/*
 * One stamp in a pack: its ids, sort order, name, thumbnail and image paths, pixel size, and its
 * per-image entries.
 */
package jp.ixsavel.model.api;

import java.util.List;

public class StampDto {
    public Integer packId;
    public Integer stampId;
    public Integer sort;
    public String name;
    public String thumbnailPath;
    public String imagePath;
    public Integer width;
    public Integer height;
    public List<ImageDto> images;
}
